/* Replacement for sun-security-android's BASE64Encoder (io.github.muntashirakon, served by no registry here): base64 in 64-character lines, by the JDK. */
package android.sun.misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class BASE64Encoder {
  public void encode(byte[] data, OutputStream out) throws IOException {
    out.write(Base64.getMimeEncoder(64, "\n".getBytes(StandardCharsets.US_ASCII)).encode(data));
  }
}
