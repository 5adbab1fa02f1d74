/*
 * Result of a local adb pull: operation id and the number of bytes transferred.
 */
package quest.side.vr.devicecontrols

data class LocalAdbPullResult(
    val operationId: String,
    val bytesTransferred: Long,
)
