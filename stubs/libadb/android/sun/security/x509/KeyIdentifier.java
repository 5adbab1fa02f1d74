/* Replacement for sun-security-android's KeyIdentifier (io.github.muntashirakon, served by no registry here): a key's identifier, the SHA-1 of its encoded key bits, made by Bouncy Castle. */
package android.sun.security.x509;

import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import org.bouncycastle.cert.jcajce.JcaX509ExtensionUtils;

public class KeyIdentifier {
  private final byte[] identifier;

  public KeyIdentifier(PublicKey key) throws NoSuchAlgorithmException {
    identifier = new JcaX509ExtensionUtils().createSubjectKeyIdentifier(key).getKeyIdentifier();
  }

  public byte[] getIdentifier() {
    return identifier.clone();
  }
}
