/*
 * Sealed result: Success holds output text, Failed holds an error message.
 */
package quest.side.vr.mover

sealed class MoverAdbResult {
    data class Success(val output: String) : MoverAdbResult()
    data class Failed(val message: String) : MoverAdbResult()
}
