/*
 * Supplies the RSA key and X.509 certificate that the ADB client library presents to the headset.
 * It loads them from the app's no-backup directory and recreates whichever one is missing,
 * unreadable or unusable. An instance can only be built through the companion factories, and each
 * factory runs setupKeys before returning; setupKeys fills privateKey and publicCertificate, which
 * the getters and the pairing context then read. The key is stored as raw PKCS#8 bytes and the
 * certificate as PEM text. Both are written to a temp file that is then renamed, so an interrupted
 * write never leaves a half-written identity file under the real name.
 */
package quest.side.vr.devicecontrols

import android.content.Context
import android.os.Build
import android.sun.misc.BASE64Encoder
import android.sun.security.x509.AlgorithmId
import android.sun.security.x509.CertificateAlgorithmId
import android.sun.security.x509.CertificateExtensions
import android.sun.security.x509.CertificateIssuerName
import android.sun.security.x509.CertificateSerialNumber
import android.sun.security.x509.CertificateSubjectName
import android.sun.security.x509.CertificateValidity
import android.sun.security.x509.CertificateVersion
import android.sun.security.x509.CertificateX509Key
import android.sun.security.x509.KeyIdentifier
import android.sun.security.x509.PrivateKeyUsageExtension
import android.sun.security.x509.SubjectKeyIdentifierExtension
import android.sun.security.x509.X500Name
import android.sun.security.x509.X509CertImpl
import android.sun.security.x509.X509CertInfo
import android.util.Log
import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.PairingConnectionCtx
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.nio.charset.StandardCharsets
import java.security.KeyFactory
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.PrivateKey
import java.security.PublicKey
import java.security.SecureRandom
import java.security.cert.Certificate
import java.security.cert.CertificateFactory
import java.security.cert.X509Certificate
import java.security.interfaces.RSAPrivateCrtKey
import java.security.spec.PKCS8EncodedKeySpec
import java.security.spec.RSAPublicKeySpec
import java.util.Date

/**
 * The constructor is private, so every instance comes from a companion factory that has already
 * loaded its keys.
 */
class DeviceControlConnectionManager private constructor() : AbsAdbConnectionManager() {

    /**
     * Both fields stay null until setupKeys finishes. getPrivateKey and getCertificate use !!, so
     * they throw if called before then.
     */
    private var privateKey: PrivateKey? = null
    private var publicCertificate: Certificate? = null

    init {
        // Passes the running platform's API level to the base class.
        setApi(Build.VERSION.SDK_INT)
    }

    private fun setupKeys(context: Context) {
        // A read failure, such as corrupt bytes or a wrong format, is logged and treated like an
        // absent file, so a damaged identity is replaced instead of failing setup.
        val existingPrivateKey = runCatching { readPrivateKeyFromFile(context) }
            .onFailure { cause ->
                Log.w(TAG, "Stored ADB private key is unreadable; regenerating identity", cause)
            }
            .getOrNull()
        val existingCertificate = runCatching { readCertificateFromFile(context) }
            .onFailure { cause ->
                Log.w(TAG, "Stored ADB certificate is unreadable; regenerating certificate", cause)
            }
            .getOrNull()

        // This is null when no key was stored or when the stored key is not an RSAPrivateCrtKey,
        // since only that form carries the public exponent.
        val existingPublicKey = existingPrivateKey?.let(::derivePublicKey)
        // A new 2048-bit pair is generated whenever the public half cannot be rebuilt. Otherwise
        // the stored key is reused, so the identity stays the same across runs.
        val pair = if (existingPrivateKey == null || existingPublicKey == null) {
            if (existingPrivateKey != null) {
                Log.w(TAG, "Stored ADB private key is not a usable RSA CRT key; regenerating identity")
            }
            KeyPairGenerator.getInstance("RSA").apply {
                initialize(KEY_SIZE_BITS, SecureRandom())
            }.generateKeyPair()
        } else {
            KeyPair(existingPublicKey, existingPrivateKey)
        }

        // The certificate is checked against the pair actually in use. A non-X.509, expired or
        // not-yet-valid certificate counts as unusable, and so does one for a different public
        // key.
        val certificateIsUsable = existingCertificate?.isMatchingUsableCertificate(pair.public) == true
        val certificate = if (existingCertificate == null || !certificateIsUsable) {
            if (existingCertificate != null) {
                Log.w(TAG, "Stored ADB certificate does not match the private key; regenerating certificate")
            }
            createCertificate(pair.private, pair.public)
        } else {
            existingCertificate
        }

        // Only newly produced parts are written, key before certificate. A failed write throws out
        // of setupKeys before either field is assigned.
        if (existingPrivateKey == null || existingPublicKey == null) {
            writePrivateKeyToFile(context, pair.private)
        }
        if (!certificateIsUsable) {
            writeCertificateToFile(context, certificate)
        }

        privateKey = pair.private
        publicCertificate = certificate
    }

    private fun derivePublicKey(privateKey: PrivateKey): PublicKey? {
        // The modulus and public exponent inside a CRT key are enough to rebuild the public key;
        // any other PrivateKey type yields null.
        val rsaPrivateKey = privateKey as? RSAPrivateCrtKey ?: return null
        return KeyFactory.getInstance("RSA")
            .generatePublic(RSAPublicKeySpec(rsaPrivateKey.modulus, rsaPrivateKey.publicExponent))
    }

    private fun Certificate.isMatchingUsableCertificate(publicKey: PublicKey): Boolean {
        val x509Certificate = this as? X509Certificate ?: return false
        // checkValidity throws outside the validity window, and runCatching turns that into false.
        // The two keys are compared by their encoded bytes.
        return runCatching {
            x509Certificate.checkValidity()
            x509Certificate.publicKey.encoded.contentEquals(publicKey.encoded)
        }.getOrDefault(false)
    }

    /**
     * Builds a self-signed V3 certificate: issuer and subject are the same name, and the private
     * key of the same pair signs it.
     */
    private fun createCertificate(privateKey: PrivateKey, publicKey: PublicKey): Certificate {
        val random = SecureRandom()
        val notBefore = Date()
        // CERTIFICATE_VALIDITY_MS is 10 × 365 days, or 315,360,000,000 ms, so the certificate is
        // usable for about ten years from creation.
        val notAfter = Date(notBefore.time + CERTIFICATE_VALIDITY_MS)
        val extensions = CertificateExtensions().apply {
            set("SubjectKeyIdentifier", SubjectKeyIdentifierExtension(KeyIdentifier(publicKey).identifier))
            set("PrivateKeyUsage", PrivateKeyUsageExtension(notBefore, notAfter))
        }
        val subject = X500Name(CERTIFICATE_SUBJECT)
        // The serial is nextInt(Int.MAX_VALUE - 1) + 1, which gives a value from 1 to
        // Int.MAX_VALUE - 1, so it is never zero or negative.
        return X509CertImpl(
            X509CertInfo().apply {
                set(X509CertInfo.VERSION, CertificateVersion(CertificateVersion.V3))
                set(X509CertInfo.SERIAL_NUMBER, CertificateSerialNumber(random.nextInt(Int.MAX_VALUE - 1) + 1))
                set(X509CertInfo.ALGORITHM_ID, CertificateAlgorithmId(AlgorithmId.get(CERTIFICATE_SIGNATURE_ALGORITHM)))
                set(X509CertInfo.SUBJECT, CertificateSubjectName(subject))
                set(X509CertInfo.KEY, CertificateX509Key(publicKey))
                set(X509CertInfo.VALIDITY, CertificateValidity(notBefore, notAfter))
                set(X509CertInfo.ISSUER, CertificateIssuerName(subject))
                set(X509CertInfo.EXTENSIONS, extensions)
            },
        ).apply {
            // Signing comes last because the signature covers the certificate info set above.
            sign(privateKey, CERTIFICATE_SIGNATURE_ALGORITHM)
        }
    }

    override fun getPrivateKey(): PrivateKey = privateKey!!

    override fun getCertificate(): Certificate = publicCertificate!!

    override fun getDeviceName(): String = "Headset"

    private fun readCertificateFromFile(context: Context): Certificate? {
        val identityFile = identityFile(context, DeviceControlPersistentStateLayout.CERTIFICATE_FILE_NAME)
        // A missing file returns null. Content that does not parse as X.509 throws, and setupKeys
        // catches that.
        if (!identityFile.exists()) return null
        identityFile.inputStream().use {
            return CertificateFactory.getInstance("X.509").generateCertificate(it)
        }
    }

    private fun writeCertificateToFile(context: Context, certificate: Certificate) {
        val identityFile = identityFile(context, DeviceControlPersistentStateLayout.CERTIFICATE_FILE_NAME)
        val encoder = BASE64Encoder()

        // Writes PEM: the BEGIN line, the Base64 of the DER bytes and the END line.
        // CertificateFactory reads this form back in readCertificateFromFile.
        identityFile.writeAtomically { os ->
            os.write("-----BEGIN CERTIFICATE-----".toByteArray(StandardCharsets.UTF_8))
            os.write('\n'.code)
            encoder.encode(certificate.encoded, os)
            os.write('\n'.code)
            os.write("-----END CERTIFICATE-----".toByteArray(StandardCharsets.UTF_8))
        }
    }

    private fun readPrivateKeyFromFile(context: Context): PrivateKey? {
        val identityFile = identityFile(context, DeviceControlPersistentStateLayout.PRIVATE_KEY_FILE_NAME)
        if (!identityFile.exists()) return null
        // The file holds the bare PKCS#8 DER bytes from writePrivateKeyToFile, with no PEM
        // wrapping.
        return KeyFactory.getInstance("RSA").generatePrivate(PKCS8EncodedKeySpec(identityFile.readBytes()))
    }

    private fun writePrivateKeyToFile(context: Context, privateKey: PrivateKey) {
        val identityFile = identityFile(context, DeviceControlPersistentStateLayout.PRIVATE_KEY_FILE_NAME)
        identityFile.writeAtomically { os ->
            os.write(privateKey.encoded)
        }
    }

    private fun identityFile(context: Context, fileName: String): File {
        // Identity files live under noBackupFilesDir, so Android backups leave them out. These
        // paths match DeviceControlPersistentStateLayout.privateKeyFile and certificateFile.
        val identityDirectory = DeviceControlPersistentStateLayout.identityDirectory(context.noBackupFilesDir)
        if (!identityDirectory.exists() && !identityDirectory.mkdirs()) {
            throw IOException("Could not create private Device Controls identity directory")
        }
        // This also rejects a plain file sitting at the directory's path, where exists() is true
        // and mkdirs is skipped.
        if (!identityDirectory.isDirectory) {
            throw IOException("Could not create private Device Controls identity directory")
        }
        return File(identityDirectory, fileName)
    }

    private fun File.writeAtomically(writer: (FileOutputStream) -> Unit) {
        // The temp file is created in the target's own directory, so the rename never crosses
        // directories.
        val temporaryFile = File.createTempFile(name, ".tmp", parentFile)
        try {
            FileOutputStream(temporaryFile).use { stream ->
                writer(stream)
                // Syncing before the rename keeps the final name from pointing at data that has
                // not reached the disk.
                stream.fd.sync()
            }
            if (!temporaryFile.renameTo(this)) {
                throw IOException("Could not replace ADB identity file")
            }
        } finally {
            // After a successful rename the temp path is gone and delete does nothing; after a
            // failure it removes the partial file.
            temporaryFile.delete()
        }
    }

    companion object {
        private const val TAG = "DeviceControlConnectionManager"
        private const val KEY_SIZE_BITS = 2048
        private const val CERTIFICATE_VALIDITY_MS = 10L * 365L * 24L * 60L * 60L * 1000L
        private const val CERTIFICATE_SUBJECT = "CN=MelreDor"
        private val CERTIFICATE_SIGNATURE_ALGORITHM: String = "SHA512withRSA"

        /**
         * Both factories synchronise on the companion object, so two callers never read, generate
         * and write the identity files at the same time.
         */
        @Synchronized
        fun createIsolated(context: Context): AbsAdbConnectionManager {
            return DeviceControlConnectionManager().apply {
                setupKeys(context.applicationContext)
            }
        }

        @Synchronized
        fun createPairingClient(
            context: Context,
            host: String,
            port: Int,
            secret: ByteArray,
            connectTimeoutMs: Int,
            readTimeoutMs: Int,
        ): AdbPairingClient {
            // A fresh instance loads the same stored identity, so the key presented during pairing
            // is the one that createIsolated connections present later.
            val connectionManager = DeviceControlConnectionManager().apply {
                setupKeys(context.applicationContext)
            }
            val pairingContext = PairingConnectionCtx(
                host,
                port,
                secret,
                requireNotNull(connectionManager.privateKey),
                requireNotNull(connectionManager.publicCertificate),
                connectionManager.deviceName,
                connectTimeoutMs,
                readTimeoutMs,
            )
            return OwnedAdbPairingClient(pairingContext)
        }
    }
}
