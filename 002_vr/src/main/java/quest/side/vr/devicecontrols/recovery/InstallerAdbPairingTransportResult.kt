/*
 * Transport step result: Ready with a host and port, or Failed with a pairing reason.
 */
package quest.side.vr.devicecontrols.recovery

/**
 * Internal to the pairing code.
 */
internal sealed class InstallerAdbPairingTransportResult {
    data class Ready(val host: String, val port: Int) : InstallerAdbPairingTransportResult()
    data class Failed(val reason: InstallerAdbPairingFailure) : InstallerAdbPairingTransportResult()
}
