/*
 * Computes how many milliseconds must pass before a pose write may follow one started at a given
 * time, so that write starts stay at least 24 ms apart.
 */
package quest.side.vr.mover

internal object MoverPoseWriteCadence {
    private const val NANOS_PER_MILLISECOND = 1_000_000L
    private const val MINIMUM_WRITE_INTERVAL_NANOS = 24L * NANOS_PER_MILLISECOND

    fun remainingDelayMillis(writeStartedAtNanos: Long, nowNanos: Long): Long {
        val elapsedNanos = if (nowNanos > writeStartedAtNanos) {
            nowNanos - writeStartedAtNanos
        } else {
            0L
        }
        val remainingNanos = (MINIMUM_WRITE_INTERVAL_NANOS - elapsedNanos).coerceAtLeast(0L)
        if (remainingNanos == 0L) {
            return 0L
        }
        // Rounds up to whole milliseconds: 10.5 ms elapsed leaves 13.5 ms, which returns 14.
        return (remainingNanos + NANOS_PER_MILLISECOND - 1L) / NANOS_PER_MILLISECOND
    }
}
