/*
 * Builds tracking-dump text for a left and a right controller, passes it through
 * MoverControllerSnapshotTracker and then MoverControllerInputProcessor, and checks the decisions
 * that come out. The tracker and the processor live for the whole test instance, so each snapshot
 * call depends on the ones before it. A clock advances 200 ms per call, and a repeated uptime or
 * an inactive controller makes a sample stale.
 */
package quest.side.vr.mover

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Snapshot text, as `dumpsys tracking` prints it, through the tracker and the input processor. */
class MoverControllerInputTest {
    private val tracker = MoverControllerSnapshotTracker(1_500L)
    /**
     * The 3 matches the three stale snapshots in a row after which the last test expects a stop.
     */
    private val processor = MoverControllerInputProcessor(3)
    private var now = 1_000L

    /**
     * One controller block; the handedness line turns LEFT into Left.
     */
    private fun controller(hand: String, id: String, stick: String, buttons: String, fore: String) = """
        Controller SharedMemory (ossdk): $hand Id: $id
          Handedness: ${hand.lowercase().replaceFirstChar(Char::uppercase)}
          Touch/Stick Max: (1024, 1024)
          Touch/Stick coords: ($stick)
          Buttons: $buttons
          Triggers: fore $fore grip: 0.00
    """.trimIndent()

    /**
     * By default the buttons are idle, the left stick is centred and the right controller is
     * active.
     */
    private fun snapshot(uptime: String, leftStick: String = "512, 512", leftButtons: String = IDLE,
        rightButtons: String = IDLE, rightActive: String = "Active"): MoverControllerInputDecision {
        val text = listOf(
            "Combined Controller Host Status",
            "  Uptime: ${uptime}s",
            "[Controller #0] Device type: Touch, ID: 0x1a (Registered, Active):",
            "[Controller #1] Device type: Touch, ID: 0x2b (Registered, $rightActive):",
            controller("LEFT", "1a", leftStick, leftButtons, "0.00"),
            controller("RIGHT", "2b", "512, 512", rightButtons, "0.75"),
        ).joinToString("\n")
        // Consecutive calls are 200 ms apart, which matches the 0.20 s steps that the tests give
        // the uptime.
        now += 200
        return processor.accept(tracker.accept(text, now - 50, now))
    }

    @Test
    fun freshSticksAndTriggersBecomeMovementThatMovesThePose() {
        // The left stick goes to the corner of its 1024 range, and the right block's trigger sits
        // at 0.75.
        val decision = snapshot("10.00", leftStick = "1024, 0")
        assertTrue(decision.fresh)
        // Rounding to three decimals lets values such as 0.716 be compared exactly.
        with(decision.input) { assertEquals(listOf(1f, 0.716f, 1f, 0f, 0f), listOf(strafe, forward, vertical, lookX, lookY).map { Math.round(it * 1000) / 1000f + 0f }) }
        val pose = MoverPoseIntegrator().step(decision.input, MoverOptions(2f, false, false), 24L)!!
        // Positive strafe raises x, vertical raises y, and forward lowers z.
        assertTrue(pose.x > 0f && pose.y > 0f && pose.z < 0f)
    }

    @Test
    fun theLeftMenuButtonAndADualThumbstickClickEachAskForAStop() {
        snapshot("10.00")
        // The uppercase B(1) marks the pressed button, which the test name calls the left menu
        // button.
        assertNotNull(snapshot("10.20", leftButtons = IDLE.replace("b(0)", "B(1)")).stopReason)
        snapshot("10.40")
        // A single left thumbstick click is not a stop; the next call clicks both sticks.
        assertNull(snapshot("10.60", leftButtons = IDLE.replace("tp(0)", "TP(1)")).stopReason)
        assertNotNull(snapshot("10.80", leftButtons = IDLE.replace("tp(0)", "TP(1)"),
            rightButtons = IDLE.replace("tp(0)", "TP(1)")).stopReason)
    }

    @Test
    fun threeStaleOrInactiveSnapshotsInARowAskForAStop() {
        assertTrue(snapshot("10.00").fresh)
        // The uptime repeats, so this sample is stale, yet one stale sample brings no stop.
        assertNull(snapshot("10.00").stopReason)
        assertNull(snapshot("10.20", rightActive = "Inactive").stopReason)
        // The third stale sample in a row, after the inactive right controller, brings the stop
        // message.
        assertEquals(
            "Controller input remained stale for 3 snapshots. Mover is stopping safely.",
            snapshot("10.00").stopReason,
        )
    }

    private companion object {
        /**
         * Every button is idle; tests replace one token to press a single button.
         */
        const val IDLE = "tr(0) tp(0) b0(0) b1(0) h(0) b(0) g(0)"
    }
}
