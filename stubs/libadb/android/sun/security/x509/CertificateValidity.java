/* Replacement for sun-security-android's CertificateValidity (io.github.muntashirakon, served by no registry here): the period a certificate is valid in. */
package android.sun.security.x509;

import java.util.Date;

public class CertificateValidity {
  final Date notBefore, notAfter;

  public CertificateValidity(Date notBefore, Date notAfter) {
    this.notBefore = notBefore;
    this.notAfter = notAfter;
  }
}
