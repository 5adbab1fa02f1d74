package quest.side.vr.devicecontrols

import java.util.concurrent.TimeUnit

/**
 * One absolute timeout budget for a complete DeviceHost operation.
 *
 * Rounding uses ceiling division so a chunk never receives less than one
 * millisecond while any meaningful budget remains.
 */
internal class DeviceHostOperationDeadline private constructor(
    private val deadlineNanos: Long,
    private val nowNanos: () -> Long,
) {
    fun remainingMs(): Long? {
        val remainingNanos = deadlineNanos - nowNanos()
        // Null means the budget is spent, so callers never see zero or a negative value.
        if (remainingNanos <= 0) {
            return null
        }

        // Ceiling division: 1 ns left gives 1 ms, 1,000,000 ns gives 1 ms, and 1,000,001 ns gives
        // 2 ms.
        return 1 + ((remainingNanos - 1) / NANOS_PER_MILLISECOND)
    }

    companion object {
        fun start(
            timeoutMs: Long,
            nowNanos: () -> Long = System::nanoTime,
        ): DeviceHostOperationDeadline {
            require(timeoutMs > 0) { "DeviceHost operation timeout must be positive" }
            return DeviceHostOperationDeadline(
                deadlineNanos = nowNanos() + TimeUnit.MILLISECONDS.toNanos(timeoutMs),
                nowNanos = nowNanos,
            )
        }

        private val NANOS_PER_MILLISECOND = TimeUnit.MILLISECONDS.toNanos(1)
    }
}
