/* Replacement for sun-security-android's X509CertInfo (io.github.muntashirakon, served by no registry here): the fields of a certificate before it is signed. */
package android.sun.security.x509;

import java.util.HashMap;
import java.util.Map;

public class X509CertInfo {
  public static final String VERSION = "version", SERIAL_NUMBER = "serialNumber",
      ALGORITHM_ID = "algorithmID", SUBJECT = "subject", KEY = "key", VALIDITY = "validity",
      ISSUER = "issuer", EXTENSIONS = "extensions";
  final Map<String, Object> fields = new HashMap<>();

  public void set(String name, Object value) {
    fields.put(name, value);
  }
}
