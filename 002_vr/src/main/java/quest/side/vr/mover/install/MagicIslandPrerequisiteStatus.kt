/*
 * Results of the prerequisite check. Every variant except Missing and QueryFailed carries the
 * installed version code for reporting.
 */
package quest.side.vr.mover.install

sealed class MagicIslandPrerequisiteStatus {
    object Missing : MagicIslandPrerequisiteStatus()

    data class Ready(val versionCode: Long) : MagicIslandPrerequisiteStatus()

    data class Disabled(
        val target: MagicIslandDisabledTarget,
        val versionCode: Long,
    ) : MagicIslandPrerequisiteStatus()

    data class ObsoleteSystemStub(val versionCode: Long) : MagicIslandPrerequisiteStatus()

    data class CastingServiceMissing(val versionCode: Long) : MagicIslandPrerequisiteStatus()

    /**
     * The minimum defaults to the contract constant, so the evaluator only passes the installed
     * version.
     */
    data class TooOld(
        val installedVersionCode: Long,
        val minimumVersionCode: Long = MagicIslandPrerequisiteContract.MINIMUM_VERSION_CODE,
    ) : MagicIslandPrerequisiteStatus()

    data class QueryFailed(val reason: MagicIslandQueryFailure) :
        MagicIslandPrerequisiteStatus()
}
