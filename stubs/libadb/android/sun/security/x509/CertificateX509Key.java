/* Replacement for sun-security-android's CertificateX509Key (io.github.muntashirakon, served by no registry here): the public key a certificate carries. */
package android.sun.security.x509;

public class CertificateX509Key {
  final java.security.PublicKey key;

  public CertificateX509Key(java.security.PublicKey key) {
    this.key = key;
  }
}
