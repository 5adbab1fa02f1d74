package quest.side.vr.boot

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Starts BootStartupService after a headset restart when opening on startup is on. */
class BootStartupReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action == Intent.ACTION_BOOT_COMPLETED && BootStartupPreferences.isEnabled(context)) {
            context.startForegroundService(Intent(context, BootStartupService::class.java))
        }
    }
}
