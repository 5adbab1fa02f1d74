/*
 * Runs an enrollment commit in a fixed order: retention preparation first, then, only when it is
 * Ready, the proof commit followed by the prune, with each outcome mapped to one
 * InstallerAdbEnrollmentCommitResult.
 */
package quest.side.vr.devicecontrols.recovery

import quest.side.vr.devicecontrols.AdbAuthorizationRetentionPreparationResult

/** Prepares retention, then commits and prunes the stored proofs. */
internal object InstallerAdbEnrollmentCommit {
    fun run(
        prepareRetention: () -> AdbAuthorizationRetentionPreparationResult,
        commitProof: () -> Unit,
        pruneProofs: () -> Unit,
    ): InstallerAdbEnrollmentCommitResult {
        return when (val retention = prepareRetention()) {
            is AdbAuthorizationRetentionPreparationResult.Ready -> {
                val state = retention.state
                // Any Exception from commit or prune becomes ProofStorageFailed; if the prune
                // throws, the commit has already run and is not undone here.
                try {
                    commitProof()
                    pruneProofs()
                    InstallerAdbEnrollmentCommitResult.Ready(state)
                } catch (exception: Exception) {
                    InstallerAdbEnrollmentCommitResult.ProofStorageFailed(exception)
                }
            }

            is AdbAuthorizationRetentionPreparationResult.Failed ->
                InstallerAdbEnrollmentCommitResult.RetentionFailed
        }
    }
}
