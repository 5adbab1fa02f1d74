/*
 * Integrates position and orientation from per-frame input and returns a pose only when something
 * changed, with null meaning no update. Movement is rotated by the current yaw into world x and z.
 * Look comes either from stick input or from an absolute target that overwrites yaw and pitch.
 * While an absolute orientation is set, poses report it verbatim instead of deriving one from yaw
 * and pitch.
 */
package quest.side.vr.mover

import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin

class MoverPoseIntegrator {
    private var x = 0f
    private var y = 0f
    private var z = 0f
    private var yaw = 0f
    private var pitch = 0f
    /**
     * Cleared by local movement or look that arrives without a target, so the pose falls back to
     * the integrated yaw and pitch.
     */
    private var absoluteOrientation: MoverQuaternion? = null
    /**
     * Continuous movement time that drives the acceleration ramp; it restarts whenever a frame
     * carries no movement.
     */
    private var movementHeldMs: Long = 0L

    fun reset(): MoverPose {
        x = 0f
        y = 0f
        z = 0f
        yaw = 0f
        pitch = 0f
        absoluteOrientation = null
        movementHeldMs = 0L
        return currentPose()
    }

    fun currentPose(): MoverPose = absoluteOrientation?.let { orientation ->
        MoverPose(
            x = x,
            y = y,
            z = z,
            qw = orientation.qw,
            qx = orientation.qx,
            qy = orientation.qy,
            qz = orientation.qz,
        )
    } ?: poseFrom(x, y, z, yaw, pitch)

    /**
     * Returns null when the target matches the current state, so redundant updates can be skipped.
     */
    fun updateAbsoluteLook(absoluteLook: MoverLookTarget): MoverPose? {
        if (!hasAbsoluteLookChanged(absoluteLook)) return null
        applyAbsoluteLook(absoluteLook)
        return currentPose()
    }

    fun step(
        input: MoverInput,
        options: MoverOptions,
        elapsedMs: Long,
        absoluteLook: MoverLookTarget? = null,
    ): MoverPose? {
        // Gaps are capped at 100 ms so a stall cannot cause a large jump, and a zero or negative
        // elapsed time yields no update.
        val elapsed = elapsedMs.coerceIn(0L, MAX_FRAME_GAP_MS)
        if (elapsed == 0L) return null

        val externalLookChanged = absoluteLook != null && hasAbsoluteLookChanged(absoluteLook)
        val localLookWithoutAbsolute = input.hasLook && absoluteLook == null
        val movementCanRewriteOrientation = absoluteLook == null &&
            absoluteOrientation != null &&
            (input.hasMovement || localLookWithoutAbsolute)
        // Nothing to apply, so the acceleration ramp restarts.
        if (!input.hasMovement && !localLookWithoutAbsolute && !externalLookChanged && !movementCanRewriteOrientation) {
            movementHeldMs = 0L
            return null
        }

        if (externalLookChanged) {
            applyAbsoluteLook(requireNotNull(absoluteLook))
        } else if (movementCanRewriteOrientation) {
            absoluteOrientation = null
        }

        // Steps are defined per 24 ms tick, so a 48 ms frame moves and turns twice as far.
        val frameScale = elapsed / REFERENCE_TICK_MS
        if (input.hasMovement) {
            movementHeldMs += elapsed
            val speedMultiplier = accelerationMultiplier(
                targetMultiplier = options.speedMultiplier.coerceIn(1f, 10f),
                heldMs = movementHeldMs,
                enabled = options.smoothAcceleration,
            )
            val stepDistance = REFERENCE_MOVE_STEP * frameScale * speedMultiplier
            val (strafe, forward) = MoverInputMath.clampVector(input.strafe, input.forward)
            val localX = strafe * stepDistance
            // Positive forward input moves toward negative local z.
            val localForward = -forward * stepDistance
            val cosYaw = cos(yaw)
            val sinYaw = sin(yaw)

            // Rotates the local offset about the vertical axis; at yaw 0, strafe maps to x and
            // forward maps to -z.
            x += cosYaw * localX + sinYaw * localForward
            z += (-sinYaw * localX) + cosYaw * localForward
            y += input.vertical.coerceIn(-1f, 1f) * stepDistance
        } else {
            movementHeldMs = 0L
        }

        if (localLookWithoutAbsolute) {
            // The sign is applied to the shared look step, so invertLook flips pitch as well as
            // yaw.
            val yawSign = if (options.invertLook) -1f else 1f
            val lookStep = REFERENCE_LOOK_STEP * frameScale * yawSign
            yaw += input.lookX.coerceIn(-1f, 1f) * lookStep
            pitch = (pitch + input.lookY.coerceIn(-1f, 1f) * lookStep).coerceIn(-MAX_PITCH, MAX_PITCH)
        }

        return currentPose()
    }

    private fun hasAbsoluteLookChanged(absoluteLook: MoverLookTarget): Boolean =
        yaw != absoluteLook.yaw ||
            pitch != absoluteLook.pitch.coerceIn(-MAX_PITCH, MAX_PITCH) ||
            absoluteOrientation != absoluteLook.orientation

    private fun applyAbsoluteLook(absoluteLook: MoverLookTarget) {
        yaw = absoluteLook.yaw
        pitch = absoluteLook.pitch.coerceIn(-MAX_PITCH, MAX_PITCH)
        absoluteOrientation = absoluteLook.orientation
    }

    companion object {
        /**
         * Pitch limit in radians, about 77 degrees.
         */
        private const val MAX_PITCH = 1.35f
        private const val MAX_FRAME_GAP_MS = 100L
        private const val REFERENCE_TICK_MS = 24f
        private const val REFERENCE_MOVE_STEP = 0.045f
        private const val REFERENCE_LOOK_STEP = 0.035f
        private const val ACCELERATION_MS = 750L

        fun accelerationMultiplier(targetMultiplier: Float, heldMs: Long, enabled: Boolean): Float {
            val target = max(1f, targetMultiplier)
            if (!enabled) return target
            // Smoothstep ramp from 1x up to the target multiplier over ACCELERATION_MS.
            val progress = (heldMs.toFloat() / ACCELERATION_MS).coerceIn(0f, 1f)
            // At 375 ms, progress and smooth are both 0.5, so a target of 3 gives 2.
            val smooth = progress * progress * (3f - 2f * progress)
            return 1f + (target - 1f) * smooth
        }

        private fun poseFrom(x: Float, y: Float, z: Float, yaw: Float, pitch: Float): MoverPose {
            // Half-angle product of a yaw rotation about Y and a pitch rotation about X, taken as
            // yaw times pitch.
            val yawCos = cos(yaw / 2.0).toFloat()
            val yawSin = sin(yaw / 2.0).toFloat()
            val pitchCos = cos(pitch / 2.0).toFloat()
            val pitchSin = sin(pitch / 2.0).toFloat()
            val qw = yawCos * pitchCos
            val qx = yawCos * pitchSin
            val qy = yawSin * pitchCos
            val qz = -yawSin * pitchSin
            return MoverPose(
                x = x,
                y = y,
                z = z,
                qw = qw,
                qx = qx,
                qy = qy,
                qz = qz,
            )
        }
    }
}
