/*
 * How a logcat stream ended: finished with a reason or failed, each carrying a sequence.
 */
package quest.side.vr

import quest.side.vr.devicecontrols.LocalAdbSessionError

internal sealed class DeviceHostLogcatEnd {
  data class Finished(val reason: String, val sequence: Long) : DeviceHostLogcatEnd()
  data class Failed(val error: LocalAdbSessionError, val sequence: Long) : DeviceHostLogcatEnd()
}
