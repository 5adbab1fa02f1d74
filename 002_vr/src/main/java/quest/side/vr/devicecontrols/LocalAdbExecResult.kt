/*
 * Captured output streams and exit code of a local adb command, tagged with an operation id.
 */
package quest.side.vr.devicecontrols

data class LocalAdbExecResult(
    val operationId: String,
    val stdout: String,
    val stderr: String,
    val exitCode: Int,
)
