/*
 * Outcome of an IMU update: calibrating, tracking, or one of four rejection reasons.
 */
package quest.side.vr.mover

enum class MoverHmdImuUpdateStatus {
    CALIBRATING,
    TRACKING,
    REJECTED_INVALID,
    REJECTED_STALE,
    REJECTED_INTERVAL,
    REJECTED_GAP,
}
