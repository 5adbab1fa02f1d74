/*
 * Runs a nonce challenge against a secret provisioned where the device shell can read it. newNonce
 * makes a fresh nonce, and challengeCommand wraps it in an adb shell script. hasValidResponse
 * parses the script's tagged output and compares the returned digest with one computed locally
 * from the same secret. Each digest is SHA-256 over the domain prefix, the nonce and the secret's
 * hex text, so a response only matches for the nonce it was issued with.
 */
package quest.side.vr.devicecontrols

import java.nio.charset.StandardCharsets
import java.security.MessageDigest
import java.security.SecureRandom

object DeviceControlRecoveryProofProtocol {
    /**
     * challengeCommand reads proof files from this directory, each named
     * applicationId.proofId.proof.
     */
    private const val SHELL_PROOF_DIRECTORY = "/data/local/tmp/melredor-device-controls"

    /**
     * Lengths count hex characters. A secret is 64 characters, and a nonce is 32 characters, which
     * newNonce builds from 16 random bytes.
     */
    private const val SECRET_LENGTH = 64
    private const val NONCE_LENGTH = 32
    /**
     * The shell script and digest() must hash exactly these bytes, or the digests never match.
     */
    private const val DOMAIN = "melredor-device-controls-proof-v1:"
    private const val PROOF_ID_MAX_LENGTH = 80
    private val secretPattern = Regex("^[a-f0-9]{$SECRET_LENGTH}$")
    private val proofIdPattern = Regex("^[A-Za-z0-9._-]{1,$PROOF_ID_MAX_LENGTH}$")
    private val noncePattern = Regex("^[a-f0-9]{$NONCE_LENGTH}$")
    /**
     * A SHA-256 digest is 32 bytes, printed as 64 hex characters.
     */
    private val digestPattern = Regex("^[a-f0-9]{64}$")
    /**
     * Requires at least two dot-separated segments, each starting with a letter: for example,
     * com.example passes and example fails.
     */
    private val applicationIdPattern = Regex(
        """^[A-Za-z][A-Za-z0-9_]*(?:\.[A-Za-z][A-Za-z0-9_]*)+$""",
    )
    private val secureRandom = SecureRandom()
    /**
     * hasValidResponse requires exactly these keys, each appearing once.
     */
    private val responseKeys = setOf(
        "SQ_PROOF_BEGIN",
        "SQ_UID",
        "SQ_MODEL",
        "SQ_NONCE",
        "SQ_DIGEST",
        "SQ_END",
    )

    fun isValidSecret(secret: String): Boolean = secretPattern.matches(secret)

    fun isValidProofId(proofId: String): Boolean = proofIdPattern.matches(proofId)

    // The secret is stored as lowercase hex text, so every byte must be an ASCII hex digit.
    fun isValidSecret(secret: ByteArray): Boolean = secret.size == SECRET_LENGTH &&
        secret.all { byte -> byte in '0'.code.toByte()..'9'.code.toByte() || byte in 'a'.code.toByte()..'f'.code.toByte() }

    fun newNonce(): String {
        // 16 random bytes, each printed as two hex digits, give the 32-character nonce.
        val nonce = ByteArray(NONCE_LENGTH / 2)
        secureRandom.nextBytes(nonce)
        return nonce.joinToString(separator = "") { byte -> "%02x".format(byte.toInt() and 0xff) }
    }

    // Builds a shell script that hashes the provisioned proof file with the nonce
    // and prints tagged lines that hasValidResponse can check.
    fun challengeCommand(
        applicationId: String,
        proofId: String,
        nonce: String,
    ): AdbShellCommand {
        // These checks keep quotes and spaces out of the values, because the values are pasted
        // into single-quoted shell strings.
        require(applicationIdPattern.matches(applicationId)) { "Invalid Android application ID" }
        require(isValidProofId(proofId)) { "Invalid recovery proof ID" }
        require(noncePattern.matches(nonce)) { "Invalid recovery proof nonce" }
        val proofPath = "$SHELL_PROOF_DIRECTORY/$applicationId.$proofId.proof"
        val script = buildString {
            // Errors are discarded, so a missing file gives an empty secret, and the script then
            // hashes only the prefix and nonce.
            append("sq_secret=\$(cat '")
            append(proofPath)
            append("' 2>/dev/null); ")
            // printf '%s' emits the prefix, nonce and secret with no added newline, which matches
            // the bytes digest() feeds to SHA-256.
            append("sq_digest=\$(printf '%s' '")
            append(DOMAIN)
            append(nonce)
            append("'\"\$sq_secret\" | sha256sum 2>/dev/null); ")
            // sha256sum prints the hex digest followed by a space and a file marker, and %% * cuts
            // everything from the first space onward.
            append("sq_digest=\${sq_digest%% *}; unset sq_secret; ")
            append("printf 'SQ_PROOF_BEGIN=%s\\n' '")
            append(nonce)
            append("'; ")
            // id -u and getprop print their own trailing newlines, so these two keys need no \n.
            append("printf 'SQ_UID='; id -u; ")
            append("printf 'SQ_MODEL='; getprop ro.product.model; ")
            append("printf 'SQ_NONCE=%s\\n' '")
            append(nonce)
            append("'; ")
            append("printf 'SQ_DIGEST=%s\\n' \"\$sq_digest\"; ")
            append("printf 'SQ_END=%s\\n' '")
            append(nonce)
            append("'")
        }
        return AdbShellCommand(
            label = "installer-provisioned shell proof",
            shell = script,
            completionMarker = "SQ_END=$nonce",
        )
    }

    fun hasValidResponse(output: String, expectedNonce: String, secret: ByteArray): Boolean {
        if (!noncePattern.matches(expectedNonce) || !isValidSecret(secret)) return false
        val values = mutableMapOf<String, String>()
        // Only trimmed lines that start with SQ_ are parsed, and any other shell output is
        // ignored.
        output.lineSequence()
            .mapNotNull { line -> line.trim().takeIf { it.startsWith("SQ_") } }
            .forEach { line ->
                val separatorIndex = line.indexOf('=')
                // A tagged line with no '=' or with an empty key rejects the whole response.
                if (separatorIndex <= 0) return false
                val key = line.substring(0, separatorIndex)
                // Unknown keys and repeated keys (put returning a previous value) both reject the
                // response.
                if (key !in responseKeys || values.put(key, line.substring(separatorIndex + 1)) != null) {
                    return false
                }
            }
        // Every expected key must be present, so output cut off before SQ_END fails here.
        if (values.keys != responseKeys) return false
        val digestHex = values.getValue("SQ_DIGEST")
        // The nonce must be echoed three times, the uid must read 2000, and the model must be
        // non-blank.
        if (!(values.getValue("SQ_PROOF_BEGIN") == expectedNonce &&
                values.getValue("SQ_UID") == "2000" &&
                values.getValue("SQ_MODEL").trim().isNotEmpty() &&
                values.getValue("SQ_NONCE") == expectedNonce &&
                values.getValue("SQ_END") == expectedNonce &&
                digestPattern.matches(digestHex))
        ) {
            return false
        }
        val expectedDigest = digest(expectedNonce, secret)
        // Returns null if any pair is not hex, and that rejects the response.
        val actualDigest = hexToByteArrayOrNull(digestHex) ?: return false
        return try {
            // Both arrays are zeroed afterwards even if the comparison throws.
            MessageDigest.isEqual(expectedDigest, actualDigest)
        } finally {
            expectedDigest.fill(0)
            actualDigest.fill(0)
        }
    }

    /**
     * Gives the lowercase hex a correct script would print for this nonce and secret. Unlike
     * hasValidResponse, this throws on bad input instead of returning false.
     */
    internal fun digestHex(nonce: String, secret: ByteArray): String {
        require(noncePattern.matches(nonce)) { "Invalid recovery proof nonce" }
        require(isValidSecret(secret)) { "Invalid Device Controls recovery proof" }
        return digest(nonce, secret).joinToString(separator = "") { byte ->
            "%02x".format(byte.toInt() and 0xff)
        }
    }

    /**
     * The secret's ASCII hex bytes are hashed as they are, not decoded, which matches the shell
     * hashing the file's text.
     */
    private fun digest(nonce: String, secret: ByteArray): ByteArray {
        val messageDigest = MessageDigest.getInstance("SHA-256")
        messageDigest.update(DOMAIN.toByteArray(StandardCharsets.US_ASCII))
        messageDigest.update(nonce.toByteArray(StandardCharsets.US_ASCII))
        messageDigest.update(secret)
        return messageDigest.digest()
    }

    private fun hexToByteArrayOrNull(hex: String): ByteArray? {
        // Odd lengths cannot split into byte pairs. Each pair, such as "7f", parses in base 16 to
        // 127, and the return exits with null on the first bad pair.
        if (hex.length % 2 != 0) return null
        return ByteArray(hex.length / 2) { index ->
            hex.substring(index * 2, index * 2 + 2).toIntOrNull(16)?.toByte() ?: return null
        }
    }
}
