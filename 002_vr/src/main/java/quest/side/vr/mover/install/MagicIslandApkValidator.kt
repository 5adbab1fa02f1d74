/*
 * Reads an APK file with PackageManager, turns its manifest and signing data into a snapshot, and
 * passes it to the evaluator with the device SDK level and a set of accepted signers. That set
 * joins one pinned digest with the signer digests of the installed Magic Island package. The
 * installed digests are used only when that package is a system app or an updated system app. A
 * file that cannot be parsed, or that has no application block, is rejected before evaluation.
 */
package quest.side.vr.mover.install

import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import java.io.File
import java.security.MessageDigest

class MagicIslandApkValidator(
    private val packageManager: PackageManager,
) {
    @Suppress("DEPRECATION")
    fun validate(apk: File): MagicIslandApkValidation {
        // Parses the file without installing it. A null result means the archive could not be read
        // as a package.
        @Suppress("DEPRECATION")
        val packageInfo = packageManager.getPackageArchiveInfo(
            apk.absolutePath,
            PackageManager.GET_SERVICES or PackageManager.GET_SIGNING_CERTIFICATES,
        ) ?: return MagicIslandApkValidation.Rejected(
            "The extracted file is not a valid Android package.",
        )

        val applicationInfo = packageInfo.applicationInfo
            ?: return MagicIslandApkValidation.Rejected(
                "The extracted APK has no application manifest.",
            )

        val signerSha256 = signingCertificateDigests(packageInfo)
        // A null services array becomes an empty list, which the evaluator then rejects for
        // lacking the casting service. Names are expanded so they compare against a full class
        // name.
        val services = packageInfo.services.orEmpty().map {
            MagicIslandServiceSnapshot(
                className = it.packageName.fullyQualifiedClassName(it.name),
                enabled = it.enabled,
                exported = it.exported,
            )
        }

        return MagicIslandApkValidationEvaluator.evaluate(
            snapshot = MagicIslandApkSnapshot(
                packageName = packageInfo.packageName,
                versionCode = packageInfo.longVersionCode,
                applicationEnabled = applicationInfo.enabled,
                debuggable = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
                minSdkVersion = applicationInfo.minSdkVersion,
                services = services,
                signerSha256 = signerSha256.toSet(),
            ),
            deviceSdkVersion = Build.VERSION.SDK_INT,
            trustedSignerSha256 = installedSystemSigningCertificateDigests() + PINNED_META_SIGNER_SHA256,
        )
    }

    /**
     * A failed lookup, a missing application block or a non-system install yields an empty set. In
     * those cases only the pinned digest can match.
     */
    private fun installedSystemSigningCertificateDigests(): Set<String> {
        return try {
            @Suppress("DEPRECATION")
            val packageInfo = packageManager.getPackageInfo(
                MagicIslandPrerequisiteContract.PACKAGE_NAME,
                PackageManager.GET_SIGNING_CERTIFICATES,
            )
            val applicationInfo = packageInfo.applicationInfo ?: return emptySet()
            val isSystemPackage =
                applicationInfo.flags and ApplicationInfo.FLAG_SYSTEM != 0 ||
                    applicationInfo.flags and ApplicationInfo.FLAG_UPDATED_SYSTEM_APP != 0
            if (!isSystemPackage) {
                emptySet()
            } else {
                signingCertificateDigests(packageInfo).toSet()
            }
        } catch (_: PackageManager.NameNotFoundException) {
            emptySet()
        } catch (_: RuntimeException) {
            emptySet()
        }
    }

    private fun signingCertificateDigests(packageInfo: PackageInfo): List<String> {
        val signingInfo = packageInfo.signingInfo ?: return emptyList()
        // With several signers, every current content signer is hashed. With one signer, every
        // certificate in its signing history is hashed. Duplicates are dropped in both cases.
        val signatures = if (signingInfo.hasMultipleSigners()) {
            signingInfo.apkContentsSigners
        } else {
            signingInfo.signingCertificateHistory
        }
        return signatures
            .map { it.sha256() }
            .distinct()
    }

    private fun Signature.sha256(): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(toByteArray())
        // Each byte is masked to 0..255 before formatting, so byte -1 gives ff and byte 10 gives
        // 0a. The 32 digest bytes give 64 lowercase characters.
        return digest.joinToString(separator = "") { value ->
            "%02x".format(value.toInt() and 0xff)
        }
    }

    private fun String.fullyQualifiedClassName(className: String): String {
        // The receiver is the package name. With package p.q, .CastingService becomes
        // p.q.CastingService, a.b.C stays as it is, and C becomes p.q.C.
        return when {
            className.startsWith('.') -> this + className
            className.contains('.') -> className
            else -> "$this.$className"
        }
    }

    private companion object {
        // SHA-256 digest of the trusted Meta signing certificate, always accepted
        // in addition to the signers of the installed system package.
        const val PINNED_META_SIGNER_SHA256 = "86c8c709964343f9d803ba4575980b96eec28f9b0ffe579dbbeb82a01c46b110"
    }
}
