package quest.side.vr.mover

import quest.side.vr.devicecontrols.AdbShellCommand

/**
 * Reads a bounded controller snapshot from Quest tracking: the first lines of
 * the dump, controller section headers, and the handedness and data-streaming
 * lines of the ControllerTrackingGlue status. Other dumpsys output is dropped
 * on-device before the result reaches the phone process.
 */
object MoverControllerSnapshotCommand {
    /**
     * Printed after sed with ';', so it appears even when dumpsys fails or sed prints nothing.
     */
    private const val COMPLETION_MARKER = "__MELREDOR_MOVER_CONTROLLER_SNAPSHOT_END__"

    /**
     * Keeps lines 1–28 and controller headers. Inside the ControllerTrackingGlue Status block, up
     * to the next unindented line, it keeps only the Left/Right handedness Device lines and the
     * Data streaming true/false lines. Stderr is discarded.
     */
    fun create(): AdbShellCommand = AdbShellCommand(
        label = "read Quest controller snapshot",
        shell = "dumpsys tracking 2>/dev/null | " +
            "sed -n '1,28p;" +
            "/^[[:space:]]*\\[Controller #[0-9][0-9]*\\]/p;" +
            "/^ControllerTrackingGlue Status$/,/^[^[:space:]]/ {" +
            "/^[[:space:]]*Device:[[:space:]]*[0-9A-Fa-f][0-9A-Fa-f]*[[:space:]][[:space:]]*handedness:[[:space:]]*Left[[:space:]]*$/p;" +
            "/^[[:space:]]*Device:[[:space:]]*[0-9A-Fa-f][0-9A-Fa-f]*[[:space:]][[:space:]]*handedness:[[:space:]]*Right[[:space:]]*$/p;" +
            "/^[[:space:]]*Data streaming enabled:[[:space:]]*true[[:space:]]*$/p;" +
            "/^[[:space:]]*Data streaming enabled:[[:space:]]*false[[:space:]]*$/p;};'; " +
            "printf '\\n$COMPLETION_MARKER\\n'",
        completionMarker = COMPLETION_MARKER,
    )
}
