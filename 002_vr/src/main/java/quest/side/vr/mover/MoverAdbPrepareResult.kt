/*
 * Outcome of preparing the ADB session: Ready, or Failed with a message.
 */
package quest.side.vr.mover

sealed class MoverAdbPrepareResult {
    object Ready : MoverAdbPrepareResult()
    data class Failed(val message: String) : MoverAdbPrepareResult()
}
