/*
 * Pairs a local file with its remote path, size, mode, mtime and timeout.
 */
package quest.side.vr

import java.io.File

internal data class DeviceHostPushDescriptor(
    val file: File,
    val remotePath: String,
    val sizeBytes: Long,
    val mode: Int,
    val mtimeSeconds: Long,
    val timeoutMs: Long,
)
