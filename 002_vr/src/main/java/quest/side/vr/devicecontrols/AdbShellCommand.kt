package quest.side.vr.devicecontrols

/**
 * One bounded generic shell. [shell] is interpreted on the target.
 * A non-null [requiredOutput] is the exact output the command must produce.
 * The stream closes at the [completionMarker] written by the caller.
 *
 * [preserveOutputWhitespace] disables whitespace trimming when a caller
 * needs exact marker bytes.
 */
data class AdbShellCommand(
    val label: String,
    val shell: String,
    val completionMarker: String,
    val requiredOutput: String? = null,
    val maxOutputChars: Int = 4096,
    val preserveOutputWhitespace: Boolean = false
)
