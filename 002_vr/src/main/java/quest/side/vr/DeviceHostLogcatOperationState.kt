/*
 * Tracks cancellation and a one-chunk-at-a-time acknowledgement handshake for a logcat streaming
 * operation, shared across threads through atomics. A sender calls beginChunk for the next
 * sequence number, sends the chunk, then blocks in awaitAcknowledgement. The wait ends when
 * acknowledge with matching session, operation and sequence counts down the latch, or on timeout
 * or cancel.
 */
package quest.side.vr

import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import java.util.concurrent.atomic.AtomicReference

internal class DeviceHostLogcatOperationState(
  private val sessionId: String,
  private val operationId: String,
) {
  private val cancelled = AtomicBoolean(false)
  private val nextSequence = AtomicLong(0)
  private val pendingAck = AtomicReference<PendingAck?>(null)

  fun beginChunk(): Long? {
    if (cancelled.get()) return null
    val sequence = nextSequence.getAndIncrement()
    // A second beginChunk before the previous wait clears the pending entry throws here.
    check(pendingAck.compareAndSet(null, PendingAck(sequence))) {
      "A logcat chunk is already awaiting acknowledgement"
    }
    // A cancel landing before the compareAndSet saw no pending entry to release, so this re-check
    // drops the entry itself.
    if (cancelled.get()) {
      pendingAck.getAndSet(null)?.latch?.countDown()
      return null
    }
    return sequence
  }

  fun awaitAcknowledgement(timeoutMs: Long = DeviceHostLogcatPolicy.ACK_TIMEOUT_MS): Boolean {
    val pending = pendingAck.get() ?: return false
    val acknowledged = pending.latch.await(timeoutMs, TimeUnit.MILLISECONDS)
    // Clears only this entry, so a timed-out chunk still frees the slot for the next beginChunk.
    pendingAck.compareAndSet(pending, null)
    return acknowledged && !cancelled.get()
  }

  fun acknowledge(ownerSessionId: String, ownerOperationId: String, sequence: Long): Boolean {
    if (
      ownerSessionId != sessionId ||
        ownerOperationId != operationId ||
        cancelled.get()
    ) {
      return false
    }
    val pending = pendingAck.get() ?: return false
    // The flag makes a repeated acknowledgement of the same sequence return false.
    if (pending.sequence != sequence || !pending.acknowledged.compareAndSet(false, true)) return false
    pending.latch.countDown()
    return true
  }

  fun cancel(ownerSessionId: String, ownerOperationId: String): Boolean {
    if (ownerSessionId != sessionId || ownerOperationId != operationId) return false
    return cancel()
  }

  fun cancel(): Boolean {
    if (!cancelled.compareAndSet(false, true)) return false
    pendingAck.getAndSet(null)?.latch?.countDown()
    return true
  }

  fun isCancelled(): Boolean = cancelled.get()

  fun terminalSequence(): Long = nextSequence.get()

  private data class PendingAck(
    val sequence: Long,
    val latch: CountDownLatch = CountDownLatch(1),
    val acknowledged: AtomicBoolean = AtomicBoolean(false),
  )
}
