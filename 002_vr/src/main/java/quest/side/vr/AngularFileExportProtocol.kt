/*
 * Builds a single-thread executor whose daemon thread has the given name. At most
 * maxQueuedRequests tasks wait behind the running one, and AbortPolicy makes further submissions
 * throw RejectedExecutionException.
 */
package quest.side.vr

import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ThreadFactory
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit

internal fun newBoundedAngularBridgeWorker(
    name: String,
    maxQueuedRequests: Int = 32,
): ThreadPoolExecutor {
    require(maxQueuedRequests > 0)
    return ThreadPoolExecutor(
        1,
        1,
        0L,
        TimeUnit.MILLISECONDS,
        ArrayBlockingQueue(maxQueuedRequests),
        ThreadFactory { runnable ->
            Thread(runnable, name).apply { isDaemon = true }
        },
        ThreadPoolExecutor.AbortPolicy(),
    )
}
