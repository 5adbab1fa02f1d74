/* Replacement for sun-security-android's CertificateAlgorithmId (io.github.muntashirakon, served by no registry here): the signature algorithm of a certificate. */
package android.sun.security.x509;

public class CertificateAlgorithmId {
  final AlgorithmId algorithm;

  public CertificateAlgorithmId(AlgorithmId algorithm) {
    this.algorithm = algorithm;
  }
}
