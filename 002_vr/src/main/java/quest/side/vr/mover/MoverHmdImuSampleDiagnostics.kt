/*
 * Bundles per-sample IMU diagnostics with optional calibration and gravity-realignment snapshots;
 * every field is nullable, so any reading or snapshot may be absent.
 */
package quest.side.vr.mover

data class MoverHmdImuSampleDiagnostics(
    val accelerationMagnitudeMetersPerSecondSquared: Double?,
    val gyroscopeMagnitudeRadiansPerSecond: Double?,
    val gyroscopeRadiansPerSecond: MoverHmdImuVectorDiagnostics?,
    val eventIntervalNanos: Long?,
    val observedIntervalNanos: Long?,
    val calibration: MoverHmdImuCalibrationDiagnostics?,
    val calibrationWindow: MoverHmdImuCalibrationWindowDiagnostics?,
    val gravityRealignment: MoverHmdImuGravityRealignmentDiagnostics?,
)
