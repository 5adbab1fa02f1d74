/*
 * Processes PackageInstaller status broadcasts for the update session whose id is kept in shared
 * prefs, and ignores callbacks that the protocol rejects for that id. On success it clears the
 * stored session id and error. When the user must approve, it opens the system confirmation screen
 * through AngularSystemUiRouter. Any other status is stored as a failure. Every accepted callback
 * ends with a broadcast to this package so the host can reread the prefs.
 */
package quest.side.vr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

/**
 * Handles PackageInstaller status callbacks for the pending update session. The outcome is stored
 * in the "melredor_angular_update" prefs, and the host is told through a broadcast limited to
 * this package.
 */
class AngularUpdateInstallReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Intents with any other action are dropped, so only the protocol's own callback intent is
        // processed.
        if (intent.action != AngularUpdateInstallProtocol.CALLBACK_ACTION) return
        val prefs = context.getSharedPreferences(
            AngularUpdateInstallProtocol.PREFS_NAME,
            Context.MODE_PRIVATE,
        )
        // Id saved when the session was committed, or NO_INSTALL_SESSION when no install is
        // pending.
        val pendingSessionId = prefs.getInt(
            AngularUpdateInstallProtocol.PREF_INSTALL_SESSION_ID,
            AngularUpdateInstallProtocol.NO_INSTALL_SESSION,
        )
        val callbackSessionId = intent.getIntExtra(
            PackageInstaller.EXTRA_SESSION_ID,
            AngularUpdateInstallProtocol.NO_INSTALL_SESSION,
        )
        // A rejected callback returns here without touching prefs or notifying the host.
        if (!AngularUpdateInstallProtocol.acceptsCallback(
                pendingSessionId,
                callbackSessionId,
            )
        ) {
            Log.w(TAG, "Ignoring stale PackageInstaller callback for session $callbackSessionId")
            return
        }
        // A missing status defaults to STATUS_FAILURE, so it falls into the else branch and is
        // recorded as a failure.
        when (val status = intent.getIntExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE)) {
            PackageInstaller.STATUS_SUCCESS -> {
                // commit() writes synchronously, so the cleared state is stored before notifyHost
                // at the end of onReceive runs.
                prefs.edit()
                    .remove(AngularUpdateInstallProtocol.PREF_INSTALL_SESSION_ID)
                    .remove(AngularUpdateInstallProtocol.PREF_INSTALL_ERROR)
                    .commit()
            }

            PackageInstaller.STATUS_PENDING_USER_ACTION -> {
                // The typed getParcelableExtra overload exists only from API 33; older releases
                // need the deprecated untyped call.
                val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
                } else {
                    @Suppress("DEPRECATION")
                    intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
                }
                // Without the confirmation intent the user cannot approve, so the session id is
                // passed along and the session is abandoned.
                if (confirmation == null) {
                    recordFailure(
                        context,
                        prefs,
                        "Android did not provide an update confirmation screen. Please try again.",
                        callbackSessionId,
                    )
                    return
                }
                // Both the router's failure callback and a false return from launch go through
                // this handler, which records the error and abandons the session.
                val onLaunchFailure: (Exception) -> Unit = { error ->
                    Log.w(TAG, "Could not open PackageInstaller confirmation", error)
                    recordFailure(
                        context,
                        prefs,
                        "Android could not open the update confirmation. Please try again.",
                        callbackSessionId,
                    )
                }
                // On a successful launch control falls through to notifyHost, and the session id
                // stays in prefs while the user decides.
                if (!AngularSystemUiRouter.launch(context, confirmation, onLaunchFailure)) {
                    onLaunchFailure(IllegalStateException("MelreDor could not launch Android's update confirmation"))
                    return
                }
            }

            else -> {
                // The system message is only logged. The stored text comes from
                // failureMessage(status), and no session id is passed, so nothing is abandoned
                // here.
                val message = intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE).orEmpty()
                Log.w(TAG, "PackageInstaller failed ($status): $message")
                recordFailure(context, prefs, AngularUpdateInstallProtocol.failureMessage(status))
                return
            }
        }
        notifyHost(context)
    }

    /**
     * Clears the pending id, stores the message, abandons the session when an id is given, and
     * then notifies the host.
     */
    private fun recordFailure(
        context: Context,
        prefs: SharedPreferences,
        message: String,
        abandonSessionId: Int? = null,
    ) {
        val committed = prefs.edit()
            .remove(AngularUpdateInstallProtocol.PREF_INSTALL_SESSION_ID)
            .putString(AngularUpdateInstallProtocol.PREF_INSTALL_ERROR, message)
            .commit()
        // Errors from abandonSession are logged and swallowed, so the host is still notified.
        abandonSessionId?.let { sessionId ->
            runCatching { context.packageManager.packageInstaller.abandonSession(sessionId) }
                .onFailure { error -> Log.w(TAG, "Could not abandon failed update session $sessionId", error) }
        }
        // The host is notified even when the write failed, so it may read stale prefs.
        if (!committed) Log.e(TAG, "Could not persist PackageInstaller failure state")
        notifyHost(context)
    }

    private fun notifyHost(context: Context) {
        // setPackage limits delivery to receivers inside this app.
        context.sendBroadcast(
            Intent(AngularUpdateInstallProtocol.RESULT_ACTION)
                .setPackage(context.packageName),
        )
    }

    private companion object {
        const val TAG = "MelreDorUpdateInstall"
    }
}
