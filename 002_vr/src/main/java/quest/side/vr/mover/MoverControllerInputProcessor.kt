/*
 * Turns each controller frame or ADB failure into a movement decision plus an optional stop
 * reason. Non-fresh frames and transport failures both go through unavailable, so they share one
 * miss counter, and mixed failures count toward the same limit. A fresh frame zeroes that counter
 * and feeds both stop detectors. Only when neither detector fires is the frame mapped to movement.
 */
package quest.side.vr.mover

import java.util.Locale

/**
 * Converts raw controller snapshots into safe Mover movement and stop requests.
 * Missing, degraded, or stale samples immediately neutralize movement. After
 * [maxConsecutiveFailures] consecutive unavailable snapshots (stale frames or
 * local ADB failures) an orderly stop is requested.
 */
class MoverControllerInputProcessor(
    private val maxConsecutiveFailures: Int = 3,
    private val menuDetector: MoverLeftMenuPressDetector = MoverLeftMenuPressDetector(),
    private val thumbDetector: MoverDualThumbClickDetector = MoverDualThumbClickDetector(),
) {
    /**
     * Misses since the last fresh frame. It keeps rising past the limit until a fresh frame or
     * reset() clears it.
     */
    private var consecutiveFailures = 0

    init {
        require(maxConsecutiveFailures > 0)
    }

    fun accept(frame: MoverControllerFrame): MoverControllerInputDecision {
        if (!frame.isFresh()) {
            // Detectors still see non-fresh frames; the thumb detector clears its baselines on
            // them.
            menuDetector.update(frame)
            thumbDetector.update(frame)
            // The reason is the status name in lower case, so STALE reads as "stale".
            return unavailable(frame.status.name.lowercase(Locale.US))
        }
        consecutiveFailures = 0
        // Both detectors see every fresh frame so their state stays in sync.
        val menuPressed = menuDetector.update(frame)
        val thumbsClicked = thumbDetector.update(frame)
        // Menu is checked first, so if both detectors fire the summary names the menu.
        if (menuPressed) {
            return MoverControllerInputDecision(
                input = MoverInput(),
                summary = "Left Menu button pressed. Mover is stopping.",
                fresh = true,
                stopReason = "Left Menu button pressed. Mover stopped safely.",
            )
        }
        if (thumbsClicked) {
            return MoverControllerInputDecision(
                input = MoverInput(),
                summary = "Both thumbsticks clicked. Mover is stopping.",
                fresh = true,
                stopReason = "Both thumbsticks clicked. Mover stopped safely.",
            )
        }
        return MoverControllerInputDecision(
            input = MoverControllerInputMapper.map(frame),
            summary = String.format(
                Locale.US,
                "Headset input: left %.2f, %.2f  right %.2f, %.2f  triggers %.2f, %.2f",
                frame.left.stickX,
                frame.left.stickY,
                frame.right.stickX,
                frame.right.stickY,
                frame.left.foreTrigger,
                frame.right.foreTrigger,
            ),
            fresh = true,
        )
    }

    fun transportFailure(): MoverControllerInputDecision {
        menuDetector.reset()
        thumbDetector.reset()
        return unavailable("local ADB unavailable")
    }

    fun reset() {
        consecutiveFailures = 0
        menuDetector.reset()
        thumbDetector.reset()
    }

    private fun unavailable(reason: String): MoverControllerInputDecision {
        // With the default limit 3: first miss gives "(1/3); movement neutralized", the second
        // gives 2/3, and the third and every later miss carry a stop reason.
        val stopping = ++consecutiveFailures >= maxConsecutiveFailures
        val message = if (stopping) {
            "Controller input remained $reason for $consecutiveFailures snapshots. " +
                "Mover is stopping safely."
        } else {
            "Controller input $reason ($consecutiveFailures/$maxConsecutiveFailures); movement neutralized."
        }
        return MoverControllerInputDecision(
            input = MoverInput(),
            summary = message,
            fresh = false,
            stopReason = message.takeIf { stopping },
        )
    }
}
