/*
 * Each method here returns one shell command string whose output is wrapped in marker text, so a
 * result can be cut out of mixed adb output. The output of snapshot goes through parseSnapshot
 * into a MagicIslandPropertySnapshot, and stop writes that snapshot's values back with setprop.
 * Both start and stop end by printing the shell exit status between the action markers, which
 * actionSucceeded reads. The index of each entry in properties ties these steps together: it names
 * the snapshot markers, orders the parsed values and picks the value that each setprop restores.
 */
package quest.side.vr.mover

import quest.side.vr.devicecontrols.AdbShellCommand

/**
 * Builds the adb shell commands that start and stop a local Magic Island casting
 * session, snapshot the touched system properties, and parse framed command output.
 */
internal object MagicIslandCommands {
  const val PACKAGE_NAME = "com.oculus.magicislandcastingservice"
  private const val SERVICE = "$PACKAGE_NAME/.CastingService"
  private const val ACTION_PREFIX = "__MELREDOR_MOVER_ACTION_BEGIN__"
  private const val ACTION_SUFFIX = "__MELREDOR_MOVER_ACTION_END__"
  /**
   * Each property gets its own marker pair built from this prefix, its index and BEGIN or END, for
   * example __MELREDOR_MOVER_PROPERTY_3_BEGIN__.
   */
  private const val SNAPSHOT_PREFIX = "__MELREDOR_MOVER_PROPERTY_"
  private const val SNAPSHOT_SUFFIX = "__"
  private const val GUARDIAN_BEGIN = "__MELREDOR_MOVER_GUARDIAN_BEGIN__"
  private const val GUARDIAN_END = "__MELREDOR_MOVER_GUARDIAN_END__"
  /**
   * This accepts only lowercase canonical 8-4-4-4-12 hex UUIDs, so the value cannot contain a
   * quote when it is placed inside single quotes in start.
   */
  private val uuidPattern = Regex(
    "^[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}$"
  )
  /**
   * The order of this list must not change between snapshot and stop, because values are matched
   * to properties by position.
   */
  private val properties = listOf(
    "debug.oculus.command_line_media_capture",
    "debug.oculus.magic.enabled",
    "debug.oculus.magic.usb",
    "debug.oculus.magic.host",
    "debug.oculus.magic.port",
    "debug.oculus.magic.serialNumber",
    "debug.oculus.magic.LaunchSurface",
    "debug.oculus.magic.LaunchSurfaceSessionUuid",
    "debug.oculus.magic.video_capture_eye_selection",
    "debug.oculus.magic.selectedEye",
    "debug.oculus.magic.captureFormat",
  )

  fun snapshot(): AdbShellCommand {
    // getprop ends its value with a newline; parseSnapshot trims it.
    val propertyReads = properties.mapIndexed { index, property ->
      "printf '$SNAPSHOT_PREFIX${index}_BEGIN$SNAPSHOT_SUFFIX'; getprop $property; " +
        "printf '$SNAPSHOT_PREFIX${index}_END$SNAPSHOT_SUFFIX\\n'"
    }.joinToString("; ")
    return AdbShellCommand(
      "snapshot Magic Island properties",
      "$propertyReads; printf '$GUARDIAN_BEGIN'; getprop debug.oculus.guardian_pause; " +
        "printf '$GUARDIAN_END\\n'; printf '$ACTION_SUFFIX\\n'",
      ACTION_SUFFIX,
    )
  }

  /**
   * This returns null when any marker is missing or repeated, or when the guardian value is not
   * recognised; a failing require throws IllegalArgumentException, which is caught below.
   */
  fun parseSnapshot(output: String): MagicIslandPropertySnapshot? = try {
    val values = properties.indices.map { index ->
      val start = "$SNAPSHOT_PREFIX${index}_BEGIN$SNAPSHOT_SUFFIX"
      val end = "$SNAPSHOT_PREFIX${index}_END$SNAPSHOT_SUFFIX"
      val first = output.indexOf(start)
      // The start marker must appear exactly once, so output that echoes a marker twice is
      // rejected.
      require(first >= 0 && output.indexOf(start, first + start.length) < 0)
      val valueStart = first + start.length
      val valueEnd = output.indexOf(end, valueStart)
      require(valueEnd >= 0 && output.indexOf(end, valueEnd + end.length) < 0)
      // For example "5555\n" becomes "5555", and an unset property gives "".
      output.substring(valueStart, valueEnd).trimEnd('\r', '\n')
    }
    val rawGuardian = framedValue(output, GUARDIAN_BEGIN, GUARDIAN_END) ?: return null
    // The value is trimmed and lowercased first, so " TRUE\n" maps to true and empty output maps
    // to false.
    val guardianPaused = when (rawGuardian.trim().lowercase()) {
      "", "0", "false", "off", "no" -> false
      "1", "true", "on", "yes" -> true
      else -> return null
    }
    MagicIslandPropertySnapshot(values, guardianPaused)
  } catch (_: IllegalArgumentException) {
    null
  }

  fun start(port: Int, sessionUuid: String): AdbShellCommand {
    require(port in 1..65535) { "Invalid Magic Island port" }
    require(sessionUuid.matches(uuidPattern)) { "Invalid Magic Island session UUID" }
    val extras = "--es launch_surface 'Casting' " +
      "--es capture_type 'eye_buffer' " +
      "--es launch_surface_session_uuid '$sessionUuid' " +
      "--es session_uuid '$sessionUuid' " +
      "--es eye 'both' " +
      "--es eye_selection 'both' " +
      "--es selectedEye 'both' " +
      "--es video_capture_eye_selection 'both' " +
      "--es INTENT_EXTRA_KEY_EYE 'BOTH' " +
      "--es INTENT_KEY_EYE_SELECTION 'BOTH'"
    // The result is parenthesised so that its || fallback stays inside the group once the steps
    // are joined with &&.
    fun startService(action: String, payloadOptions: String = ""): String =
      // Tries a foreground-service start first and falls back to a plain startservice.
      "(am start-foreground-service -n $SERVICE " +
        "-a com.oculus.magicislandcastingservice.$action $payloadOptions $extras " +
        "|| am startservice -n $SERVICE " +
        "-a com.oculus.magicislandcastingservice.$action $payloadOptions $extras)"
    // The metacam service starts and the broadcasts are best-effort; failures are ignored.
    val commands = listOf(
      "pm path $PACKAGE_NAME >/dev/null 2>&1",
      "setprop debug.oculus.command_line_media_capture true",
      "setprop debug.oculus.magic.enabled 1",
      "setprop debug.oculus.magic.usb 1",
      "setprop debug.oculus.magic.host 127.0.0.1",
      "setprop debug.oculus.magic.port $port",
      "setprop debug.oculus.magic.serialNumber \"\$(getprop ro.serialno)\"",
      "setprop debug.oculus.magic.LaunchSurface Casting",
      "setprop debug.oculus.magic.LaunchSurfaceSessionUuid '$sessionUuid'",
      "setprop debug.oculus.magic.video_capture_eye_selection both",
      "setprop debug.oculus.magic.selectedEye both",
      "setprop debug.oculus.magic.captureFormat eye_buffer",
      "(am start-foreground-service -n $SERVICE -a com.oculus.magicislandcastingservice.STOP_CASTING || true)",
      "(am force-stop $PACKAGE_NAME || true)",
      "sleep 0.2",
      startService("START_SERVICE", "--ez use_openxr true"),
      "sleep 0.35",
      startService("CONNECT"),
      "sleep 0.15",
      startService("START_CASTING", "--es id '$sessionUuid'"),
      "sleep 0.15",
      "(am startservice -a CONNECT_MAGIC_CASTING " +
        "--es launch_surface_session_uuid '$sessionUuid' " +
        "--es session_uuid '$sessionUuid' " +
        "com.oculus.metacam/com.oculus.metacam.casting.CastingService || true)",
      "sleep 0.15",
      "(taskset 0000000F am startservice -n com.oculus.metacam/.capture.CaptureService -a BROADCAST_CAPTURE_STATE || true)",
      "sleep 0.15",
      "(am broadcast -a com.oculus.magicisland.sdk.intent.CONNECT $extras || true)",
      "sleep 0.15",
      "(am broadcast -a com.oculus.magicislandcastingservice.CONNECT $extras || true)",
    )
    // With &&, the first failing step ends the chain; for example, pm path fails when the package
    // is missing. Steps ending in "|| true" never stop the chain.
    return framed("start local Magic Island Mover session", commands.joinToString(" && "))
  }

  /**
   * A null snapshot, or a missing index, restores the property to an empty quoted string.
   */
  fun stop(snapshot: MagicIslandPropertySnapshot?): AdbShellCommand {
    val commands = properties.mapIndexed { index, property ->
      val value = snapshot?.values?.getOrNull(index).orEmpty()
      "setprop $property ${shellQuote(value)}"
    }
    // The service is stopped before the properties are restored. If one setprop fails, the
    // properties after it keep their session values and the framed status is non-zero.
    val action = listOf(
      "(am start-foreground-service -n $SERVICE -a com.oculus.magicislandcastingservice.STOP_CASTING || true)",
      "(am force-stop $PACKAGE_NAME || true)",
      *commands.toTypedArray(),
      "true",
    ).joinToString(" && ")
    return framed("stop local Magic Island Mover session", action)
  }

  /**
   * Missing or repeated markers give null here, which counts as failure.
   */
  fun actionSucceeded(output: String): Boolean = framedValue(
    output,
    ACTION_PREFIX,
    ACTION_SUFFIX,
  ) == "0"

  /**
   * The ";" makes the status printf run even when the action fails. The leading \n puts the marker
   * on its own line even when the action output has no trailing newline.
   */
  private fun framed(label: String, action: String): AdbShellCommand = AdbShellCommand(
    label,
    "$action; sq_status=\$?; printf '\\n$ACTION_PREFIX%s$ACTION_SUFFIX\\n' \"\$sq_status\"",
    ACTION_SUFFIX,
  )

  /**
   * This returns the text between prefix and suffix only when each occurs exactly once.
   */
  private fun framedValue(output: String, prefix: String, suffix: String): String? {
    val first = output.indexOf(prefix)
    if (first < 0 || output.indexOf(prefix, first + prefix.length) >= 0) return null
    val start = first + prefix.length
    val end = output.indexOf(suffix, start)
    if (end < 0 || output.indexOf(suffix, end + suffix.length) >= 0) return null
    return output.substring(start, end)
  }

  /**
   * For example, it's becomes 'it'\''s', which closes the quote, adds an escaped quote and reopens
   * the quote.
   */
  private fun shellQuote(value: String): String = "'" + value.replace("'", "'\\''") + "'"
}
