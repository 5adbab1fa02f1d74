/*
 * Turns a plain-text controller status dump into a MoverControllerFrame for a LEFT and a RIGHT
 * controller. parse first bounds the input by size, NUL characters and line count, finds the
 * host-status header and reads an uptime just below it. It then requires exactly one header block
 * per hand with distinct ids. Each hand's activity comes from "[Controller #n]" status lines, or
 * from paired Device/Data streaming lines when no status line names that id. An inactive hand
 * gives a neutral INACTIVE frame; otherwise parseController reads each block, and any structural
 * failure gives a neutral MALFORMED frame.
 */
package quest.side.vr.mover

import kotlin.math.roundToLong

internal object MoverControllerSnapshotParser {
    private const val MAX_SNAPSHOT_CHARS = 4096
    private const val MAX_SNAPSHOT_LINES = 40

    fun parse(output: String, receivedAtElapsedRealtimeMillis: Long): MoverControllerFrame {
        if (output.length > MAX_SNAPSHOT_CHARS || receivedAtElapsedRealtimeMillis < 0L) {
            return malformed(receivedAtElapsedRealtimeMillis)
        }
        if ('\u0000' in output) {
            return malformed(receivedAtElapsedRealtimeMillis)
        }
        // Taking one line more than the limit finds oversized input without splitting all of it;
        // 41 lines gives a size of 41 and is rejected. A trailing newline counts as one extra
        // empty line.
        val lines = output.lineSequence().take(MAX_SNAPSHOT_LINES + 1).toList()
        if (lines.size > MAX_SNAPSHOT_LINES) {
            return malformed(receivedAtElapsedRealtimeMillis)
        }
        val headerIndex = lines.indexOfFirst { it.trim() == "Combined Controller Host Status" }
        if (headerIndex < 0) {
            return malformed(receivedAtElapsedRealtimeMillis)
        }

        // Only the three lines right after the header are searched. "Uptime: 12.3456s" becomes
        // 12345.6 ms, then rounds to 12346; "5s" becomes 5000.
        val sourceUptimeMillis = lines.drop(headerIndex + 1).take(3).firstNotNullOfOrNull { line ->
            uptimePattern.matchEntire(line)
                ?.groupValues
                ?.get(1)
                ?.toDoubleOrNull()
                ?.takeIf { it.isFinite() }
                ?.times(1000.0)
                ?.roundToLong()
        } ?: return malformed(receivedAtElapsedRealtimeMillis)

        val blocks = lines.mapIndexedNotNull { index, line ->
            headerPattern.find(line)?.let {
                ControllerBlock(
                    hand = it.groupValues[1],
                    id = normalizeControllerId(it.groupValues[2]),
                    start = index,
                )
            }
        }
        // headerPattern only captures LEFT or RIGHT, so passing this check leaves exactly two
        // blocks. Ids are compared after normalizing, so "00A" and "a" count as duplicates.
        if (blocks.count { it.hand == "LEFT" } != 1 || blocks.count { it.hand == "RIGHT" } != 1 ||
            blocks.map { it.id }.distinct().size != blocks.size
        ) {
            return malformed(receivedAtElapsedRealtimeMillis, sourceUptimeMillis)
        }

        // A line that starts like a status entry but fails the full pattern rejects the whole
        // snapshot. The return inside the inline map lambda leaves parse itself.
        val statuses = lines.filter { statusHeaderPattern.containsMatchIn(it) }.map { line ->
            val match = statusPattern.matchEntire(line)
                ?: return malformed(receivedAtElapsedRealtimeMillis, sourceUptimeMillis)
            ControllerStatus(
                id = normalizeControllerId(match.groupValues[2]),
                registered = match.groupValues[3] == "Registered",
                active = match.groupValues[4] == "Active",
            )
        }
        // Null means no status line names this block's id. Any "Not Registered" entry rejects the
        // snapshot, and several entries count as active if any one is active.
        val statusActiveByHand = blocks.associate { block ->
            val blockStatuses = statuses.filter { it.id == block.id }
            if (blockStatuses.any { !it.registered }) {
                return malformed(receivedAtElapsedRealtimeMillis, sourceUptimeMillis)
            }
            block.hand to blockStatuses.takeIf { it.isNotEmpty() }?.any { it.active }
        }

        // Controllers without a host status entry fall back to the device/streaming line pairs.
        val bridgeStatuses = if (statusActiveByHand.values.any { it == null }) {
            val glueLines = lines.filter { glueHeaderPattern.containsMatchIn(it) }
            // Device and streaming lines are paired in the order they appear, so an odd count
            // cannot pair up. A pair in the wrong order fails its pattern below.
            if (glueLines.size % 2 != 0) {
                return malformed(receivedAtElapsedRealtimeMillis, sourceUptimeMillis)
            }
            glueLines.chunked(2).map { pair ->
                val device = glueDevicePattern.matchEntire(pair[0])
                    ?: return malformed(receivedAtElapsedRealtimeMillis, sourceUptimeMillis)
                val streaming = glueStreamingPattern.matchEntire(pair[1])
                    ?: return malformed(receivedAtElapsedRealtimeMillis, sourceUptimeMillis)
                ControllerGlueStatus(
                    id = normalizeControllerId(device.groupValues[1]),
                    hand = device.groupValues[2].uppercase(),
                    active = streaming.groupValues[1] == "true",
                )
            }
        } else {
            emptyList()
        }
        // A hand without a status entry needs exactly one bridge entry with its id, and that
        // entry's handedness, uppercased, must equal the block's hand.
        val activeByHand = blocks.associate { block ->
            val statusActive = statusActiveByHand[block.hand]
            val active = statusActive ?: run {
                val bridge = bridgeStatuses.filter { it.id == block.id }.singleOrNull()
                    ?: return malformed(receivedAtElapsedRealtimeMillis, sourceUptimeMillis)
                if (bridge.hand != block.hand) {
                    return malformed(receivedAtElapsedRealtimeMillis, sourceUptimeMillis)
                }
                bridge.active
            }
            block.hand to active
        }
        // One inactive hand is enough to skip stick and button parsing entirely.
        if (activeByHand.values.any { !it }) {
            return MoverControllerFrame.neutral(
                MoverControllerFrameStatus.INACTIVE,
                receivedAtElapsedRealtimeMillis,
                sourceUptimeMillis,
            )
        }

        val starts = blocks.map { it.start }
        val parsedByHand = blocks.associate { block ->
            val next = starts.filter { it > block.start }.minOrNull() ?: lines.size
            block.hand to parseController(block.hand, lines.subList(block.start, next))
        }
        // A null state means parseController rejected that block's text.
        val left = parsedByHand["LEFT"]?.state
            ?: return malformed(receivedAtElapsedRealtimeMillis, sourceUptimeMillis)
        val right = parsedByHand["RIGHT"]?.state
            ?: return malformed(receivedAtElapsedRealtimeMillis, sourceUptimeMillis)
        return MoverControllerFrame(
            status = MoverControllerFrameStatus.FRESH,
            receivedAtElapsedRealtimeMillis = receivedAtElapsedRealtimeMillis,
            sourceUptimeMillis = sourceUptimeMillis,
            left = left,
            right = right,
        )
    }

    private fun parseController(expectedHand: String, lines: List<String>): ParsedController {
        val text = lines.joinToString("\n")
        // The block header uses "LEFT", but the Handedness line uses "Left", so the case is
        // converted before comparing.
        val expectedHandedness = expectedHand.lowercase().replaceFirstChar { it.uppercase() }
        // Every failed check returns a ParsedController with a null state, which parse turns into
        // MALFORMED.
        if (handednessPattern.find(text)?.groupValues?.get(1) != expectedHandedness) return ParsedController()
        val maxMatch = stickMaxPattern.find(text) ?: return ParsedController()
        val maxX = maxMatch.groupValues[1].toIntOrNull() ?: return ParsedController()
        val maxY = maxMatch.groupValues[2].toIntOrNull() ?: return ParsedController()
        val stickMatch = stickPattern.find(text) ?: return ParsedController()
        val stickX = stickMatch.groupValues[1].toIntOrNull() ?: return ParsedController()
        val stickY = stickMatch.groupValues[2].toIntOrNull() ?: return ParsedController()
        // Both maxima must be positive so the division in normalizeStick is defined, and each
        // coordinate must lie within 0 to its maximum.
        if (maxX !in 1..65535 || maxY !in 1..65535 || stickX !in 0..maxX || stickY !in 0..maxY) return ParsedController()

        val buttons = buttonsPattern.find(text) ?: return ParsedController()
        // The odd groups hold the labels tr, tp, b0, b1, h, b, g, and the even groups hold their
        // hex counters. Because of IGNORE_CASE, a label may appear in any case.
        val labels = (1..13 step 2).map { buttons.groupValues[it] }
        val counters = (2..14 step 2).map {
            // Counters are read as hex, so "1F" gives 31. A value too large for a Long gives null
            // and rejects the block.
            buttons.groupValues[it].toLongOrNull(16) ?: return ParsedController()
        }
        val triggers = triggersPattern.find(text) ?: return ParsedController()
        // Both triggers must lie in 0 to 1 inclusive; a value of "1.5" rejects the block.
        val foreTrigger = triggers.groupValues[1].toFloatOrNull()?.takeIf { it in 0f..1f } ?: return ParsedController()
        val gripTrigger = triggers.groupValues[2].toFloatOrNull()?.takeIf { it in 0f..1f } ?: return ParsedController()
        return ParsedController(
            MoverControllerState(
                stickX = if (stickX == 0 && stickY == 0) 0f else
                    normalizeStick(stickX, maxX),
                stickY = if (stickX == 0 && stickY == 0) 0f else
                    normalizeStick(stickY, maxY),
                foreTrigger = foreTrigger,
                gripTrigger = gripTrigger,
                buttons = MoverControllerButtonCounters(
                    trigger = counters[0],
                    thumbstick = counters[1],
                    button0 = counters[2],
                    button1 = counters[3],
                    home = counters[4],
                    back = counters[5],
                    grip = counters[6],
                ),
                pressed = MoverControllerButtonStates(
                    trigger = isUppercaseLabel(labels[0]),
                    thumbstick = isUppercaseLabel(labels[1]),
                    button0 = isUppercaseLabel(labels[2]),
                    button1 = isUppercaseLabel(labels[3]),
                    home = isUppercaseLabel(labels[4]),
                    back = isUppercaseLabel(labels[5]),
                    grip = isUppercaseLabel(labels[6]),
                ),
            ),
        )
    }

    /**
     * Pressed is shown by an uppercase label, so "TR" is pressed and "tr" is not. A label with no
     * letters never counts as pressed.
     */
    private fun isUppercaseLabel(label: String): Boolean =
        label.any { it.isLetter() } && label == label.uppercase()

    /**
     * Maps 0..max onto -1..1; with max 1000, a raw 750 gives 0.75 * 2 - 1 = 0.5.
     */
    private fun normalizeStick(raw: Int, max: Int): Float =
        ((raw.toFloat() / max) * 2f - 1f).coerceIn(-1f, 1f)

    /**
     * Lowercases the id and drops leading zeros so hex ids compare equal across line formats.
     * "000A1" becomes "a1", and "000" becomes "0".
     */
    private fun normalizeControllerId(id: String): String =
        id.lowercase().trimStart('0').ifEmpty { "0" }

    /**
     * parse can reach this with a negative receive time, so the time is clamped to zero. The
     * uptime stays null when it was never read.
     */
    private fun malformed(
        receivedAtElapsedRealtimeMillis: Long,
        sourceUptimeMillis: Long? = null,
    ): MoverControllerFrame =
        MoverControllerFrame.neutral(
            MoverControllerFrameStatus.MALFORMED,
            receivedAtElapsedRealtimeMillis.coerceAtLeast(0L),
            sourceUptimeMillis,
        )

    /**
     * Requires whole seconds with an optional fraction and a trailing "s", with only whitespace
     * around it.
     */
    private val uptimePattern = Regex("^\\s*Uptime:\\s+([0-9]+(?:\\.[0-9]+)?)s\\s*$")
    private val headerPattern = Regex("Controller SharedMemory \\(ossdk\\):\\s+(LEFT|RIGHT)\\s+Id:\\s+([0-9A-Fa-f]+)\\b")
    /**
     * Matches only the start of a status line, so that statusPattern can reject lines that look
     * like status entries but are malformed.
     */
    private val statusHeaderPattern = Regex("^\\s*\\[Controller #[0-9]+\\]")
    private val statusPattern = Regex("^\\s*\\[Controller #([0-9]+)\\]\\s+Device type:\\s+[^,]+,\\s+ID:\\s+0x([0-9A-Fa-f]+)\\s+\\((Registered|Not Registered),\\s+(Active|Inactive)\\):\\s*$")
    /**
     * Picks out both kinds of bridge line so they can be paired in document order.
     */
    private val glueHeaderPattern = Regex("^\\s*(?:Device:|Data streaming enabled:)")
    private val glueDevicePattern = Regex("^\\s*Device:\\s+([0-9A-Fa-f]+)\\s+handedness:\\s+(Left|Right)\\s*$")
    private val glueStreamingPattern = Regex("^\\s*Data streaming enabled:\\s+(true|false)\\s*$")
    private val handednessPattern = Regex("Handedness:\\s+(Left|Right)\\b")
    private val stickMaxPattern = Regex("Touch/Stick Max:\\s*\\((\\d+),\\s*(\\d+)\\)")
    private val stickPattern = Regex("Touch/Stick coords:\\s*\\((\\d+),\\s*(\\d+)\\)")
    private val buttonsPattern = Regex(
        "Buttons:\\s*(tr)\\(([0-9A-Fa-f]+)\\)\\s*(tp)\\(([0-9A-Fa-f]+)\\)\\s*(b0)\\(([0-9A-Fa-f]+)\\)\\s*(b1)\\(([0-9A-Fa-f]+)\\)\\s*(h)\\(([0-9A-Fa-f]+)\\)\\s*(b)\\(([0-9A-Fa-f]+)\\)\\s*(g)\\(([0-9A-Fa-f]+)\\)",
        RegexOption.IGNORE_CASE,
    )
    private val triggersPattern = Regex("Triggers:\\s*fore\\s+([0-9]+(?:\\.[0-9]+)?)\\s+grip:\\s*([0-9]+(?:\\.[0-9]+)?)")

    private data class ControllerBlock(val hand: String, val id: String, val start: Int)
    private data class ControllerStatus(val id: String, val registered: Boolean, val active: Boolean)
    private data class ControllerGlueStatus(val id: String, val hand: String, val active: Boolean)
    /**
     * A null state marks a block that failed to parse.
     */
    private data class ParsedController(val state: MoverControllerState? = null)
}
