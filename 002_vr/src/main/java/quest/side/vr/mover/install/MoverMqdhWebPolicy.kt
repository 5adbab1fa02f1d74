/*
 * Decides which page navigations, download requests, redirects and response file names the
 * installer download flow accepts. Every URL check first goes through parseHttpsDefaultPortUrl,
 * which accepts only hierarchical https URLs with a host, no user info, and either no port or 443.
 * The host is then lowercased and matched against either a fixed set of page hosts or the download
 * host pattern. File names must be the installer prefix, then a version token, then .exe or
 * .exe.zip. The diagnose method repeats the download checks as separate flags instead of returning
 * null.
 */
package quest.side.vr.mover.install

import java.net.URI
import java.net.URISyntaxException
import java.util.Locale

object MoverMqdhWebPolicy {
  const val OFFICIAL_DOWNLOAD_PAGE = "https://developers.meta.com/horizon/downloads/package/oculus-developer-hub-win/"

  private const val EXE_SUFFIX = ".exe"
  private const val ZIP_SUFFIX = ".zip"
  private const val ZIPPED_EXE_SUFFIX = ".exe.zip"
  private const val INSTALLER_FILE_NAME_PREFIX = "Meta-Quest-Developer-Hub-"
  private const val HTTPS_DEFAULT_PORT = 443

  private val allowedTopLevelHosts =
      setOf(
          "developers.meta.com",
          "developer.meta.com",
          "developer.oculus.com",
          "auth.meta.com",
          "login.meta.com",
          "secure.meta.com",
          "www.meta.com",
          "www.facebook.com",
          "m.facebook.com",
          "auth.oculus.com",
          "www.oculus.com",
      )

  /**
   * matches() needs the whole host to fit, so a subdomain in front is rejected. The label after
   * "securecdn-" must start and end with a letter or digit, so "securecdn-a1.oculus.com" passes
   * but "securecdn--.oculus.com" fails.
   */
  private val downloadHostPattern = Regex("securecdn-[a-z0-9](?:[a-z0-9-]*[a-z0-9])?\\.oculus\\.com")
  private val installerVersionPattern = Regex("[A-Za-z0-9][A-Za-z0-9._-]*")
  /**
   * Only a bare attachment with exactly one filename parameter, quoted or unquoted, fits; any
   * further parameter makes matchEntire fail.
   */
  private val contentDispositionPattern =
      Regex(
          pattern = """^\s*attachment\s*;\s*filename\s*=\s*(?:"([^"]+)"|([^;\s]+))\s*$""",
          option = RegexOption.IGNORE_CASE,
      )

  fun isAllowedTopLevelNavigation(rawUrl: String): Boolean {
    val uri = parseHttpsDefaultPortUrl(rawUrl) ?: return false
    return normalizedHost(uri) in allowedTopLevelHosts
  }

  /**
   * Both frame and gesture conditions are checked before the URL is parsed; the approved URI is
   * returned, or null.
   */
  fun approveUserDownloadNavigation(
      rawUrl: String,
      isForMainFrame: Boolean,
      hasUserGesture: Boolean,
  ): URI? {
    if (!isForMainFrame || !hasUserGesture) return null
    val uri = parseHttpsDefaultPortUrl(rawUrl) ?: return null
    return uri.takeIf { downloadHostPattern.matches(normalizedHost(it)) }
  }

  fun validateDownloadCallback(
      rawUrl: String,
      suggestedFileName: String?,
  ): MoverMqdhApprovedDownload? {
    return validateDownloadTarget(rawUrl, suggestedFileName)
  }

  /**
   * Same host rule as approveUserDownloadNavigation, without the frame or gesture conditions.
   */
  fun validateDownloadRedirect(rawUrl: String): URI? {
    val uri = parseHttpsDefaultPortUrl(rawUrl) ?: return null
    return uri.takeIf { downloadHostPattern.matches(normalizedHost(it)) }
  }

  fun validateResponseFileName(
      responseFileName: String,
      expectedFileName: String?,
  ): String? {
    if (!isExpectedInstallerFileName(responseFileName)) return null
    // A null expected name means no name was fixed when the download was approved, so any
    // installer-shaped name is accepted.
    if (expectedFileName != null && responseFileName != expectedFileName) return null
    return responseFileName
  }

  fun extractResponseFileName(contentDisposition: String?): String? {
    val header = contentDisposition ?: return null
    val match = contentDispositionPattern.matchEntire(header) ?: return null
    // Group 1 holds the quoted form and group 2 the bare form; the pattern sets only one of them.
    return match.groups[1]?.value ?: match.groups[2]?.value
  }

  fun diagnoseDownloadCallback(
      rawUrl: String,
      suggestedFileName: String?,
  ): MoverMqdhDownloadPolicyDiagnostics {
    val uri = parseHttpsDefaultPortUrl(rawUrl)
    val urlAllowed = uri != null && downloadHostPattern.matches(normalizedHost(uri))
    val fileNameAllowed =
        suggestedFileName != null && isExpectedInstallerFileName(suggestedFileName)
    // A path ending in "/" gives an empty segment, which becomes null here.
    val pathFileName = uri?.path?.substringAfterLast('/')?.takeIf { it.isNotEmpty() }
    // Only an installer-like path file name that differs from the suggested one is inconsistent.
    val pathAllowed =
        !(pathFileName != null &&
            isExpectedInstallerFileName(pathFileName) &&
            pathFileName != suggestedFileName)
    return MoverMqdhDownloadPolicyDiagnostics(
        urlAllowed = urlAllowed,
        fileNameAllowed = fileNameAllowed,
        pathFileNameConsistent = pathAllowed,
    )
  }

  /**
   * The last path segment wins over the suggested name. A suggested name that is not
   * installer-shaped is dropped rather than rejected. If both are installer-shaped and differ, the
   * download is refused; if neither is, expectedFileName is null.
   */
  private fun validateDownloadTarget(
      rawUrl: String,
      suggestedFileName: String?,
  ): MoverMqdhApprovedDownload? {
    val uri = parseHttpsDefaultPortUrl(rawUrl) ?: return null
    if (!downloadHostPattern.matches(normalizedHost(uri))) return null
    val allowedSuggestedFileName = suggestedFileName?.takeIf(::isExpectedInstallerFileName)
    val pathFileName =
        uri.path
            ?.substringAfterLast('/')
            ?.takeIf { it.isNotEmpty() }
            ?.takeIf(::isExpectedInstallerFileName)
    if (pathFileName != null && allowedSuggestedFileName != null) {
      if (pathFileName != allowedSuggestedFileName) return null
    }
    return MoverMqdhApprovedDownload(
        uri = uri,
        expectedFileName = pathFileName ?: allowedSuggestedFileName,
    )
  }

  /**
   * Example: prefix plus "1.2.3.exe.zip" leaves "1.2.3", which passes; prefix plus "1.2.zip.exe"
   * leaves "1.2.zip", which the ZIP check below rejects.
   */
  private fun isExpectedInstallerFileName(fileName: String): Boolean {
    if (!fileName.startsWith(INSTALLER_FILE_NAME_PREFIX)) return false
    val rest = fileName.removePrefix(INSTALLER_FILE_NAME_PREFIX)
    val versionAndSuffix =
        when {
          rest.endsWith(ZIPPED_EXE_SUFFIX) -> rest.removeSuffix(ZIPPED_EXE_SUFFIX)
          rest.endsWith(EXE_SUFFIX) -> rest.removeSuffix(EXE_SUFFIX)
          else -> return false
        }
    // The version pattern allows dots, so these checks are what reject doubled extensions such as
    // "1.0.exe" left over from "1.0.exe.exe".
    return installerVersionPattern.matches(versionAndSuffix) &&
        !versionAndSuffix.endsWith(EXE_SUFFIX) &&
        !versionAndSuffix.endsWith(ZIP_SUFFIX)
  }

  private fun parseHttpsDefaultPortUrl(rawUrl: String): URI? {
    val uri =
        try {
          URI(rawUrl)
        } catch (_: URISyntaxException) {
          return null
        }
    // An opaque URI such as "https:x" has no authority to check.
    if (uri.isOpaque) return null
    if (!"https".equals(uri.scheme, ignoreCase = true)) return null
    if (uri.rawUserInfo != null) return null
    // URI.port is -1 when no port is written.
    if (uri.port != -1 && uri.port != HTTPS_DEFAULT_PORT) return null
    // URI can parse an authority it cannot read as a server host, and then host is null.
    if (uri.host.isNullOrEmpty()) return null
    return uri
  }

  /**
   * Locale.ROOT keeps the result free of locale rules such as the Turkish dotless i.
   */
  private fun normalizedHost(uri: URI): String = uri.host.lowercase(Locale.ROOT)
}
