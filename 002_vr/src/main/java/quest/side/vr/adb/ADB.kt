/*
 * Wraps the app's local ADB client behind one shared instance. A context must first be stored
 * through checkIntent, calculateWifiStatus or handleADBWifi, because until then the status methods
 * return false and connect or command calls answer with false or an error. The wireless debugging
 * state is read from the client's status, published through a LiveData and switched through a
 * global setting. Restores and shell commands go to LocalAdbSessionManager under fresh random ids
 * and answer through the listeners they were given. Snackbar and Toast helpers show messages.
 */
package quest.side.vr.adb

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.provider.Settings
import android.widget.Toast
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.google.android.material.snackbar.Snackbar
import java.util.UUID
import quest.side.vr.devicecontrols.LocalAdbSessionManager
import quest.side.vr.devicecontrols.LocalAdbSessionResult
import quest.side.vr.devicecontrols.LocalAdbSubmission
import quest.side.vr.models.OnResponseListener
import quest.side.vr.models.OnSuccessListener

/**
 * The headset's own ADB for the native screens: wireless debugging state and shell commands, run
 * through the app's ADB client (devicecontrols' LocalAdbSessionManager).
 */
class ADB private constructor() {
    private var context: Context? = null
    /**
     * Stays false until calculateWifiStatus posts the client's status. postValue lets that call
     * run off the main thread.
     */
    private val enableWifi = MutableLiveData(false)

    /** Keeps the application context that the ADB client runs with. */
    fun checkIntent(intent: Intent?, context: Context) {
        this.context = context.applicationContext
    }

    fun watchEnableWifi(): LiveData<Boolean> = enableWifi

    fun calculateWifiStatus(context: Context) {
        this.context = context.applicationContext
        enableWifi.postValue(isWifiADBEnabled())
    }

    fun isWifiADBEnabled(): Boolean =
        context?.let { LocalAdbSessionManager.status(it).wirelessDebugging } ?: false

    fun getWifiADBAddress(): String =
        LocalAdbSessionManager.currentEndpointForStream()?.let { "${it.host}:${it.port}" } ?: "not connected"

    /** Whether the app holds the permission that its ADB client needs. */
    fun checkPermissions(context: Context): Boolean = LocalAdbSessionManager.status(context).setupPermission

    /** Turns wireless debugging on or off. */
    fun handleADBWifi(context: Context) {
        this.context = context.applicationContext
        try {
            // Writes the opposite of the current state: enabled writes 0 and disabled writes 1. If
            // the write is refused with a SecurityException, only a toast is shown.
            Settings.Global.putInt(context.contentResolver, WIRELESS_DEBUGGING, if (isWifiADBEnabled()) 0 else 1)
        } catch (e: SecurityException) {
            makeToast(context, "Grant the ADB permissions first")
        }
        // Re-reads the status afterwards, so observers see the state that actually holds, even
        // when the write failed.
        calculateWifiStatus(context)
    }

    /** Connects as the foreground app would after a restart, which may ask to allow debugging again. */
    fun tryADBPermissions(callback: OnSuccessListener) {
        // With no stored context, the callback gets false at once and nothing is submitted.
        val context = context ?: return callback.done(false)
        val submission = LocalAdbSessionManager.restore(
            context, UUID.randomUUID().toString(), LocalAdbSessionManager.DEFAULT_RESTORE_TIMEOUT_MS
        ) { _, result ->
            callback.done(result is LocalAdbSessionResult.Restore && result.status.ready)
        }
        // A submission that the manager rejects is reported to the callback as false.
        if (submission is LocalAdbSubmission.Rejected) callback.done(false)
    }

    fun connectADB(callback: OnSuccessListener) {
        val context = context ?: return callback.done(false)
        // If the client is already ready, the answer is true with no further step; otherwise a
        // restore is attempted.
        if (LocalAdbSessionManager.status(context).ready) callback.done(true) else tryADBPermissions(callback)
    }

    /** Runs a shell command on the headset; its output, or why it failed, goes to the listener. */
    fun runADBCommand(command: String?, listener: OnResponseListener) {
        val context = context
        // A null or empty command, or no stored context, ends in an error before anything is
        // submitted.
        if (command.isNullOrEmpty() || context == null) return listener.error("No command to run")
        val submission = LocalAdbSessionManager.execute(
            context, UUID.randomUUID().toString(), listOf(command), LocalAdbSessionManager.DEFAULT_EXEC_TIMEOUT_MS
        ) { _, result ->
            when {
                result is LocalAdbSessionResult.Exec && result.result.exitCode == 0 -> listener.done(result.result.stdout)
                // stdout and stderr are joined and then trimmed. Exit code 1 with empty stdout and
                // stderr "not found\n" gives "Exit code 1: not found".
                result is LocalAdbSessionResult.Exec -> listener.error(
                    "Exit code ${result.result.exitCode}: ${result.result.stdout}${result.result.stderr}".trim()
                )
                // A Failure passes on its error's message, and any other result kind is reported
                // as "Cancelled".
                result is LocalAdbSessionResult.Failure -> listener.error(result.error.message)
                else -> listener.error("Cancelled")
            }
        }
        if (submission is LocalAdbSubmission.Rejected) listener.error(submission.error.message)
    }

    @JvmOverloads
    fun makeSnack(activity: Activity, text: String, color: String? = null, short: Boolean = false) {
        val snack = Snackbar.make(
            activity.findViewById(android.R.id.content), text,
            if (short) Snackbar.LENGTH_SHORT else Snackbar.LENGTH_LONG
        )
        // The color must be a string that Color.parseColor accepts, such as "#FF0000". Otherwise
        // it throws IllegalArgumentException before the snack is shown.
        if (color != null) snack.setTextColor(Color.parseColor(color))
        snack.show()
    }

    fun makeToast(context: Context, text: String) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    companion object {
        /**
         * The global setting that handleADBWifi flips between 0 and 1.
         */
        private const val WIRELESS_DEBUGGING = "adb_wifi_enabled"

        @JvmField
        val instance = ADB()

        @JvmStatic
        fun getInstance(): ADB = instance
    }
}
