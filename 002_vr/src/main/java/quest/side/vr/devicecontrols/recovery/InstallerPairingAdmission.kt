package quest.side.vr.devicecontrols.recovery

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

/** Admits at most one installer pairing attempt at a time. */
internal class InstallerPairingAdmission {
    private val occupied = AtomicBoolean(false)

    /** Returns null instead of waiting when another attempt holds the lease. */
    fun tryAcquire(): Lease? = if (occupied.compareAndSet(false, true)) Lease(occupied) else null

    /**
     * Only the first close clears occupied, so closing twice cannot free a lease another attempt
     * now holds.
     */
    internal class Lease(private val occupied: AtomicBoolean) : Closeable {
        private val released = AtomicBoolean(false)

        override fun close() {
            if (released.compareAndSet(false, true)) occupied.set(false)
        }
    }
}
