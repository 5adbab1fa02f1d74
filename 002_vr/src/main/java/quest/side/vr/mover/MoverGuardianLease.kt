/*
 * Pauses Guardian through ADB shell commands for the span of a lease, and resumes it on release
 * only if this lease did the pausing. acquire gets the current pause state from prime or by
 * reading it over ADB, marks the lease active, and sends a pause command only when Guardian was
 * running. release clears any primed state and sends the resume command only when ownsPause is
 * set. prime must be called while no release is pending, before acquire.
 */
package quest.side.vr.mover

import quest.side.vr.devicecontrols.AdbShellCommand

class MoverGuardianLease(
    private val execute: suspend (AdbShellCommand) -> MoverAdbResult,
) {
    private var active: Boolean = false
    // True only when this lease paused Guardian itself and must resume it on release.
    private var ownsPause: Boolean = false
    /**
     * A one-shot pause state from prime; acquire uses it instead of reading the state over ADB.
     */
    private var primedPauseState: Boolean? = null

    val hasPendingRelease: Boolean
        get() = active || ownsPause

    fun prime(paused: Boolean) {
        check(!hasPendingRelease) { "Cannot prime an active Guardian lease" }
        primedPauseState = paused
    }

    suspend fun acquire(): GuardianLeaseResult {
        if (active) return GuardianLeaseResult.Success
        val primed = primedPauseState
        // This is cleared before any command runs, so a primed value serves a single acquire only,
        // even if that acquire then fails.
        primedPauseState = null
        val alreadyPaused = primed
            ?: when (val result = execute(MoverGuardianCommands.readState())) {
                is MoverAdbResult.Failed -> return GuardianLeaseResult.Failed(result.message)
                is MoverAdbResult.Success -> MoverGuardianCommands.parseState(result.output)
            }
            ?: return GuardianLeaseResult.Failed("Guardian state could not be verified.")

        // These flags are set before the pause command is sent. A failed pause still leaves
        // hasPendingRelease true, so release will try to resume.
        active = true
        if (alreadyPaused) {
            ownsPause = false
            return GuardianLeaseResult.Success
        }
        ownsPause = true

        return when (
            val result = execute(MoverGuardianCommands.setPaused(true))
        ) {
            is MoverAdbResult.Success -> {
                if (MoverGuardianCommands.actionSucceeded(result.output)) {
                    GuardianLeaseResult.Success
                } else {
                    GuardianLeaseResult.Failed("Guardian could not be paused for Mover.")
                }
            }
            is MoverAdbResult.Failed -> {
                GuardianLeaseResult.Failed(result.message)
            }
        }
    }

    suspend fun release(): GuardianLeaseResult {
        primedPauseState = null
        if (!hasPendingRelease) return GuardianLeaseResult.Success
        // Guardian was already paused before the lease, so it stays paused and only the lease
        // ends.
        if (!ownsPause) {
            active = false
            return GuardianLeaseResult.Success
        }

        return when (
            val result = execute(MoverGuardianCommands.setPaused(false))
        ) {
            is MoverAdbResult.Success -> {
                if (MoverGuardianCommands.actionSucceeded(result.output)) {
                    ownsPause = false
                    active = false
                    GuardianLeaseResult.Success
                } else {
                    // Both flags stay set on failure, so a later release sends the resume again.
                    GuardianLeaseResult.Failed("Mover stopped, but Guardian could not be resumed.")
                }
            }
            is MoverAdbResult.Failed -> {
                GuardianLeaseResult.Failed(result.message)
            }
        }
    }
}
