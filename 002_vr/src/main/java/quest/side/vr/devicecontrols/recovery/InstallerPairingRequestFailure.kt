/*
 * Reasons carried by InstallerPairingRequest.Invalid when a request is rejected.
 */
package quest.side.vr.devicecontrols.recovery

internal enum class InstallerPairingRequestFailure {
    INVALID_REQUEST,
    RETENTION_POLICY_REQUIRED,
}
