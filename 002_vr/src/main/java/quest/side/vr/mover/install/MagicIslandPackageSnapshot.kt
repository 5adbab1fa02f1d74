/*
 * Immutable view of the installed package's version, enablement, system flags and services, which
 * the evaluator checks.
 */
package quest.side.vr.mover.install

data class MagicIslandPackageSnapshot(
    val packageName: String,
    val versionCode: Long,
    val applicationEnabled: Boolean,
    val isSystemApplication: Boolean,
    val isUpdatedSystemApplication: Boolean,
    val services: List<MagicIslandServiceSnapshot>,
)
