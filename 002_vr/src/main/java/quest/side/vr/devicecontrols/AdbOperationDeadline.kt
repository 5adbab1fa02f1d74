package quest.side.vr.devicecontrols

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.RejectedExecutionHandler
import java.util.concurrent.SynchronousQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger

/**
 * Runs ADB operations on a bounded worker pool with a deadline, and runs
 * close actions for abandoned work on a separate bounded executor.
 */
internal object AdbOperationDeadline {
    private const val MAX_WORKERS = 2
    private const val MAX_CLOSERS = 4
    private const val MAX_CLOSE_ACTIONS_PER_OPERATION = 2
    private const val IDLE_THREAD_LIFETIME_SECONDS = 30L

    /**
     * With no queue and two threads, a third concurrent operation is rejected at once and surfaces
     * as AdbOperationCapacityException.
     */
    private val workers = boundedExecutor(
        name = "MelreDorAdbWorker",
        maximumThreads = MAX_WORKERS,
        rejectedExecutionHandler = ThreadPoolExecutor.AbortPolicy()
    )
    private val closers = boundedExecutor(
        name = "MelreDorAdbCloser",
        maximumThreads = MAX_CLOSERS,
        // There is no queue: when every closer thread is busy, further close
        // actions are rejected instead of piling up.
        rejectedExecutionHandler = ThreadPoolExecutor.AbortPolicy()
    )

    /** Run [operation] without waiting for abandoned work to finish. */
    fun <T> run(
        timeoutMs: Long,
        closeOnTimeout: List<() -> Unit>,
        operation: () -> T
    ): T {
        require(timeoutMs > 0) { "ADB operation timeout must be positive" }
        require(closeOnTimeout.size <= MAX_CLOSE_ACTIONS_PER_OPERATION) {
            "ADB operations support at most $MAX_CLOSE_ACTIONS_PER_OPERATION close actions"
        }

        val future = try {
            workers.submit(Callable { operation() })
        } catch (_: RejectedExecutionException) {
            throw AdbOperationCapacityException()
        }

        return try {
            future.get(timeoutMs, TimeUnit.MILLISECONDS)
        } catch (_: TimeoutException) {
            // cancel(true) only interrupts the worker, and the operation may not react to it, so
            // the close actions are run to unblock it.
            future.cancel(true)
            closeAsync(closeOnTimeout)
            throw AdbOperationTimedOutException()
        } catch (e: InterruptedException) {
            future.cancel(true)
            closeAsync(closeOnTimeout)
            // Restore the interrupt flag cleared by get before rethrowing.
            Thread.currentThread().interrupt()
            throw e
        } catch (e: ExecutionException) {
            // Unwrap so callers see the operation's own exception instead of ExecutionException.
            val cause = e.cause
            when (cause) {
                is Exception -> throw cause
                is Error -> throw cause
                else -> throw e
            }
        }
    }

    /**
     * Submit each action independently. A hung action can occupy only one
     * closer thread.
     */
    fun closeAsync(vararg actions: () -> Unit) = closeAsync(actions.asList())

    /**
     * Return one idempotent action. Both paths may request a close, but only
     * the first submitted or synchronously executed call reaches [action].
     */
    fun closeOnce(action: () -> Unit): () -> Unit = OnceCloseAction(action)

    private fun closeAsync(actions: List<() -> Unit>) {
        require(actions.size <= MAX_CLOSE_ACTIONS_PER_OPERATION) {
            "ADB operations support at most $MAX_CLOSE_ACTIONS_PER_OPERATION close actions"
        }
        for (action in actions) {
            // A OnceCloseAction goes through its guard, so a close already run or accepted is not
            // repeated.
            if (action is OnceCloseAction) {
                action.submit()
            } else {
                submitClose(action)
            }
        }
    }

    private fun submitClose(action: () -> Unit): Boolean = try {
        closers.execute {
            // The failure is discarded; a failing close action cannot escape on the closer thread.
            runCatching { action() }
        }
        true
    } catch (_: RejectedExecutionException) {
        // Every closer thread is busy; the action is not run.
        false
    }

    /**
     * Core size 0 lets idle threads end after 30 seconds; the SynchronousQueue hands work only to
     * a free thread, so the thread limit is the only bound.
     */
    private fun boundedExecutor(
        name: String,
        maximumThreads: Int,
        rejectedExecutionHandler: RejectedExecutionHandler
    ): ThreadPoolExecutor = ThreadPoolExecutor(
        0,
        maximumThreads,
        IDLE_THREAD_LIFETIME_SECONDS,
        TimeUnit.SECONDS,
        SynchronousQueue(),
        daemonThreadFactory(name),
        rejectedExecutionHandler
    )

    private fun daemonThreadFactory(name: String): ThreadFactory {
        val sequence = AtomicInteger()
        return ThreadFactory { command ->
            Thread(command, "$name-${sequence.incrementAndGet()}").apply {
                // Daemon threads do not keep the process alive while an operation hangs.
                isDaemon = true
            }
        }
    }

    private class OnceCloseAction(private val action: () -> Unit) : () -> Unit {
        private val submitted = AtomicBoolean(false)

        override fun invoke() {
            // Shares one flag with submit, so only the first caller to claim it runs the action.
            if (submitted.compareAndSet(false, true)) action()
        }

        /** Hands the action to a closer; releases the guard again if no closer accepted it. */
        fun submit() {
            if (!submitted.compareAndSet(false, true)) return
            // Releasing the guard lets a later submit or direct call still run the action.
            if (!submitClose(action)) submitted.set(false)
        }
    }
}
