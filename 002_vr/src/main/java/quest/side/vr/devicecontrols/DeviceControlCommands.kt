/*
 * Builds the ADB shell command strings for headset settings and device actions, and parses the
 * output they produce. Property commands print the value read back between property markers.
 * Action commands print the shell exit status between action markers. Each command also carries a
 * completion marker. After running a command, callers pass its output to propertyReadbackValue or
 * actionSucceeded. Both reject output unless it holds exactly one of each marker.
 */
package quest.side.vr.devicecontrols

object DeviceControlCommands {
    private const val PROPERTY_PREFIX = "__MELREDOR_PROPERTY_BEGIN__"
    private const val PROPERTY_SUFFIX = "__MELREDOR_PROPERTY_END__"
    private const val ACTION_PREFIX = "__MELREDOR_ACTION_BEGIN__"
    private const val ACTION_SUFFIX = "__MELREDOR_ACTION_END__"
    /**
     * Upper bound on the character count that pasteText accepts.
     */
    private const val MAX_PASTE_TEXT_LENGTH = 4096

    /**
     * Exactly twelve lowercase hex characters, so the nonce holds no quote that could end the
     * single-quoted printf arguments.
     */
    private val proofNoncePattern = Regex("^[a-f0-9]{12}$")
    /**
     * Needs at least two dot-separated segments, each starting with a letter: "a.b" matches, while
     * "app" and "a..b" do not.
     */
    private val packageNamePattern = Regex(
        "^[A-Za-z][A-Za-z0-9_]*(?:\\.[A-Za-z][A-Za-z0-9_]*)+$",
    )

    fun applyAndReadback(setting: DeviceSetting): AdbShellCommand {
        // An empty value becomes '' so the write still gets an explicit empty argument instead of
        // none.
        val write = propertyWriteShell(setting, setting.value.ifEmpty { "''" })
        val readback = propertyReadbackShell(setting.property)
        // The ";" join runs the readback even if the write fails, so the printed value shows what
        // the device actually holds.
        return AdbShellCommand(
            label = "apply ${setting.property.name}",
            shell = "$write; $readback",
            completionMarker = PROPERTY_SUFFIX,
        )
    }

    fun readback(property: QuestProperty): AdbShellCommand = AdbShellCommand(
        label = "read ${property.name}",
        shell = propertyReadbackShell(property),
        completionMarker = PROPERTY_SUFFIX,
    )

    fun legacyAction(action: LegacyDeviceAction): List<AdbShellCommand> = when (action) {
        LegacyDeviceAction.CLEAR_SHELL_CACHES -> listOf(
            framedAction("clear VR shell cache", "pm clear com.oculus.vrshell", "Success"),
            framedAction(
                "clear VR desktop shell cache",
                "if pm path com.oculus.vrshell.desktop >/dev/null 2>&1; then " +
                    "pm clear com.oculus.vrshell.desktop; else printf 'Success\\n'; fi",
                "Success",
            ),
        )
        LegacyDeviceAction.ENABLE_PROXIMITY_SENSOR -> listOf(
            framedAction(
                "enable proximity sensor",
                "am broadcast -a com.oculus.vrpowermanager.automation_disable",
                "Broadcast completed: result=0",
            ),
        )
        LegacyDeviceAction.DISABLE_PROXIMITY_SENSOR -> listOf(
            framedAction(
                "disable proximity sensor",
                "am broadcast -a com.oculus.vrpowermanager.prox_close",
                "Broadcast completed: result=0",
            ),
        )
        LegacyDeviceAction.ENABLE_MTP -> listOf(
            framedAction("enable MTP", detachedDelayedAction("svc usb setFunctions mtp")),
        )
        LegacyDeviceAction.DISABLE_MTP -> listOf(
            framedAction("disable MTP", detachedDelayedAction("svc usb setFunctions")),
        )
        LegacyDeviceAction.REBOOT -> listOf(
            framedAction("reboot headset", detachedDelayedAction("reboot")),
        )
    }

    /** Types the text on the headset through `input text` after a short delay. */
    fun pasteText(text: String): AdbShellCommand {
        // Checks run in order, so an empty string fails before the length or NUL checks.
        require(text.isNotEmpty()) { "Text must not be empty" }
        require(text.length <= MAX_PASTE_TEXT_LENGTH) { "Text is too long" }
        require(text.none { it == '\u0000' }) { "Text contains an unsupported character" }
        // shellQuote turns the text into one single-quoted argument to input text.
        return framedAction("paste text", "sleep 3; input text ${shellQuote(text)}")
    }

    fun grantSecureSettings(packageName: String): AdbShellCommand {
        // The name goes into the shell unquoted, so only pattern-matching names are accepted.
        if (!packageNamePattern.matches(packageName)) throw IllegalArgumentException("Invalid Android package name")
        return framedAction(
            "grant secure settings",
            "pm grant $packageName android.permission.WRITE_SECURE_SETTINGS",
        )
    }

    fun shellProof(nonce: String): AdbShellCommand {
        require(proofNoncePattern.matches(nonce)) { "Invalid proof nonce" }
        // Tying the completion marker to the nonce means output from another proof with a
        // different nonce never matches it.
        val marker = "SQ_END=$nonce"
        return AdbShellCommand(
            label = "authenticated shell proof",
            shell = "printf 'SQ_UID='; id -u; printf 'SQ_MODEL='; getprop ro.product.model; " +
                "printf 'SQ_NONCE=%s\\n' '$nonce'; printf 'SQ_END=%s\\n' '$nonce'",
            completionMarker = marker,
        )
    }

    fun propertyReadbackValue(output: String): String? {
        val value = framedValue(output, PROPERTY_PREFIX, PROPERTY_SUFFIX)
        // A framed value containing a line break is treated as unreadable and yields null.
        return value?.takeIf { '\n' !in it && '\r' !in it }
    }

    fun actionSucceeded(command: AdbShellCommand, output: String): Boolean {
        val status = framedValue(output, ACTION_PREFIX, ACTION_SUFFIX) ?: return false
        // A null requiredOutput counts as confirmed. Otherwise it may appear anywhere in the
        // output, not only before the markers.
        val outputConfirmsSuccess = command.requiredOutput?.let { it in output } ?: true
        // The status must be exactly "0"; for example "1" or " 0" fails.
        return status == "0" && outputConfirmsSuccess
    }

    private fun propertyWriteShell(setting: DeviceSetting, shellValue: String): String {
        val namespace = setting.property.settingsNamespace
        val key = setting.property.settingsKey
        // The settings command is used only when both namespace and key are set; otherwise the
        // system property is used.
        return if (namespace != null && key != null) {
            "settings put $namespace $key $shellValue"
        } else {
            "setprop ${setting.property.systemName} $shellValue"
        }
    }

    private fun propertyReadbackShell(property: QuestProperty): String {
        // Follows the same namespace-and-key rule as propertyWriteShell, so a read targets the
        // store the write used.
        val source = property.settingsNamespace
            ?.let { namespace -> property.settingsKey?.let { key -> "settings get $namespace $key" } }
            ?: "getprop ${property.systemName}"
        // The value is printed as a %s argument, so any % or backslash in it is not read as format
        // syntax.
        return "sq_value=\$($source); " +
            "printf '$PROPERTY_PREFIX%s$PROPERTY_SUFFIX\\n' \"\$sq_value\""
    }

    /**
     * Each ' becomes '"'"', so "it's" turns into 'it'"'"'s'.
     */
    private fun shellQuote(value: String): String =
        "'" + value.replace("'", "'\"'\"'") + "'"

    /** Detaches the command and delays its start by one second. */
    private fun detachedDelayedAction(action: String): String =
        "sh -c \"nohup sh -c 'sleep 1; $action' >/dev/null 2>&1 </dev/null &\""

    /** Appends the action's shell exit status between the action markers. */
    private fun framedAction(
        label: String,
        action: String,
        requiredOutput: String? = null,
    ): AdbShellCommand = AdbShellCommand(
        label = label,
        shell = "$action; sq_status=\$?; " +
            "printf '\\n$ACTION_PREFIX%s$ACTION_SUFFIX\\n' \"\$sq_status\"",
        completionMarker = ACTION_SUFFIX,
        requiredOutput = requiredOutput,
    )

    /** Returns null when either marker is missing or appears more than once. */
    private fun framedValue(output: String, prefix: String, suffix: String): String? {
        val start = output.indexOf(prefix)
        // A second prefix after the first makes the framing ambiguous, so null is returned.
        if (start < 0 || output.indexOf(prefix, start + prefix.length) >= 0) return null

        val valueStart = start + prefix.length
        // The suffix is searched only after the value start, so a suffix placed before the prefix
        // is not seen.
        val valueEnd = output.indexOf(suffix, valueStart)
        if (valueEnd < 0 || output.indexOf(suffix, valueEnd + suffix.length) >= 0) return null
        // For prefix P and suffix S, the output "xP0Sy" yields "0".
        return output.substring(valueStart, valueEnd)
    }
}
