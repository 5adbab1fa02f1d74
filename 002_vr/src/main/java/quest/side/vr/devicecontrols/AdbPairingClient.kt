/*
 * A closeable pairing step whose pair() call may throw IOException.
 */
package quest.side.vr.devicecontrols

import java.io.Closeable
import java.io.IOException

interface AdbPairingClient : Closeable {
    @Throws(IOException::class)
    fun pair()
}
