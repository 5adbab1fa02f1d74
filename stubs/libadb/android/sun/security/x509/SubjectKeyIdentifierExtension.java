/* Replacement for sun-security-android's SubjectKeyIdentifierExtension (io.github.muntashirakon, served by no registry here): the subject key identifier extension, as Bouncy Castle encodes it. */
package android.sun.security.x509;

import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.SubjectKeyIdentifier;

public class SubjectKeyIdentifierExtension {
  final Extension extension;

  public SubjectKeyIdentifierExtension(byte[] identifier) throws java.io.IOException {
    extension = new Extension(Extension.subjectKeyIdentifier, false,
        new SubjectKeyIdentifier(identifier).getEncoded());
  }
}
