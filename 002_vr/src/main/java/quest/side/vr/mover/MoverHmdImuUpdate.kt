/*
 * Carries the result of one IMU update: its status, look target, calibration progress and
 * diagnostics.
 */
package quest.side.vr.mover

data class MoverHmdImuUpdate(
    val status: MoverHmdImuUpdateStatus,
    val target: MoverLookTarget,
    val calibrationProgress: Float,
    val diagnostics: MoverHmdImuSampleDiagnostics,
)
