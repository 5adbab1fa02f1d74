package quest.side.vr.mover

/**
 * Either the command's captured output or a failure message.
 */
internal sealed class MoverAdbResult {
    data class Success(val output: String) : MoverAdbResult()
    data class Failed(val message: String) : MoverAdbResult()
}
