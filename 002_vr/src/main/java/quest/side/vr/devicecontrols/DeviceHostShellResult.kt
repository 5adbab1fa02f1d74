package quest.side.vr.devicecontrols

/** Capture result whose exit status was transmitted by the framed ADB shell response. */
data class DeviceHostShellResult(
    val stdout: String,
    val stderr: String,
    val exitCode: Int,
)
