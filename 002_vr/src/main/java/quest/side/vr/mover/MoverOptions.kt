/*
 * User preferences read by each pose integration step.
 */
package quest.side.vr.mover

data class MoverOptions(
    val speedMultiplier: Float,
    val smoothAcceleration: Boolean,
    val invertLook: Boolean,
)
