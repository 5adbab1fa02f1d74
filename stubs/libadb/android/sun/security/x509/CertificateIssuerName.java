/* Replacement for sun-security-android's CertificateIssuerName (io.github.muntashirakon, served by no registry here): the issuer of a certificate. */
package android.sun.security.x509;

public class CertificateIssuerName {
  final X500Name name;

  public CertificateIssuerName(X500Name name) {
    this.name = name;
  }
}
