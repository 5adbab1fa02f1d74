/*
 * Pairs two commands with their parsers: readState with parseState, and setPaused with
 * actionSucceeded. Each command prints its result between a begin and an end marker, and the end
 * marker is also the completion marker. framedValue pulls out the text between the markers for
 * both parsers.
 */
package quest.side.vr.mover

import quest.side.vr.devicecontrols.AdbShellCommand

/**
 * Builds ADB commands that read and change the Guardian pause state, and parses
 * their marker-framed output.
 */
object MoverGuardianCommands {
    private const val STATE_BEGIN = "__MELREDOR_MOVER_GUARDIAN_BEGIN__"
    private const val STATE_END = "__MELREDOR_MOVER_GUARDIAN_END__"
    private const val ACTION_BEGIN = "__MELREDOR_MOVER_GUARDIAN_ACTION_BEGIN__"
    private const val ACTION_END = "__MELREDOR_MOVER_GUARDIAN_ACTION_END__"

    fun readState(): AdbShellCommand = AdbShellCommand(
        label = "read Guardian pause state for Mover",
        shell = "printf '$STATE_BEGIN'; getprop debug.oculus.guardian_pause; " +
            "printf '$STATE_END\\n'",
        completionMarker = STATE_END,
    )

    /**
     * A blank property value parses as false; any unrecognised text gives null.
     */
    fun parseState(output: String): Boolean? =
        when (framedValue(output, STATE_BEGIN, STATE_END)?.trim()?.lowercase()) {
            "1", "true", "on", "yes" -> true
            "0", "false", "off", "no", "" -> false
            else -> null
        }

    /**
     * Sends the guardian_paused JSON setting through the VrGuardianService
     * broadcast and reports the broadcast's exit status between action markers.
     */
    fun setPaused(paused: Boolean): AdbShellCommand {
        val json = "{\"settings\":" +
            "{\"name\":\"guardian_paused\",\"action\":\"set\",\"val\":$paused}}"
        // $? is saved right after am broadcast, so the printed status is the broadcast's exit code
        // and not the printf's.
        val command = "am broadcast -a com.oculus.vrguardianservice.JsonCmdUserBroadcast --es cmd '$json'; " +
            "sq_status=\$?; " +
            "printf '\\n$ACTION_BEGIN%s$ACTION_END\\n' \"\$sq_status\""
        return AdbShellCommand(
            label = if (paused) "pause Guardian for Mover" else "resume Guardian after Mover",
            shell = command,
            completionMarker = ACTION_END,
        )
    }

    /**
     * Only an exact "0" between the markers counts as success; missing or repeated markers fail.
     */
    fun actionSucceeded(output: String): Boolean =
        framedValue(output, ACTION_BEGIN, ACTION_END) == "0"

    /**
     * Requires exactly one begin marker and exactly one end marker after it. For "B x E y E" the
     * second E makes the result null, as does a missing marker.
     */
    private fun framedValue(output: String, begin: String, end: String): String? {
        val start = output.indexOf(begin)
        if (start < 0 || output.indexOf(begin, start + begin.length) >= 0) return null
        val valueStart = start + begin.length
        val stop = output.indexOf(end, valueStart)
        if (stop < 0 || output.indexOf(end, stop + end.length) >= 0) return null
        return output.substring(valueStart, stop)
    }
}
