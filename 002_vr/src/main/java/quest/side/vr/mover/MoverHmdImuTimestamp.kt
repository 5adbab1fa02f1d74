package quest.side.vr.mover

object MoverHmdImuTimestamp {
    private const val NANOS_PER_MICROSECOND = 1_000L

    // Non-positive timestamps and ones that would overflow a Long in nanoseconds yield null.
    fun privateSensorMicrosecondsToNanosOrNull(timestampMicroseconds: Long): Long? =
        if (timestampMicroseconds in 1..(Long.MAX_VALUE / NANOS_PER_MICROSECOND)) {
            // The range check rules out overflow. For example, 1_500 µs becomes 1_500_000 ns.
            timestampMicroseconds * NANOS_PER_MICROSECOND
        } else {
            null
        }
}
