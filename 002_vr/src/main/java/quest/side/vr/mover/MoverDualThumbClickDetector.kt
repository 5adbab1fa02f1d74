/*
 * Holds the previous thumbstick counter and pressed flag per side, plus the time of each side's
 * latest detected press. The first fresh frame after any reset only primes those baselines and
 * returns false. Each later press stamps its side. When both stamps lie within the window, both
 * are cleared and true is returned once. A non-fresh frame, or a source uptime that goes
 * backwards, clears everything.
 */
package quest.side.vr.mover

/**
 * Emits one stop request when both thumbsticks are clicked (a new press or an
 * advanced click counter) within [chordWindowMillis] of each other. Isolated
 * clicks are ignored.
 */
class MoverDualThumbClickDetector(
    private val chordWindowMillis: Long = 750L,
) {
    private var lastSourceUptimeMillis: Long? = null
    private var leftCounter: Long? = null
    private var rightCounter: Long? = null
    private var leftPressed: Boolean? = null
    private var rightPressed: Boolean? = null
    private var leftChangedAtMillis: Long? = null
    private var rightChangedAtMillis: Long? = null

    init {
        require(chordWindowMillis > 0L)
    }

    fun update(frame: MoverControllerFrame): Boolean {
        if (!frame.isFresh()) {
            reset()
            return false
        }
        val sourceUptimeMillis = requireNotNull(frame.sourceUptimeMillis)
        // A backwards source timestamp drops the old baselines, so counters are not compared
        // across that jump.
        if (lastSourceUptimeMillis?.let { sourceUptimeMillis < it } == true) reset()
        lastSourceUptimeMillis = sourceUptimeMillis

        val left = frame.left.buttons.thumbstick
        val right = frame.right.buttons.thumbstick
        val leftPressedNow = frame.left.pressed.thumbstick
        val rightPressedNow = frame.right.pressed.thumbstick
        val previousLeft = leftCounter
        val previousRight = rightCounter
        val previousLeftPressed = leftPressed
        val previousRightPressed = rightPressed
        leftCounter = left
        rightCounter = right
        leftPressed = leftPressedNow
        rightPressed = rightPressedNow
        // Baselines are stored before this check, so the next frame can already detect presses.
        if (
            previousLeft == null || previousRight == null ||
            previousLeftPressed == null || previousRightPressed == null
        ) return false

        val now = frame.receivedAtElapsedRealtimeMillis
        // A press is a released-to-held change, or a counter rise while the stick was released in
        // both frames, a click that fell between snapshots. A counter rise while held does not
        // count.
        val leftDown = leftPressedNow && !previousLeftPressed ||
            (!leftPressedNow && !previousLeftPressed && left > previousLeft)
        val rightDown = rightPressedNow && !previousRightPressed ||
            (!rightPressedNow && !previousRightPressed && right > previousRight)
        if (leftDown) leftChangedAtMillis = now
        if (rightDown) rightChangedAtMillis = now
        val leftTime = leftChangedAtMillis
        val rightTime = rightChangedAtMillis
        if (leftTime == null || rightTime == null) return false
        // Left stamped at 1000 and right at 1900 differ by 900, more than the 750 default. The
        // older left stamp is dropped, and right waits for a new left press.
        if (kotlin.math.abs(leftTime - rightTime) > chordWindowMillis) {
            if (leftTime < rightTime) leftChangedAtMillis = null else rightChangedAtMillis = null
            return false
        }
        // Clearing both stamps means one chord yields only one stop request.
        leftChangedAtMillis = null
        rightChangedAtMillis = null
        return true
    }

    fun reset() {
        lastSourceUptimeMillis = null
        leftCounter = null
        rightCounter = null
        leftPressed = null
        rightPressed = null
        leftChangedAtMillis = null
        rightChangedAtMillis = null
    }
}
