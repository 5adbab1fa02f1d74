/*
 * Groups the sample count, duration, gyroscope bias and RMS deviation results of one HMD IMU
 * calibration run.
 */
package quest.side.vr.mover

data class MoverHmdImuCalibrationDiagnostics(
    val sampleCount: Int,
    val durationNanos: Long,
    val gyroscopeBiasRadiansPerSecond: MoverHmdImuVectorDiagnostics,
    val gyroscopeRmsDeviationRadiansPerSecond: Double,
    val accelerationDirectionRmsDeviation: Double,
)
