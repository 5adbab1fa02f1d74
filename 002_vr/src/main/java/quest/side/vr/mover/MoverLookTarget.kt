/*
 * An absolute look direction as yaw and pitch, optionally with a full orientation; non-finite
 * angles are rejected.
 */
package quest.side.vr.mover

data class MoverLookTarget(
    val yaw: Float,
    val pitch: Float,
    val orientation: MoverQuaternion? = null,
) {
    init {
        require(!yaw.isInfinite() && !yaw.isNaN() && !pitch.isInfinite() && !pitch.isNaN()) {
            "Mover look target must be finite"
        }
    }
}
