/*
 * Groups a local file with a remote path and a timeout in milliseconds.
 */
package quest.side.vr

import java.io.File

internal data class DeviceHostPullDescriptor(
    val file: File,
    val remotePath: String,
    val timeoutMs: Long,
)
