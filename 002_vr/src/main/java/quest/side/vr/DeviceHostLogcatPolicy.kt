/*
 * Fixed limits: 12 KiB chunks, a 30-second acknowledgement wait and a six-hour stream cap.
 */
package quest.side.vr

internal object DeviceHostLogcatPolicy {
  const val CHUNK_BYTES: Int = 12 * 1024
  const val ACK_TIMEOUT_MS: Long = 30_000L
  const val MAX_STREAM_DURATION_MS: Long = 6L * 60L * 60_000L
}
