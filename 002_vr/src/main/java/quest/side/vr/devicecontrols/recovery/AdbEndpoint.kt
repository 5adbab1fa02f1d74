package quest.side.vr.devicecontrols.recovery

/** A host and port to connect to. */
data class AdbEndpoint(
    val host: String,
    val port: Int,
)
