/*
 * Outcome of an installer pairing request: Paired with endpoint and retention state, Failed with a
 * reason, or NotRequested.
 */
package quest.side.vr.devicecontrols.recovery

import quest.side.vr.devicecontrols.AdbAuthorizationRetentionPreparedState

sealed class InstallerAdbPairingResult {
    data class Paired(
        val serviceName: String,
        val host: String,
        val port: Int,
        val retentionState: AdbAuthorizationRetentionPreparedState,
    ) : InstallerAdbPairingResult()

    /**
     * serviceName is nullable, so a failure can be reported without one.
     */
    data class Failed(
        val serviceName: String?,
        val reason: InstallerAdbPairingFailure,
    ) : InstallerAdbPairingResult()

    object NotRequested : InstallerAdbPairingResult()
}
