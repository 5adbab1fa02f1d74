/*
 * Outcomes of a local ADB recovery attempt: Ready carries the endpoint and its kind, Failed
 * carries a reason, and four objects name conditions with no payload.
 */
package quest.side.vr.devicecontrols.recovery

sealed class LocalAdbRecoveryResult {
    data class Ready(val endpoint: AdbEndpoint, val endpointKind: AdbEndpointKind) : LocalAdbRecoveryResult()
    data class Failed(val reason: AdbRecoveryFailure) : LocalAdbRecoveryResult()
    object PermissionMissing : LocalAdbRecoveryResult()
    object AuthenticationRequired : LocalAdbRecoveryResult()
    object ApprovalRequired : LocalAdbRecoveryResult()
    object WifiUnavailable : LocalAdbRecoveryResult()
}
