/*
 * Holds the count of bytes a push or pull moved.
 */
package quest.side.vr.devicecontrols

data class DeviceHostAdbTransferResult(
    val bytesTransferred: Long,
)
