/*
 * Checks a command list and joins it with spaces. It then adds shell lines that save $? and print
 * it between two markers carrying a per-call token. parse later reads the captured text back into
 * stdout and an exit code. parse must receive the Framed returned by build, because the markers
 * exist only there. A fresh random token per build makes it unlikely that a command's own output
 * contains the markers.
 */
package quest.side.vr.devicecontrols

import java.util.UUID

/** Builds bounded ADB shell commands framed so that their exit status is printed with the output. */
object DeviceHostShellCommand {
    data class Framed(
        val transportCommand: AdbShellCommand,
        val exitMarker: String,
        val completionMarker: String,
    )

    private const val MAX_COMMAND_LENGTH = 64 * 1024
    private const val MAX_ARGUMENT_LENGTH = 32 * 1024
    private const val MAX_ARGUMENT_COUNT = 128
    private const val MAX_OUTPUT_CHARS = 1024 * 1024
    private val tokenPattern = Regex("^[a-f0-9]{32}$")

    fun build(command: List<String>): Framed = build(command, newToken())

    /**
     * Takes an explicit token, which must be exactly 32 lowercase hex characters, the same shape
     * newToken produces.
     */
    internal fun build(command: List<String>, token: String): Framed {
        require(command.isNotEmpty()) { "Command must contain at least one entry" }
        require(command.size <= MAX_ARGUMENT_COUNT) { "Command contains too many entries" }
        require(tokenPattern.matches(token)) { "Invalid shell framing token" }
        command.forEach { argument ->
            require(argument.isNotEmpty()) { "Command entries must not be empty" }
            require(argument.length <= MAX_ARGUMENT_LENGTH) { "Command entry is too long" }
            require('\u0000' !in argument) { "Command contains an unsupported null character" }
        }

        // Entries are joined without quoting, so the shell splits and interprets them. Count,
        // per-entry length and total length are each bounded before anything is sent.
        val joined = command.joinToString(" ")
        require(joined.length <= MAX_COMMAND_LENGTH) { "Command is too long" }

        val exitMarker = "__SQ_DEVICE_HOST_EXIT_${token}__"
        val completionMarker = "__SQ_DEVICE_HOST_DONE_${token}__"
        // Output then ends with a newline, the exit marker, the status digits and the completion
        // marker, e.g. "\n__SQ_DEVICE_HOST_EXIT_<token>__0__SQ_DEVICE_HOST_DONE_<token>__". printf
        // expands the \n inside the single-quoted format.
        val shellCommand =
            "$joined\n" +
                "sq_device_host_status=\$?\n" +
                "printf '\\n$exitMarker%s$completionMarker' \"\$sq_device_host_status\""

        return Framed(
            transportCommand =
                AdbShellCommand(
                    label = "Angular DeviceHost shell command",
                    shell = shellCommand,
                    completionMarker = completionMarker,
                    maxOutputChars = MAX_OUTPUT_CHARS,
                    // parse needs the framing printf's newline, which trimming drops when stdout is empty.
                    preserveOutputWhitespace = true,
                ),
            exitMarker = exitMarker,
            completionMarker = completionMarker,
        )
    }

    /**
     * Returns null unless the output holds exactly one complete framed response with an exit
     * status in 0..255.
     */
    fun parse(framed: Framed, output: String): DeviceHostShellResult? {
        val markerIndex = output.lastIndexOf(framed.exitMarker)
        if (markerIndex < 0) {
            return null
        }

        val statusStart = markerIndex + framed.exitMarker.length
        val completionIndex = output.indexOf(framed.completionMarker, statusStart)
        if (completionIndex < 0) {
            return null
        }

        val firstMarkerIndex = output.indexOf(framed.exitMarker)
        val secondCompletionIndex = output.indexOf(
            framed.completionMarker,
            completionIndex + framed.completionMarker.length,
        )
        if (firstMarkerIndex != markerIndex || secondCompletionIndex >= 0) {
            return null
        }

        // The text between the markers is trimmed and must be an integer in 0..255. For example,
        // "1" gives 1, while "300" or "" gives null.
        val exitCode = output.substring(statusStart, completionIndex).trim().toIntOrNull()
            ?.takeIf { it in 0..255 }
            ?: return null
        // Everything before the exit marker is stdout plus the frame's own leading newline. That
        // newline, as \r\n or \n, is removed; if neither is present, the frame is treated as
        // malformed and null is returned.
        val rawStdout = output.substring(0, markerIndex)
        val stdout =
            when {
                rawStdout.endsWith("\r\n") -> rawStdout.dropLast(2)
                rawStdout.endsWith("\n") -> rawStdout.dropLast(1)
                else -> return null
            }
        return DeviceHostShellResult(stdout = stdout, stderr = "", exitCode = exitCode)
    }

    /**
     * A UUID's 36-character string minus its four dashes leaves 32 lowercase hex characters,
     * matching tokenPattern.
     */
    private fun newToken(): String = UUID.randomUUID().toString().replace("-", "")
}
