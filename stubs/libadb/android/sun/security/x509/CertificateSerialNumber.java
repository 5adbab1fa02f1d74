/* Replacement for sun-security-android's CertificateSerialNumber (io.github.muntashirakon, served by no registry here): the serial number of a certificate. */
package android.sun.security.x509;

public class CertificateSerialNumber {
  final int serial;

  public CertificateSerialNumber(int serial) {
    this.serial = serial;
  }
}
