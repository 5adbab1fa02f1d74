/*
 * Holds one gravity realignment: its count, samples used, duration, correction angle, measured
 * versus predicted up vectors, and acceleration-direction RMS deviation.
 */
package quest.side.vr.mover

data class MoverHmdImuGravityRealignmentDiagnostics(
    val count: Int,
    val sampleCount: Int,
    val durationNanos: Long,
    val correctionRadians: Double,
    val measuredUp: MoverHmdImuVectorDiagnostics,
    val predictedUp: MoverHmdImuVectorDiagnostics,
    val accelerationDirectionRmsDeviation: Double,
)
