/*
 * Runs the blocking pair() on a new daemon thread and waits at most timeoutMs for it. Client close
 * and lease close each happen at most once, from whichever path reaches them first. On timeout the
 * caller returns at once, while the lease stays held until the worker ends.
 */
package quest.side.vr.devicecontrols.recovery

import java.util.concurrent.ExecutionException
import java.util.concurrent.FutureTask
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

import quest.side.vr.devicecontrols.AdbOperationTimedOutException
import quest.side.vr.devicecontrols.AdbPairingClient

internal object InstallerPairingRunner {
    private val threadSequence = AtomicInteger()

    fun run(
        client: AdbPairingClient,
        lease: InstallerPairingAdmission.Lease,
        timeoutMs: Long,
    ) {
        val clientClosed = AtomicBoolean(false)
        val cleanedUp = AtomicBoolean(false)
        val closeClient = {
            if (clientClosed.compareAndSet(false, true)) {
                // runCatching keeps a failing close from skipping lease.close in cleanUp.
                runCatching(client::close)
            }
            Unit
        }
        val cleanUp = {
            if (cleanedUp.compareAndSet(false, true)) {
                closeClient()
                lease.close()
            }
            Unit
        }
        val task: FutureTask<Unit>
        try {
            // Checked inside the try so a bad timeout still releases the lease before rethrowing.
            require(timeoutMs > 0) { "Pairing timeout must be positive" }
            task = FutureTask {
                try {
                    client.pair()
                } finally {
                    cleanUp()
                }
            }
            val thread =
                Thread(
                    {
                        try {
                            task.run()
                        } finally {
                            // Also covers a task cancelled before it ran, whose body then never
                            // runs.
                            cleanUp()
                        }
                    },
                    "MelreDorAdbPairing-${threadSequence.incrementAndGet()}",
                )
            thread.isDaemon = true
            thread.start()
        } catch (throwable: Throwable) {
            cleanUp()
            throw throwable
        }

        try {
            task.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // Only the client is closed here; cancel(true) interrupts the worker, whose finally
            // releases the lease.
            closeClient()
            task.cancel(true)
            throw AdbOperationTimedOutException()
        } catch (throwable: InterruptedException) {
            closeClient()
            task.cancel(true)
            Thread.currentThread().interrupt()
            throw throwable
        } catch (throwable: ExecutionException) {
            // Rethrows pair()'s own failure unwrapped; a null cause or any other Throwable keeps
            // the wrapper.
            when (val cause = throwable.cause) {
                is Exception -> throw cause
                is Error -> throw cause
                else -> throw throwable
            }
        }
    }
}
