/*
 * Holds the shared rules for fetching and installing an APK: URL and address checks, size bounds,
 * mapping PackageInstaller failure codes to error codes and messages, phase helpers, and storing
 * one install status as JSON in SharedPreferences. A download starts at
 * resolvePublicDownloadTarget, and each redirect goes back through resolvePublicDownloadRedirect.
 * That step revalidates the URL and resolves the host again, so every hop must land on public
 * addresses. Status lives under one key: read returns null for a missing or malformed record, and
 * write throws if the commit fails.
 */
package quest.side.vr

import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import java.net.InetAddress
import java.net.URI
import org.json.JSONObject

internal object AngularApkInstallProtocol {
    const val CALLBACK_ACTION = "quest.side.vr.action.APK_INSTALL_COMMIT"
    const val RESULT_ACTION = "quest.side.vr.action.APK_INSTALL_RESULT"
    const val PREFS_NAME = "melredor_angular_apk_install"
    const val PREF_STATE = "state"
    /**
     * Sentinel sessionId meaning no install session; read uses it when the field is absent and
     * rejects anything below it.
     */
    const val NO_SESSION = -1
    val stateLock = Any()
    /**
     * Only three of the ten phases read accepts are terminal.
     */
    val TERMINAL_PHASES = setOf("installed", "failed", "cancelled")

    /** The source lease is kept while the install is still being prepared or waits for permission. */
    fun shouldReleaseSourceLease(phase: String): Boolean =
        phase != "preparing" && phase != "prepared" && phase != "permission_required"

    /** Reports the prepared and awaiting_result phases as installing. */
    fun bridgePhase(phase: String): String =
        when (phase) { "prepared", "awaiting_result" -> "installing"; else -> phase }

    /** Recovers a status whose install session is gone: a status already awaiting a result is cancelled, any other waits for one. */
    fun afterMissingSession(status: AngularApkInstallStatus): AngularApkInstallStatus =
        if (status.phase == "awaiting_result") status.copy(
            phase = "cancelled", errorCode = "install_interrupted",
            errorMessage = "APK installation was interrupted. Please try again.",
        ) else status.copy(phase = "awaiting_result")

    fun validateDownloadUrl(raw: String): String? {
        if (raw.isEmpty() || raw.length > 4096 || raw != raw.trim()) return null
        // A malformed string makes the URI constructor throw, and any exception becomes null.
        val uri = try { URI(raw) } catch (_: Exception) { return null }
        if (!uri.isAbsolute || !"https".equals(uri.scheme, ignoreCase = true)) return null
        val host = uri.host ?: return null
        if (host.isBlank() || uri.userInfo != null || uri.fragment != null) return null
        // A port of -1 means the URL named none, so only an implicit port or an explicit 443
        // passes.
        if (uri.port != -1 && uri.port != 443) return null
        val rawPath = uri.rawPath ?: return null
        if (rawPath.isBlank() || !rawPath.startsWith('/')) return null
        return uri.toASCIIString()
    }

    /**
     * Returns null if any resolved address is non-public, so a host with one private record is
     * refused outright; the key set lets hasSameResolution detect a changed resolution.
     */
    fun resolvePublicDownloadTarget(
        raw: String,
        resolver: (String) -> Array<InetAddress> = { host -> InetAddress.getAllByName(host) },
    ): AngularApkDownloadTarget? {
        val validated = validateDownloadUrl(raw) ?: return null
        // URI keeps IPv6 literals bracketed, so the brackets are stripped before resolving, and a
        // host carrying a '%' zone id is refused.
        val host = URI(validated).host?.removeSurrounding("[", "]")
            ?.takeIf { it.isNotBlank() && !it.contains('%') } ?: return null
        // Resolution failures such as an unknown host give null rather than an exception.
        val addresses = try { resolver(host) } catch (_: Exception) { return null }
        if (addresses.isEmpty()) return null
        // The set drops duplicate addresses, and Set equality ignores order when targets are
        // compared.
        val keys = LinkedHashSet<String>(addresses.size)
        for (address in addresses) {
            if (!isPublicDownloadAddress(address)) return null
            // Key each address by its raw bytes as unsigned dotted numbers.
            keys += address.address.joinToString(".") { it.toInt().and(0xff).toString() }
        }
        return AngularApkDownloadTarget(validated, keys)
    }

    /** Resolves a Location against the current URL and revalidates the result. */
    fun resolvePublicDownloadRedirect(
        currentUrl: String,
        location: String,
        resolver: (String) -> Array<InetAddress> = { host -> InetAddress.getAllByName(host) },
    ): AngularApkDownloadTarget? {
        // The Location header gets the same length and whitespace limits as a download URL before
        // it is resolved.
        if (location.isEmpty() || location.length > 4096 || location != location.trim()) return null
        val base = validateDownloadUrl(currentUrl) ?: return null
        val next = try { URI(base).resolve(location).toString() } catch (_: Exception) { return null }
        return resolvePublicDownloadTarget(next, resolver)
    }

    /**
     * The JDK flags come first: isSiteLocalAddress covers 10/8, 172.16/12, 192.168/16 and
     * fec0::/10. The byte checks then catch ranges those flags miss.
     */
    private fun isPublicDownloadAddress(address: InetAddress): Boolean {
        if (address.isAnyLocalAddress || address.isLoopbackAddress || address.isLinkLocalAddress ||
            address.isSiteLocalAddress || address.isMulticastAddress) return false
        val bytes = address.address
        if (bytes.size == 4) return !isNonPublicIpv4(bytes)
        // Only 4- and 16-byte addresses are judged; any other length counts as non-public.
        if (bytes.size != 16) return false
        // IPv6 ULA is fc00::/7. Also reject IPv4-mapped, IPv4-compatible, and NAT64 well-known
        // prefixes when they embed a non-public IPv4 destination.
        if (bytes[0].toInt().and(0xfe) == 0xfc) return false
        val embeddedIpv4 = embeddedIpv4(bytes)
        return embeddedIpv4 == null || !isNonPublicIpv4(embeddedIpv4)
    }

    /**
     * Returns the last four bytes when the IPv6 address is IPv4-mapped (ten zero bytes, then ff
     * ff), IPv4-compatible (twelve zero bytes) or in 64:ff9b::/96, otherwise null.
     */
    private fun embeddedIpv4(bytes: ByteArray): ByteArray? {
        val ipv4Mapped = bytes.take(10).all { it == 0.toByte() } &&
            bytes[10] == (-1).toByte() && bytes[11] == (-1).toByte()
        val ipv4Compatible = bytes.take(12).all { it == 0.toByte() }
        val nat64 = bytes[0] == 0.toByte() && bytes[1] == 0x64.toByte() &&
            bytes[2] == (-1).toByte() && bytes[3] == (-0x65).toByte() &&
            bytes.sliceArray(4 until 12).all { it == 0.toByte() }
        return if (ipv4Mapped || ipv4Compatible || nat64) bytes.copyOfRange(12, 16) else null
    }

    private fun isNonPublicIpv4(bytes: ByteArray): Boolean {
        val first = bytes[0].toInt().and(0xff)
        val second = bytes[1].toInt().and(0xff)
        return first == 0 || first == 10 || (first == 100 && second in 64..127) ||
            first == 127 || (first == 169 && second == 254) || (first == 172 && second in 16..31) ||
            (first == 192 && second == 168) || first >= 224
    }

    /**
     * A negative contentLength means unknown. Examples: -1 with expected 500 gives 500, 500 with
     * no expected size gives 500, and both unknown gives null. 500 against an expected 600 throws
     * IllegalArgumentException, as does any size outside 1..MAX_IMPORT_BYTES.
     */
    fun boundedDownloadSize(contentLength: Long, expectedSizeBytes: Long?): Long? {
        expectedSizeBytes?.let { require(it in 1L..AngularImportPolicy.MAX_IMPORT_BYTES) { "expectedSizeBytes exceeds the supported APK size" } }
        val declared = contentLength.takeIf { it >= 0L }
        declared?.let { require(it in 1L..AngularImportPolicy.MAX_IMPORT_BYTES) { "APK download exceeds the supported 8 GB size" } }
        require(declared == null || expectedSizeBytes == null || declared == expectedSizeBytes) { "APK download size did not match its expected size" }
        return declared ?: expectedSizeBytes
    }

    /**
     * Any status without its own branch, including success or an unknown value, falls back to
     * install_failed.
     */
    fun failureCode(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "install_blocked"
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "install_conflict"
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "install_incompatible"
        PackageInstaller.STATUS_FAILURE_INVALID -> "install_invalid"
        PackageInstaller.STATUS_FAILURE_STORAGE -> "install_storage"
        PackageInstaller.STATUS_FAILURE_ABORTED -> "install_cancelled"
        else -> "install_failed"
    }

    /**
     * The branches match failureCode one for one, so a code and its message always come from the
     * same status.
     */
    fun failureMessage(status: Int): String = when (status) {
        PackageInstaller.STATUS_FAILURE_BLOCKED -> "Android blocked this APK installation. Check MelreDor's install permission and try again."
        PackageInstaller.STATUS_FAILURE_CONFLICT -> "This APK conflicts with the version or signing certificate already installed."
        PackageInstaller.STATUS_FAILURE_INCOMPATIBLE -> "This APK is not compatible with this headset."
        PackageInstaller.STATUS_FAILURE_INVALID -> "This file is not a valid installable APK."
        PackageInstaller.STATUS_FAILURE_STORAGE -> "There is not enough free storage to install this APK."
        PackageInstaller.STATUS_FAILURE_ABORTED -> "APK installation was cancelled."
        else -> "Android could not install this APK. Please try again."
    }

    /**
     * Returns null when nothing is stored or when any field fails parsing or validation, because
     * runCatching swallows the exception; a corrupt record therefore reads as absent.
     */
    fun read(prefs: SharedPreferences): AngularApkInstallStatus? {
        val raw = prefs.getString(PREF_STATE, null) ?: return null
        return runCatching {
            val json = JSONObject(raw)
            val phase = json.getString("phase").also {
                require(it in setOf(
                    "permission_required", "downloading", "preparing", "prepared", "installing",
                    "awaiting_result", "pending_user_action", "installed", "failed", "cancelled",
                )) { "Invalid APK install phase" }
            }
            AngularApkInstallStatus(
                AngularImportPolicy.requireOperationId(json.getString("operationId")),
                AngularImportPolicy.requireSourceId(json.getString("sourceId")),
                phase, json.getLong("bytesTransferred").also { require(it >= 0L) },
                json.getLong("bytesTotal").also { require(it > 0L) },
                if (json.isNull("packageName")) null else json.optString("packageName").takeIf(String::isNotBlank),
                json.optInt("sessionId", NO_SESSION).also { require(it >= NO_SESSION) },
                if (json.isNull("errorCode")) null else json.optString("errorCode").takeIf(String::isNotBlank),
                if (json.isNull("errorMessage")) null else json.optString("errorMessage").takeIf(String::isNotBlank),
                json.optBoolean("releaseSourceOnTerminal", false),
            )
        }.getOrNull()
    }

    /**
     * Null fields are stored as JSONObject.NULL, so read's isNull checks turn them back into null.
     */
    fun write(prefs: SharedPreferences, status: AngularApkInstallStatus) {
        val raw = JSONObject()
            .put("operationId", status.operationId)
            .put("sourceId", status.sourceId)
            .put("phase", status.phase)
            .put("bytesTransferred", status.bytesTransferred)
            .put("bytesTotal", status.bytesTotal)
            .put("packageName", status.packageName ?: JSONObject.NULL)
            .put("sessionId", status.sessionId)
            .put("errorCode", status.errorCode ?: JSONObject.NULL)
            .put("errorMessage", status.errorMessage ?: JSONObject.NULL)
            .put("releaseSourceOnTerminal", status.releaseSourceOnTerminal)
            .toString()
        // commit writes synchronously and returns false on failure, which check turns into an
        // IllegalStateException instead of losing the state silently.
        check(prefs.edit().putString(PREF_STATE, raw).commit()) { "Could not persist APK installation state" }
    }
}
