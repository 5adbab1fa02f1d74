package quest.side.vr.devicecontrols

import io.github.muntashirakon.adb.AbsAdbConnectionManager
import io.github.muntashirakon.adb.AdbStream
import java.util.concurrent.atomic.AtomicReference

/** Scope exit always closes the exact owned stream. */
internal class AuthenticatedAdbSession(
    private val manager: AbsAdbConnectionManager,
    private val activeStream: AtomicReference<AdbStream?>,
) {
    fun <T> withStream(destination: String, block: (AdbStream) -> T): T {
        val stream = manager.openStream(destination)
        // The stream is published before the block runs, so it can be seen while the block is
        // active.
        activeStream.set(stream)
        return try {
            block(stream)
        } finally {
            // Clears the slot only if it still holds this stream, so a newer stream stored
            // meanwhile is kept.
            activeStream.compareAndSet(stream, null)
            try {
                stream.close()
            } catch (closeFailure: Throwable) {
                // Close failures are ignored so they never replace the block's result or error.
            }
        }
    }
}
