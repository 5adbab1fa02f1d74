package quest.side.vr.devicecontrols.recovery

/**
 * Private to this file, so only code here can build it.
 */
private sealed class InstallerAdbPairingTransportResult {
    data class Ready(val host: String, val port: Int) : InstallerAdbPairingTransportResult()
    data class Failed(val reason: InstallerAdbPairingFailure) : InstallerAdbPairingTransportResult()
}
