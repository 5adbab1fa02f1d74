/*
 * Maps fresh controller frames to dead-zoned movement input, returning neutral input for any other
 * frame, and separately checks whether the last fresh time is too old.
 */
package quest.side.vr.mover

object MoverControllerInputMapper {
    fun map(frame: MoverControllerFrame): MoverInput {
        if (!frame.isFresh()) return MoverInput()

        return MoverInput(
            strafe = MoverInputMath.applyDeadZone(frame.left.stickX),
            vertical = -MoverInputMath.applyDeadZone(frame.left.stickY),
            forward = MoverInputMath.applyDeadZone(frame.right.foreTrigger - frame.left.foreTrigger),
            lookX = -MoverInputMath.applyDeadZone(frame.right.stickX),
            lookY = -MoverInputMath.applyDeadZone(frame.right.stickY)
        )
    }

    fun isExpired(
        lastFreshAtElapsedRealtimeMillis: Long,
        nowElapsedRealtimeMillis: Long,
        maximumAgeMillis: Long
    ): Boolean {
        require(maximumAgeMillis > 0)
        // Expired if the last time is negative, now precedes it, or the age exceeds the maximum:
        // last 1000, now 1250, max 200 is expired; an age of exactly 200 is not.
        return lastFreshAtElapsedRealtimeMillis < 0L ||
            nowElapsedRealtimeMillis < lastFreshAtElapsedRealtimeMillis ||
            nowElapsedRealtimeMillis - lastFreshAtElapsedRealtimeMillis > maximumAgeMillis
    }
}
