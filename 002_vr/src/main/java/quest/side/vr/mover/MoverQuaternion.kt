/*
 * Holds a validated unit quaternion (w, x, y, z) and builds one either by normalizing four doubles
 * or from yaw, pitch and roll angles. The factories return null when their input cannot give a
 * unit quaternion, while the constructor throws on non-finite or non-unit components.
 */
package quest.side.vr.mover

import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

data class MoverQuaternion(
    val qw: Float,
    val qx: Float,
    val qy: Float,
    val qz: Float,
) {
    init {
        require(qw.isFinite() && qx.isFinite() && qy.isFinite() && qz.isFinite()) {
            "Mover quaternion must be finite"
        }
        // The squared length must lie within 1e-4 of one, so factory results pass despite
        // rounding, because they are normalized in Double and then narrowed to Float.
        require(abs(qw * qw + qx * qx + qy * qy + qz * qz - 1f) <= NORMALIZED_TOLERANCE) {
            "Mover quaternion must be normalized"
        }
    }

    companion object {
        private const val MIN_MAGNITUDE = 1e-9
        private const val NORMALIZED_TOLERANCE = 1e-4f
        val IDENTITY = MoverQuaternion(1f, 0f, 0f, 0f)

        fun normalizedOrNull(
            qw: Double,
            qx: Double,
            qy: Double,
            qz: Double
        ): MoverQuaternion? {
        if (
            !qw.isFinite() ||
            !qx.isFinite() ||
            !qy.isFinite() ||
            !qz.isFinite()
        ) {
            return null
        }
        val magnitude = sqrt(qw * qw + qx * qx + qy * qy + qz * qz)
            // A zero or near-zero length cannot be divided out, and an overflowing sum of squares
            // gives an infinite magnitude, so both cases return null.
            if (!magnitude.isFinite() || magnitude <= MIN_MAGNITUDE) {
                return null
            }
            return MoverQuaternion(
                (qw / magnitude).toFloat(),
                (qx / magnitude).toFloat(),
                (qy / magnitude).toFloat(),
                (qz / magnitude).toFloat()
            )
        }

        /**
         * Angles are in radians; with all three zero, the half-angle products give (1, 0, 0, 0),
         * which is the identity.
         */
        fun fromYawPitchRollOrNull(yaw: Double, pitch: Double, roll: Double): MoverQuaternion? {
            val halfYaw = yaw / 2.0
            val halfPitch = pitch / 2.0
            val halfRoll = roll / 2.0
            val cosYaw = cos(halfYaw)
            val sinYaw = sin(halfYaw)
            val cosPitch = cos(halfPitch)
            val sinPitch = sin(halfPitch)
            val cosRoll = cos(halfRoll)
            val sinRoll = sin(halfRoll)
            return normalizedOrNull(
                cosYaw * cosPitch * cosRoll + sinYaw * sinPitch * sinRoll,
                cosYaw * sinPitch * cosRoll + sinYaw * cosPitch * sinRoll,
                sinYaw * cosPitch * cosRoll - cosYaw * sinPitch * sinRoll,
                cosYaw * cosPitch * sinRoll - sinYaw * sinPitch * cosRoll
            )
        }
    }
}
