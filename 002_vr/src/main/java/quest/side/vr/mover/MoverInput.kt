/*
 * Per-frame control input with three movement axes and two look axes, plus flags for whether any
 * of them is nonzero.
 */
package quest.side.vr.mover

data class MoverInput(
    val strafe: Float = 0f,
    val forward: Float = 0f,
    val vertical: Float = 0f,
    val lookX: Float = 0f,
    val lookY: Float = 0f,
) {
    val hasMovement: Boolean
        get() = strafe != 0f || forward != 0f || vertical != 0f
    val hasLook: Boolean
        get() = lookX != 0f || lookY != 0f
}
