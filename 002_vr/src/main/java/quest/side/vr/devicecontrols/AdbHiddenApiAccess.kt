package quest.side.vr.devicecontrols

import android.util.Log
import org.lsposed.hiddenapibypass.HiddenApiBypass

/**
 * Keeps the hidden-API exemption bounded to SystemProperties and Conscrypt,
 * and logs an error if the required access is not granted.
 */
object AdbHiddenApiAccess {
    private const val TAG = "AdbHiddenApiAccess"
    private var enabled = false

    @Synchronized
    fun enable() {
        // After a successful grant later calls return early; a failed grant is tried again on the
        // next call.
        if (enabled) return
        enabled = HiddenApiBypass.addHiddenApiExemptions(
            "Landroid/os/SystemProperties;",
            "Lcom/android/org/conscrypt/Conscrypt;"
        )
        if (!enabled) Log.e(TAG, "Required Device Controls platform access was not granted")
    }
}
