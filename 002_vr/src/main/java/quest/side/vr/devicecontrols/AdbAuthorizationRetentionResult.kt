/*
 * Reports whether a retention change was applied or why it failed.
 */
package quest.side.vr.devicecontrols

sealed class AdbAuthorizationRetentionResult {
    object Applied : AdbAuthorizationRetentionResult()
    data class Failed(val reason: AdbAuthorizationRetentionFailure) : AdbAuthorizationRetentionResult()
}
