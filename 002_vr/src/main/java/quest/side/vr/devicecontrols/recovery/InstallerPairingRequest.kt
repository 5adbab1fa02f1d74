/*
 * Models a pairing request as not requested, invalid with a failure reason and optional service
 * name, or valid with every field needed to pair.
 */
package quest.side.vr.devicecontrols.recovery

import quest.side.vr.devicecontrols.AdbAuthorizationRetentionMode

internal sealed class InstallerPairingRequest {
    object NotRequested : InstallerPairingRequest()

    data class Invalid(
        val reason: InstallerPairingRequestFailure,
        val serviceName: String? = null,
    ) : InstallerPairingRequest()

    data class Valid(
        val serviceName: String,
        val secret: String,
        val recoveryProofSecret: String,
        val retentionMode: AdbAuthorizationRetentionMode,
    ) : InstallerPairingRequest()
}
