/*
 * Adapts a PairingConnectionCtx to AdbPairingClient, where pairing starts the connection and
 * closing closes it.
 */
package quest.side.vr.devicecontrols

import io.github.muntashirakon.adb.PairingConnectionCtx
import java.io.IOException

internal class OwnedAdbPairingClient(
    private val connection: PairingConnectionCtx,
) : AdbPairingClient {
    @Throws(IOException::class)
    override fun pair() {
        // Any IOException from start() propagates to the caller of pair().
        connection.start()
    }

    override fun close() {
        connection.close()
    }
}
