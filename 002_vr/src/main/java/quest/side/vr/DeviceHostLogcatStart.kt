/*
 * Outcome of starting a logcat stream: started, or rejected with an error.
 */
package quest.side.vr

import quest.side.vr.devicecontrols.LocalAdbSessionError

internal sealed class DeviceHostLogcatStart {
  object Started : DeviceHostLogcatStart()
  data class Rejected(val error: LocalAdbSessionError) : DeviceHostLogcatStart()
}
