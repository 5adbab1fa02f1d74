/*
 * Holds at most one captured set of Magic Island properties until it is restored; capture throws
 * while one is pending.
 */
package quest.side.vr.mover

import quest.side.vr.devicecontrols.AdbShellCommand

class MoverMagicIslandPropertyLease {
    private var snapshot: MagicIslandPropertySnapshot? = null

    fun capture(value: MagicIslandPropertySnapshot) {
        check(snapshot == null) { "Cannot replace pending Magic Island properties" }
        snapshot = value
    }

    val hasPendingRestore: Boolean
        get() = snapshot != null

    /**
     * Returns null when nothing is pending or the restore succeeded, otherwise an error message.
     * The snapshot is kept on failure, so restore can be retried.
     */
    suspend fun restore(execute: suspend (AdbShellCommand) -> MoverAdbResult): String? {
        val pending = snapshot ?: return null
        val result = execute(MagicIslandCommands.stop(pending))
        if (result is MoverAdbResult.Failed) return result.message
        if (result is MoverAdbResult.Success && !MagicIslandCommands.actionSucceeded(result.output)) {
            return "Mover stopped, but Magic Island settings could not be fully restored."
        }
        snapshot = null
        return null
    }
}
