/*
 * Records why an IMU calibration window was rejected, with its measured gyroscope rates, its
 * integrated excursion beside the allowed maximum, and its acceleration-direction RMS deviation.
 */
package quest.side.vr.mover

data class MoverHmdImuCalibrationWindowDiagnostics(
    val rejectionReason: MoverHmdImuCalibrationWindowRejectionReason,
    val averageGyroscopeMagnitudeRadiansPerSecond: Double,
    val maximumBucketGyroscopeMagnitudeRadiansPerSecond: Double,
    val maximumIntegratedExcursionRadians: Double,
    val maximumAllowedIntegratedExcursionRadians: Double,
    val accelerationDirectionRmsDeviation: Double
)
