/*
 * Bundles one controller sample: a status, an optional source uptime, a receive time, and left and
 * right states that default to empty states. Only a FRESH status counts as usable input, and the
 * input mapper neutralises every other frame.
 */
package quest.side.vr.mover

data class MoverControllerFrame(
    val status: MoverControllerFrameStatus,
    val sourceUptimeMillis: Long?,
    val receivedAtElapsedRealtimeMillis: Long,
    val left: MoverControllerState = MoverControllerState(),
    val right: MoverControllerState = MoverControllerState()
) {
    fun isFresh(): Boolean = status == MoverControllerFrameStatus.FRESH

    companion object {
        /**
         * Builds a frame with default left and right states, and throws IllegalArgumentException
         * when given FRESH.
         */
        fun neutral(
            status: MoverControllerFrameStatus,
            receivedAtElapsedRealtimeMillis: Long,
            sourceUptimeMillis: Long? = null
        ): MoverControllerFrame {
            // A neutral frame carries no input, so it can never be fresh.
            require(status != MoverControllerFrameStatus.FRESH)
            return MoverControllerFrame(
                status = status,
                sourceUptimeMillis = sourceUptimeMillis,
                receivedAtElapsedRealtimeMillis = receivedAtElapsedRealtimeMillis
            )
        }
    }
}
