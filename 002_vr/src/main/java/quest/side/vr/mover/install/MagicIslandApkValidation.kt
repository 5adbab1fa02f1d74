/*
 * Outcome of an APK check: either the accepted version and matched signer digest, or a rejection
 * message.
 */
package quest.side.vr.mover.install

sealed class MagicIslandApkValidation {
    data class Valid(
        val versionCode: Long,
        val signerSha256: String,
    ) : MagicIslandApkValidation()

    data class Rejected(
        val reason: String,
    ) : MagicIslandApkValidation()
}
