/* Replacement for sun-security-android's PrivateKeyUsageExtension (io.github.muntashirakon, served by no registry here): the private key usage period extension, encoded with Bouncy Castle. */
package android.sun.security.x509;

import java.util.Date;
import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.x509.Extension;

public class PrivateKeyUsageExtension {
  final Extension extension;

  public PrivateKeyUsageExtension(Date notBefore, Date notAfter) throws java.io.IOException {
    extension = new Extension(Extension.privateKeyUsagePeriod, false, new DERSequence(new ASN1Encodable[] {
        new DERTaggedObject(false, 0, new DERGeneralizedTime(notBefore)),
        new DERTaggedObject(false, 1, new DERGeneralizedTime(notAfter))}).getEncoded());
  }
}
