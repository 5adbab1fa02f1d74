/*
 * Screens each ADB capture before it becomes a frame. Timing is checked first, then the output
 * goes to MoverControllerSnapshotParser, then repeated Quest packet timestamps are rejected. Only
 * an accepted fresh frame updates the two remembered values. reset() clears them so the next
 * capture is judged only on its own timing.
 */
package quest.side.vr.mover

/**
 * Accepts a parsed frame only when it came from a recent ADB capture and carries
 * a newer Quest packet timestamp. Otherwise a neutral frame is reported as
 * stale.
 */
class MoverControllerSnapshotTracker(
    private val maxCaptureAgeMillis: Long = 1_000L,
) {
    private var lastSourceUptimeMillis: Long? = null
    /**
     * -1 lets any non-negative first receive time pass the ordering check.
     */
    private var lastReceivedAtMillis = -1L

    init {
        require(maxCaptureAgeMillis > 0L)
    }

    fun accept(
        output: String,
        captureStartedAtElapsedRealtimeMillis: Long,
        receivedAtElapsedRealtimeMillis: Long,
    ): MoverControllerFrame {
        // With the 1000 ms default, a capture started at 5000 and received at 6200 is 1200 ms old
        // and is stale. Receive times must also strictly increase over the last accepted frame.
        if (
            captureStartedAtElapsedRealtimeMillis < 0L ||
            receivedAtElapsedRealtimeMillis < captureStartedAtElapsedRealtimeMillis ||
            receivedAtElapsedRealtimeMillis - captureStartedAtElapsedRealtimeMillis >
            maxCaptureAgeMillis ||
            receivedAtElapsedRealtimeMillis <= lastReceivedAtMillis
        ) {
            return MoverControllerFrame.neutral(
                MoverControllerFrameStatus.STALE,
                receivedAtElapsedRealtimeMillis.coerceAtLeast(0L),
            )
        }

        val parsed = MoverControllerSnapshotParser.parse(
            output,
            receivedAtElapsedRealtimeMillis,
        )
        // Non-fresh parser results pass through without touching the remembered state.
        if (!parsed.isFresh()) return parsed
        // The same packet seen twice is reported stale but keeps its source timestamp.
        if (parsed.sourceUptimeMillis == lastSourceUptimeMillis) {
            return MoverControllerFrame.neutral(
                MoverControllerFrameStatus.STALE,
                receivedAtElapsedRealtimeMillis,
                parsed.sourceUptimeMillis,
            )
        }
        lastSourceUptimeMillis = parsed.sourceUptimeMillis
        lastReceivedAtMillis = receivedAtElapsedRealtimeMillis
        return parsed
    }

    fun reset() {
        lastSourceUptimeMillis = null
        lastReceivedAtMillis = -1L
    }
}
