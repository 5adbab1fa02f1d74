/*
 * Turns successive controller frames into single press events for the left back button by
 * comparing each frame with the previous one. A stale frame, or a source uptime that runs
 * backwards, clears the stored state, so the next frame only primes it and cannot report a press.
 */
package quest.side.vr.mover

class MoverLeftMenuPressDetector {
    private var counter: Long? = null
    private var pressed: Boolean? = null
    private var lastSourceUptimeMillis: Long? = null

    fun update(frame: MoverControllerFrame): Boolean {
        if (!frame.isFresh()) {
            reset()
            return false
        }

        val sourceUptime = requireNotNull(frame.sourceUptimeMillis)
        val previousSourceUptime = lastSourceUptimeMillis
        if (previousSourceUptime != null && sourceUptime < previousSourceUptime) reset()
        lastSourceUptimeMillis = sourceUptime

        val currentCounter = frame.left.buttons.back
        val currentPressed = frame.left.pressed.back
        val previousCounter = counter
        val previousPressed = pressed
        counter = currentCounter
        pressed = currentPressed

        // A press is a false-to-true edge, or a counter rise while both frames read unpressed, as
        // when counter 4 goes to 5.
        return previousCounter != null &&
            previousPressed != null &&
            (
                (currentPressed && !previousPressed) ||
                    (!currentPressed && !previousPressed && currentCounter > previousCounter)
                )
    }

    fun reset() {
        counter = null
        pressed = null
        lastSourceUptimeMillis = null
    }
}
