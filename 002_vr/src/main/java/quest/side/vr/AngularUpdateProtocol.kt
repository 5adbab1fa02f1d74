/*
 * Validates update metadata and URLs without holding any state. parseCandidate checks that the
 * JSON fields are present and typed, normalizes the APK URL, and derives the local file name from
 * the version code. It then re-checks the built candidate with validateCandidate. findUpdate keeps
 * the candidate only if it is newer than the installed version, and withSize attaches a bounded
 * download size. validateApiBaseUrl accepts a base URL only when its normalized form equals a
 * normalized entry in the allowed list.
 */
package quest.side.vr

import com.fasterxml.jackson.databind.JsonNode
import java.net.URI

object AngularUpdateProtocol {
    /**
     * Any other application id makes parseCandidate return null and validateCandidate return
     * false.
     */
    const val PRODUCTION_APPLICATION_ID = "quest.side.vr"
    const val GET_MELREDOR_APK_PATH = "/v2/apps/get-melredor-apk"
    /**
     * 256 × 1024 × 1024 = 268,435,456 bytes, the upper bound for sizeBytes.
     */
    const val MAX_APK_BYTES = 256L * 1024 * 1024
    const val MAX_UPDATE_RESPONSE_BYTES = 64 * 1024L

    private const val MAX_API_BASE_URL_LENGTH = 512
    private const val MAX_URL_LENGTH = 4096
    private const val MAX_VERSION_NAME_LENGTH = 64
    private val VERSION_NAME_PATTERN = Regex("""^[0-9]+(?:\.[0-9]+){1,3}$""")

    fun parseCandidate(
        payload: JsonNode,
        applicationId: String,
    ): AngularUpdateCandidate? {
        if (applicationId != PRODUCTION_APPLICATION_ID || !payload.isObject) return null
        // An absent key returns null here. A JSON null is returned as a node and then fails the
        // type checks below.
        val androidAppId = payload.get("apps_id") ?: return null
        val versionCode = payload.get("version_code") ?: return null
        val versionName = payload.get("version_name") ?: return null
        val url = payload.get("url") ?: return null
        // Fractional numbers such as 3.5 fail isIntegralNumber, and a version_code above
        // Int.MAX_VALUE fails canConvertToInt.
        if (
            !androidAppId.isIntegralNumber ||
            !androidAppId.canConvertToLong() ||
            androidAppId.longValue() <= 0 ||
            !versionCode.isIntegralNumber ||
            !versionCode.canConvertToInt() ||
            !versionName.isTextual ||
            !url.isTextual
        ) return null

        val parsedVersionCode = versionCode.intValue()
        val parsedVersionName = versionName.textValue()
        val parsedApkUrl = validateApkUrl(url.textValue()) ?: return null
        val candidate = AngularUpdateCandidate(
            versionName = parsedVersionName,
            versionCode = parsedVersionCode,
            apkName = localApkName(parsedVersionCode),
            apkUrl = parsedApkUrl,
        )
        // Applies the version-name pattern and the positive version code check, which the checks
        // above do not cover.
        return candidate.takeIf { validateCandidate(it, applicationId) }
    }

    fun findUpdate(
        payload: JsonNode,
        applicationId: String,
        currentVersionCode: Int,
    ): AngularUpdateCandidate? {
        // A negative installed code yields null. With installed code 41, a candidate with code 42
        // is returned, but one with code 41 gives null.
        if (currentVersionCode < 0) return null
        return parseCandidate(payload, applicationId)?.takeIf { it.versionCode > currentVersionCode }
    }

    fun localApkName(versionCode: Int): String = "melredor-update-$versionCode.apk"

    /**
     * Sizes of 0, negative sizes, and sizes above MAX_APK_BYTES return null instead of a copy.
     */
    fun withSize(candidate: AngularUpdateCandidate, sizeBytes: Long): AngularUpdateCandidate? =
        sizeBytes.takeIf { it in 1..MAX_APK_BYTES }?.let { candidate.copy(sizeBytes = it) }

    fun validateApkUrl(raw: String): String? {
        if (raw.isEmpty() || raw.length > MAX_URL_LENGTH) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (!uri.isAbsolute || !uri.scheme.equals("https", ignoreCase = true)) return null
        if (uri.host.isNullOrBlank() || uri.userInfo != null || uri.fragment != null) return null
        // -1 means no explicit port, so only the default port or an explicit 443 passes.
        if (uri.port != -1 && uri.port != 443) return null
        // A bare host with no path is rejected. Query strings are allowed here, unlike in base
        // URLs.
        if (uri.rawPath.isNullOrBlank() || !uri.rawPath.startsWith("/")) return null
        // Non-ASCII characters are percent-encoded, so validateCandidate's equality check only
        // passes for URLs that are already in this form.
        return uri.toASCIIString()
    }

    fun validateApiBaseUrl(
        raw: String,
        allowed: Collection<String>,
    ): String? {
        val candidate = normalizeApiBaseUrl(raw) ?: return null
        return candidate.takeIf { allowed.any { normalizeApiBaseUrl(it) == candidate } }
    }

    fun validateCandidate(
        candidate: AngularUpdateCandidate,
        applicationId: String,
    ): Boolean {
        if (applicationId != PRODUCTION_APPLICATION_ID) return false
        // A null sizeBytes passes. An invalid apkUrl fails because validateApkUrl returns null,
        // which never equals a string.
        if (
            candidate.versionName.length !in 1..MAX_VERSION_NAME_LENGTH ||
            !VERSION_NAME_PATTERN.matches(candidate.versionName) ||
            candidate.versionCode <= 0 ||
            candidate.apkName != localApkName(candidate.versionCode) ||
            candidate.apkUrl != validateApkUrl(candidate.apkUrl) ||
            candidate.sizeBytes?.let { it !in 1..MAX_APK_BYTES } == true
        ) return false
        return true
    }

    private fun normalizeApiBaseUrl(raw: String): String? {
        // Surrounding whitespace is rejected rather than trimmed.
        if (raw.isEmpty() || raw.length > MAX_API_BASE_URL_LENGTH || raw != raw.trim()) return null
        val uri = runCatching { URI(raw) }.getOrNull() ?: return null
        if (
            !uri.isAbsolute ||
            (uri.scheme != "https" && uri.scheme != "http") ||
            uri.host.isNullOrBlank() ||
            uri.userInfo != null ||
            uri.query != null ||
            uri.fragment != null
        ) return null
        // Only an empty path or "/" is allowed. Plain http is accepted here, unlike for APK URLs.
        if (!uri.path.isNullOrEmpty() && uri.path != "/") return null
        // Stripping trailing slashes makes a URL ending in "/" compare equal to the same URL
        // without it.
        return uri.toASCIIString().trimEnd('/')
    }
}
