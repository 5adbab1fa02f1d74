/* Replacement for sun-security-android's CertificateExtensions (io.github.muntashirakon, served by no registry here): the extensions a certificate carries, by name. */
package android.sun.security.x509;

import java.util.LinkedHashMap;
import java.util.Map;

public class CertificateExtensions {
  final Map<String, Object> extensions = new LinkedHashMap<>();

  public void set(String name, Object extension) {
    extensions.put(name, extension);
  }
}
