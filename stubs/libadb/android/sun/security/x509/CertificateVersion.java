/* Replacement for sun-security-android's CertificateVersion (io.github.muntashirakon, served by no registry here): the X.509 version; X509CertImpl writes v3. */
package android.sun.security.x509;

public class CertificateVersion {
  public static final int V3 = 2;
  final int version;

  public CertificateVersion(int version) {
    this.version = version;
  }
}
