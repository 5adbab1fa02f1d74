/*
 * Enrollment commit outcomes: Ready carries the prepared retention state, RetentionFailed marks a
 * failed preparation, and ProofStorageFailed keeps the thrown exception.
 */
package quest.side.vr.devicecontrols.recovery

import quest.side.vr.devicecontrols.AdbAuthorizationRetentionPreparedState

internal sealed class InstallerAdbEnrollmentCommitResult {
    data class Ready(
        val retentionState: AdbAuthorizationRetentionPreparedState,
    ) : InstallerAdbEnrollmentCommitResult()

    object RetentionFailed : InstallerAdbEnrollmentCommitResult()

    data class ProofStorageFailed(
        val error: Exception,
    ) : InstallerAdbEnrollmentCommitResult()
}
