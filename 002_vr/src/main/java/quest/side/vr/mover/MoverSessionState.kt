/*
 * Lists the lifecycle states a mover session can report. Failed carries a message and whether
 * cleanup is still pending, which defaults to false.
 */
package quest.side.vr.mover

internal sealed class MoverSessionState {
    object Idle : MoverSessionState()

    data class Starting(val message: String) : MoverSessionState()

    data class Ready(
        val connections: Int,
        val tokenObserved: Boolean,
    ) : MoverSessionState()

    data class WaitingForService(val port: Int) : MoverSessionState()

    data class Stopping(val message: String) : MoverSessionState()

    data class Failed(
        val message: String,
        val cleanupPending: Boolean = false,
    ) : MoverSessionState()
}
