/* Replacement for sun-security-android's CertificateSubjectName (io.github.muntashirakon, served by no registry here): the subject of a certificate. */
package android.sun.security.x509;

public class CertificateSubjectName {
  final X500Name name;

  public CertificateSubjectName(X500Name name) {
    this.name = name;
  }
}
