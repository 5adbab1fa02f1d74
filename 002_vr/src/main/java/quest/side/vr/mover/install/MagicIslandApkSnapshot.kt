/*
 * Holds one APK's manifest facts and hex signer digests, which the evaluator checks.
 */
package quest.side.vr.mover.install

data class MagicIslandApkSnapshot(
    val packageName: String,
    val versionCode: Long,
    val applicationEnabled: Boolean,
    val debuggable: Boolean,
    val minSdkVersion: Int,
    val services: List<MagicIslandServiceSnapshot>,
    val signerSha256: Set<String>,
)
