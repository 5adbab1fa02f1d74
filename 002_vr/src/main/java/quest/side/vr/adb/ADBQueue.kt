/*
 * Holds one ADB command, whether to show its response, and its callback.
 */
package quest.side.vr.adb

import quest.side.vr.models.OnSuccessListener

data class ADBQueue(val command: String, val showResponse: Boolean = false, val callback: OnSuccessListener)
