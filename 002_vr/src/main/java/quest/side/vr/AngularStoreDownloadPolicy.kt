/*
 * Decides whether a download can be imported and checks the URLs it is fetched from. candidate
 * takes a file name from Content-Disposition or from the last URL path segment. It cleans that
 * name and classifies it through AngularImportPolicy, falling back to the APK MIME type.
 * requireDownloadUri accepts absolute HTTPS URLs that have a host and no user info. It accepts
 * HTTP only when the URL matches the configured origin's scheme, host and effective port.
 * resolveRedirect applies that check to both the current URL and the resolved Location.
 */
package quest.side.vr

import java.net.URI
import java.net.URLDecoder
import java.nio.charset.StandardCharsets
import java.util.Locale

object AngularStoreDownloadPolicy {
    private const val MAX_URL_LENGTH = 8 * 1024
    private const val MAX_CONTENT_DISPOSITION_LENGTH = 8 * 1024
    private const val MAX_HEADER_LENGTH = 64 * 1024
    private const val FALLBACK_APK_NAME = "download.apk"
    private val ENCODED_FILE_NAME = Regex(
        "(?:^|;)\\s*filename\\*\\s*=\\s*([^;]+)",
        RegexOption.IGNORE_CASE,
    )
    private val QUOTED_FILE_NAME = Regex(
        "(?:^|;)\\s*filename\\s*=\\s*\"((?:\\\\.|[^\"])*)\"",
        RegexOption.IGNORE_CASE,
    )
    private val PLAIN_FILE_NAME = Regex(
        "(?:^|;)\\s*filename\\s*=\\s*([^;]+)",
        RegexOption.IGNORE_CASE,
    )

    data class Candidate(val fileName: String, val kind: AngularImportKind)

    fun candidate(
        url: String,
        contentDisposition: String?,
        mimeType: String?,
    ): Candidate? {
        // An oversized Content-Disposition is ignored rather than rejected, so the URL path can
        // still supply the name.
        val safeDisposition =
            contentDisposition?.takeIf { it.length <= MAX_CONTENT_DISPOSITION_LENGTH }
        val dispositionName = safeDisposition?.let(::fileNameFromContentDisposition)
        // A URL that fails to parse yields no name instead of throwing, and the last segment is
        // percent-decoded.
        val urlName = runCatching {
            URI(url).rawPath?.substringAfterLast('/')?.takeIf(String::isNotBlank)
                ?.let(::decodePercentEncoded)
        }.getOrNull()
        // Only the exact APK MIME type counts, after parameters are dropped and the value is
        // lowercased.
        val mimeKind = mimeType?.substringBefore(';')?.trim()?.lowercase(Locale.ROOT)
            ?.takeIf { it == "application/vnd.android.package-archive" }
            ?.let { AngularImportKind.Apk }
        val safeFileName = (dispositionName ?: urlName)?.let(::sanitizeFileName)
        // The kind from the file name wins over the MIME kind, and with neither the download is
        // refused.
        val kind = safeFileName?.let(AngularImportPolicy::kindForFileName) ?: mimeKind ?: return null
        // A name that did not classify keeps only an MIME-derived APK kind and gets the fallback
        // name, e.g. "data.bin" served as an APK becomes "download.apk".
        val fileName = if (safeFileName != null && AngularImportPolicy.kindForFileName(safeFileName) != null) {
            safeFileName
        } else {
            when (kind) {
                AngularImportKind.Apk -> FALLBACK_APK_NAME
                AngularImportKind.Obb -> return null
            }
        }
        // If requireFileName throws, the result is null and the exception does not reach the
        // caller.
        return runCatching { Candidate(AngularImportPolicy.requireFileName(fileName), kind) }.getOrNull()
    }

    fun requireDownloadUri(rawUrl: String, allowedHttpOrigin: String?): URI {
        require(rawUrl.length in 1..MAX_URL_LENGTH) { "Download URL is missing or too long." }
        val uri = URI(rawUrl)
        // A malformed URL makes URI throw, and that exception reaches the caller; user info is
        // refused so credentials cannot ride in the URL.
        require(uri.isAbsolute && !uri.host.isNullOrBlank() && uri.rawUserInfo == null) {
            "Download URL is invalid."
        }
        // HTTPS needs no origin match; every other scheme except HTTP fails the next check.
        if (uri.scheme.equals("https", ignoreCase = true)) return uri
        require(uri.scheme.equals("http", ignoreCase = true)) {
            "Downloads must use HTTPS."
        }
        // A null, empty, oversized or unparsable configured origin leaves allowedUri null, so
        // every HTTP download is refused.
        val allowedUri = allowedHttpOrigin
            ?.takeIf { it.length in 1..MAX_URL_LENGTH }
            ?.let { runCatching { URI(it) }.getOrNull() }
        require(
            allowedUri != null &&
                allowedUri.scheme.equals("http", ignoreCase = true) &&
                allowedUri.rawUserInfo == null &&
                sameOrigin(uri, allowedUri),
        ) {
            "HTTP downloads are only allowed from the configured development origin."
        }
        return uri
    }

    fun resolveRedirect(
        currentUrl: String,
        location: String,
        allowedHttpOrigin: String?,
    ): URI {
        require(location.length in 1..MAX_URL_LENGTH) {
            "Download redirect is missing or too long."
        }
        val current = requireDownloadUri(currentUrl, allowedHttpOrigin)
        return requireDownloadUri(current.resolve(location).toString(), allowedHttpOrigin)
    }

    fun safeHeader(value: String?): String? {
        if (value == null) return null
        // An empty value also becomes null; CR, LF and DEL are refused so one value cannot split
        // into extra header lines.
        return value.takeIf {
            it.length in 1..MAX_HEADER_LENGTH &&
                it.none { character -> character == '\r' || character == '\n' || character == '\u007f' }
        }
    }

    /**
     * The filename* form takes precedence, then the quoted filename, then the unquoted one.
     */
    private fun fileNameFromContentDisposition(value: String): String? {
        ENCODED_FILE_NAME.find(value)?.groupValues?.getOrNull(1)?.trim()?.trim(*charArrayOf())?.let { encoded ->
            val parts = encoded.split('\'', limit = 3)
            if (parts.size == 3 && (parts[0].isBlank() || parts[0].equals("UTF-8", true))) {
                return decodePercentEncoded(parts[2])
            }
        }
        QUOTED_FILE_NAME.find(value)?.groupValues?.getOrNull(1)?.let { quoted ->
            return quoted.replace(Regex("\\\\(.)"), "$1")
        }
        return PLAIN_FILE_NAME.find(value)?.groupValues?.getOrNull(1)?.trim()?.trim(*charArrayOf())
    }

    private fun sanitizeFileName(value: String): String? {
        // Only the text after the last / or \ is kept, without control characters, DEL or Unicode
        // format characters such as bidi overrides.
        val withoutPath = value.substringAfterLast('/').substringAfterLast('\\')
            .filter { it >= ' ' && it != '\u007f' && Character.getType(it) != Character.FORMAT.toInt() }
            .trim()
            .trimEnd(*charArrayOf())
        if (withoutPath.isBlank() || withoutPath == "." || withoutPath == "..") return null
        // Names of at most 255 UTF-8 bytes are returned unchanged.
        if (withoutPath.toByteArray(StandardCharsets.UTF_8).size <= 255) return withoutPath
        val extension = when {
            withoutPath.endsWith(".apk", ignoreCase = true) -> withoutPath.takeLast(4)
            withoutPath.endsWith("", ignoreCase = true) -> withoutPath.takeLast(4)
            else -> ""
        }
        val maxBaseBytes = 255 - extension.toByteArray(StandardCharsets.UTF_8).size
        val base = withoutPath.dropLast(extension.length)
        var bytes = 0
        val safeBase = buildString {
            // The base is cut on whole code points, so a multi-byte character is never split, and
            // the base stays within maxBaseBytes.
            for (codePoint in base.codePoints()) {
                val character = String(Character.toChars(codePoint))
                bytes += character.toByteArray(StandardCharsets.UTF_8).size
                if (bytes > maxBaseBytes) break
                append(character)
            }
        }.ifBlank { "download" }
        return "$safeBase$extension"
    }

    private fun decodePercentEncoded(value: String): String? = runCatching {
        // A literal plus is escaped first so URLDecoder keeps it instead of turning it into a
        // space; bad escapes give null.
        URLDecoder.decode(value.replace("+", "%2B"), StandardCharsets.UTF_8.name())
    }.getOrNull()

    private fun sameOrigin(first: URI, second: URI): Boolean =
        first.scheme.equals(second.scheme, true) &&
            first.host.equals(second.host, true) &&
            effectivePort(first) == effectivePort(second)

    /**
     * An unspecified port defaults to 443 for HTTPS and to 80 otherwise.
     */
    private fun effectivePort(uri: URI): Int = when {
        uri.port >= 0 -> uri.port
        uri.scheme.equals("https", true) -> 443
        else -> 80
    }
}
