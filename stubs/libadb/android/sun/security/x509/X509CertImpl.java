/* Replacement for sun-security-android's X509CertImpl (io.github.muntashirakon, served by no registry here): a certificate made from X509CertInfo; sign() has Bouncy Castle build and sign it as X.509 v3, and the JDK's X509Certificate answers for it. */
package android.sun.security.x509;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * Unlike the library's class, which is an X509Certificate, this stub extends only Certificate, and
 * until sign() runs, getEncoded, verify and getPublicKey dereference a null certificate.
 */
public class X509CertImpl extends Certificate {
  private final X509CertInfo info;
  private X509Certificate signed;

  public X509CertImpl(X509CertInfo info) {
    super("X.509");
    this.info = info;
  }

  public void sign(PrivateKey key, String algorithm) throws GeneralSecurityException, java.io.IOException {
    CertificateValidity validity = (CertificateValidity) info.fields.get(X509CertInfo.VALIDITY);
    // The info's VERSION and ALGORITHM_ID entries are never read, unlike in the library: the
    // certificate is always v3, signed by the algorithm passed to sign.
    X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
        new org.bouncycastle.asn1.x500.X500Name(((CertificateIssuerName) info.fields.get(X509CertInfo.ISSUER)).name.name),
        BigInteger.valueOf(((CertificateSerialNumber) info.fields.get(X509CertInfo.SERIAL_NUMBER)).serial),
        validity.notBefore, validity.notAfter,
        new org.bouncycastle.asn1.x500.X500Name(((CertificateSubjectName) info.fields.get(X509CertInfo.SUBJECT)).name.name),
        ((CertificateX509Key) info.fields.get(X509CertInfo.KEY)).key);
    CertificateExtensions extensions = (CertificateExtensions) info.fields.get(X509CertInfo.EXTENSIONS);
    for (Object extension : extensions == null ? java.util.List.of() : extensions.extensions.values()) {
      builder.addExtension(extension instanceof SubjectKeyIdentifierExtension
          ? ((SubjectKeyIdentifierExtension) extension).extension
          : ((PrivateKeyUsageExtension) extension).extension);
    }
    try {
      signed = new JcaX509CertificateConverter().getCertificate(
          builder.build(new JcaContentSignerBuilder(algorithm).build(key)));
    } catch (OperatorCreationException e) {
      throw new GeneralSecurityException(e);
    }
  }

  @Override
  public byte[] getEncoded() throws CertificateEncodingException {
    return signed.getEncoded();
  }

  @Override
  public void verify(PublicKey key) throws java.security.cert.CertificateException,
      java.security.NoSuchAlgorithmException, java.security.InvalidKeyException,
      java.security.NoSuchProviderException, java.security.SignatureException {
    signed.verify(key);
  }

  @Override
  public void verify(PublicKey key, String sigProvider) throws java.security.cert.CertificateException,
      java.security.NoSuchAlgorithmException, java.security.InvalidKeyException,
      java.security.NoSuchProviderException, java.security.SignatureException {
    signed.verify(key, sigProvider);
  }

  @Override
  public String toString() {
    return String.valueOf(signed);
  }

  @Override
  public PublicKey getPublicKey() {
    return signed.getPublicKey();
  }
}
