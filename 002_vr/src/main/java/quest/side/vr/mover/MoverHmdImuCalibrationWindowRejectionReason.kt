/*
 * Names which gyroscope or acceleration-direction check rejected a calibration window.
 */
package quest.side.vr.mover

enum class MoverHmdImuCalibrationWindowRejectionReason {
    GYROSCOPE_MEAN,
    GYROSCOPE_BUCKET,
    GYROSCOPE_EXCURSION,
    ACCELERATION_DIRECTION
}
