package quest.side.vr.mover

/**
 * A requestedAtNanos of zero means no request, and a clock earlier than the request never expires.
 * Example: request at 1_000 with timeout 500 expires only once now exceeds 1_500.
 */
object MoverHeadLookActivationPolicy {
    /**
     * A successful recenter arms head-look; the flag records whether gravity
     * alignment is still pending.
     */
    fun afterSuccessfulRecenter(
        gravityAlignmentPending: Boolean,
    ): MoverHeadLookActivation =
        MoverHeadLookActivation(
            armed = true,
            backgroundGravityAlignmentPending = gravityAlignmentPending,
        )

    /**
     * True when head-look is not armed, gravity alignment is pending and more than
     * [timeoutNanos] have passed since the request.
     */
    fun alignmentTimeoutExpired(
        armed: Boolean,
        backgroundGravityAlignmentPending: Boolean,
        requestedAtNanos: Long,
        nowNanos: Long,
        timeoutNanos: Long,
    ): Boolean =
        !armed &&
            backgroundGravityAlignmentPending &&
            requestedAtNanos > 0L &&
            nowNanos >= requestedAtNanos &&
            nowNanos - requestedAtNanos > timeoutNanos
}
