/*
 * Position plus orientation quaternion in w, x, y, z order.
 */
package quest.side.vr.mover

data class MoverPose(
    val x: Float,
    val y: Float,
    val z: Float,
    val qw: Float,
    val qx: Float,
    val qy: Float,
    val qz: Float,
)
