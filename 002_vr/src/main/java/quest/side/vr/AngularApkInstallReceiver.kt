/*
 * Handles PackageInstaller session callbacks by reading the stored install status under a shared
 * lock and ignoring callbacks for another session or a finished operation. It then maps the
 * installer status onto a new phase. Each outcome is written to preferences and announced with a
 * package-scoped broadcast so the host can re-read it. A pending-user-action callback first stores
 * "pending_user_action", then asks the router to open the system confirmation screen; if that
 * fails, the session is abandoned and recorded as failed.
 */
package quest.side.vr

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.os.Build
import android.util.Log

class AngularApkInstallReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        // Only installer callbacks are allowed to change the stored status; any other intent
        // delivered here is ignored.
        if (intent.action != AngularApkInstallProtocol.CALLBACK_ACTION) return

        val prefs = context.getSharedPreferences(
            AngularApkInstallProtocol.PREFS_NAME,
            Context.MODE_PRIVATE
        )
        // The read, compare and write all happen under one lock, so two callbacks cannot both pass
        // the check and overwrite each other's result.
        synchronized(AngularApkInstallProtocol.stateLock) {
            val current = AngularApkInstallProtocol.read(prefs) ?: return
            val expectedSessionId = intent.getIntExtra(PackageInstaller.EXTRA_SESSION_ID, AngularApkInstallProtocol.NO_SESSION)
            // A callback for another session, or one arriving after a terminal phase, is dropped.
            // For example, stored session 7 and callback session 9 leave the state untouched.
            if (current.sessionId != expectedSessionId || current.isTerminal) return

            // A missing status extra counts as a generic failure and lands in the else branch.
            when (val status = intent.getIntExtra(
                PackageInstaller.EXTRA_STATUS,
                PackageInstaller.STATUS_FAILURE
            )) {
                PackageInstaller.STATUS_PENDING_USER_ACTION ->
                    handlePendingConfirmation(context, intent, prefs, current)
                // Setting bytesTransferred to bytesTotal makes progress read as complete, and any
                // earlier error is cleared.
                PackageInstaller.STATUS_SUCCESS ->
                    persistAndNotify(
                        context,
                        prefs,
                        current.copy(
                            phase = "installed",
                            bytesTransferred = current.bytesTotal,
                            errorCode = null,
                            errorMessage = null
                        )
                    )
                else -> persistAndNotify(
                    context,
                    prefs,
                    current.copy(
                        phase = if (status == PackageInstaller.STATUS_FAILURE_ABORTED) {
                            "cancelled"
                        } else {
                            "failed"
                        },
                        errorCode = AngularApkInstallProtocol.failureCode(status),
                        errorMessage = AngularApkInstallProtocol.failureMessage(status)
                    )
                )
            }
        }
    }

    private fun handlePendingConfirmation(
        context: Context,
        intent: Intent,
        prefs: SharedPreferences,
        current: AngularApkInstallStatus
    ) {
        // API 33 and newer use the typed getParcelableExtra; older versions fall back to the
        // deprecated untyped form.
        val confirmation = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)
        } else {
            @Suppress("DEPRECATION")
            intent.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)
        }

        // Without a confirmation intent the user can never approve, so the session is abandoned
        // and fails at once. runCatching keeps an abandon error from skipping the status write.
        if (confirmation == null) {
            runCatching {
                context.packageManager.packageInstaller.abandonSession(current.sessionId)
            }
            persistAndNotify(
                context,
                prefs,
                current.copy(
                    phase = "failed",
                    errorCode = "confirmation_unavailable",
                    errorMessage = "Android did not provide an APK confirmation screen. " +
                        "Please try again."
                )
            )
            return
        }

        // The pending phase is stored and announced before launching, so the host sees it even if
        // the launch then fails.
        val pending = current.copy(phase = "pending_user_action")
        AngularApkInstallProtocol.write(prefs, pending)
        notifyHost(context)

        // The router's error path and the false return below share this handler. It builds on
        // pending, so its fields carry over into the failed state.
        val onFailure: (Exception) -> Unit = { error ->
                Log.w(TAG, "Could not open PackageInstaller confirmation", error)
                runCatching {
                    context.packageManager.packageInstaller.abandonSession(current.sessionId)
                }
                persistAndNotify(
                    context,
                    prefs,
                    pending.copy(
                        phase = "failed",
                        errorCode = "confirmation_unavailable",
                        errorMessage = "Android could not open the APK confirmation screen. " +
                            "Please try again."
                    )
                )
            }
        val launched = AngularSystemUiRouter.launch(context, confirmation, onFailure)
        if (!launched) {
            onFailure(IllegalStateException("MelreDor could not launch Android's APK confirmation"))
        }
    }

    private fun persistAndNotify(
        context: Context,
        prefs: SharedPreferences,
        status: AngularApkInstallStatus
    ) {
        AngularApkInstallProtocol.write(prefs, status)
        notifyHost(context)
    }

    /**
     * The broadcast is limited to this app's package and carries no payload, so listeners must
     * read the stored status themselves.
     */
    private fun notifyHost(context: Context) {
        context.sendBroadcast(
            Intent(AngularApkInstallProtocol.RESULT_ACTION)
                .setPackage(context.packageName)
        )
    }

    private companion object {
        const val TAG = "MelreDorApkInstall"
    }
}
