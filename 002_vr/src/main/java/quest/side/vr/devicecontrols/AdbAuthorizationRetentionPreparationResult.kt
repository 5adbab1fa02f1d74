/*
 * Result of prepare: Ready carries the state reached, and Failed carries the reason preparation
 * stopped.
 */
package quest.side.vr.devicecontrols

internal sealed class AdbAuthorizationRetentionPreparationResult {
    data class Ready(
        val state: AdbAuthorizationRetentionPreparedState
    ) : AdbAuthorizationRetentionPreparationResult()

    data class Failed(
        val reason: AdbAuthorizationRetentionFailure
    ) : AdbAuthorizationRetentionPreparationResult()
}
