/*
 * Stateless helpers that shape raw stick values: a dead zone that rescales the rest to the full
 * range, and a clamp to unit length.
 */
package quest.side.vr.mover

import kotlin.math.abs
import kotlin.math.sqrt

object MoverInputMath {
    fun applyDeadZone(value: Float, deadZone: Float = 0.12f): Float {
        require(deadZone >= 0f && deadZone < 1f) { "Dead zone must be in [0, 1)" }
        val magnitude = abs(value)
        if (!magnitude.isFinite() || magnitude <= deadZone) return 0f
        // The output starts at 0 just past the dead zone and reaches 1 at full deflection; for
        // example, 0.56 with a dead zone of 0.12 gives 0.5.
        val scaled = ((magnitude - deadZone) / (1f - deadZone)).coerceIn(0f, 1f)
        return if (value < 0f) -scaled else scaled
    }

    fun clampVector(x: Float, y: Float): Pair<Float, Float> {
        val magnitude = sqrt(x * x + y * y)
        // Longer vectors keep their direction at length 1, so (1, 1) becomes about (0.707, 0.707).
        return if (magnitude <= 1f || magnitude == 0f) x to y else (x / magnitude) to (y / magnitude)
    }
}
