/*
 * Lets only one installer operation run at a time. tryAcquire returns a Lease, or null while
 * another lease is held.
 */
package quest.side.vr.devicecontrols

import java.io.Closeable
import java.util.concurrent.atomic.AtomicBoolean

internal object InstallerOperationAdmission {
    private val occupied = AtomicBoolean(false)

    fun tryAcquire(): Lease? = if (occupied.compareAndSet(false, true)) Lease(occupied) else null

    internal class Lease(
        private val occupied: AtomicBoolean,
    ) : Closeable {
        private val released = AtomicBoolean(false)

        override fun close() {
            // Only the first close clears the shared flag, so a repeated close cannot release a
            // later holder's lease.
            if (released.compareAndSet(false, true)) occupied.set(false)
        }
    }
}
