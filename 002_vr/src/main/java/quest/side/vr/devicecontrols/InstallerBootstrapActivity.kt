/*
 * A window-less entry activity that carries out one installer request per launch and then closes.
 * On creation it launches a main-thread coroutine that checks the intent for a retention reset
 * request first, then for a retention finalize request, and otherwise hands the intent to ADB
 * pairing. The result is logged through InstallerBootstrapLog and the activity finishes. Hidden
 * API access is enabled in attachBaseContext, before any of this runs, and onDestroy cancels the
 * scope.
 */
package quest.side.vr.devicecontrols

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AppCompatActivity
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import quest.side.vr.devicecontrols.recovery.InstallerAdbPairing
import quest.side.vr.devicecontrols.recovery.InstallerAdbPairingResult

class InstallerBootstrapActivity : AppCompatActivity() {

    /**
     * The SupervisorJob keeps one failed child from cancelling the scope. Main.immediate starts
     * the launched block straight away when the caller is already on the main thread.
     */
    private val coroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs before onCreate, so whatever enable sets up is in place before the pairing or
        // retention code executes.
        AdbHiddenApiAccess.enable()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        coroutineScope.launch {
            // The check order sets priority, so an intent that matches both retention requests is
            // handled as a reset. Pairing is the fallback, and it returns NotRequested itself when
            // the intent carries no pairing request.
            if (InstallerRetentionReset.isRequested(intent)) {
                val result = InstallerRetentionReset.restoreIfRequested(this@InstallerBootstrapActivity, intent)
                reportRetentionReset(result)
            } else if (InstallerRetentionFinalize.isRequested(intent)) {
                val result = InstallerRetentionFinalize.finalizeIfRequested(this@InstallerBootstrapActivity, intent)
                reportRetentionFinalize(result)
            } else {
                val result = InstallerAdbPairing.pairIfRequested(this@InstallerBootstrapActivity, intent)
                report(result)
            }
            // finish is reached only after the chosen branch returns. If onDestroy cancels the
            // scope first, this line does not run.
            finish()
        }
    }

    override fun onDestroy() {
        coroutineScope.cancel()
        super.onDestroy()
    }

    /**
     * NotRequested is logged at error level like Failed, because InstallerBootstrapLog renders it
     * as a failed invalid_request.
     */
    private fun report(result: InstallerAdbPairingResult) {
        when (result) {
            InstallerAdbPairingResult.NotRequested -> Log.e(
                INSTALLER_PAIRING_TAG,
                InstallerBootstrapLog.pairing(result),
            )
            is InstallerAdbPairingResult.Paired -> Log.i(
                INSTALLER_PAIRING_TAG,
                InstallerBootstrapLog.pairing(result),
            )
            is InstallerAdbPairingResult.Failed -> Log.e(
                INSTALLER_PAIRING_TAG,
                InstallerBootstrapLog.pairing(result),
            )
        }
    }

    private fun reportRetentionReset(result: InstallerRetentionResetResult) {
        when (result) {
            InstallerRetentionResetResult.NotRequested -> Log.e(
                INSTALLER_RETENTION_TAG,
                InstallerBootstrapLog.reset(result),
            )
            is InstallerRetentionResetResult.Restored -> Log.i(
                INSTALLER_RETENTION_TAG,
                InstallerBootstrapLog.reset(result),
            )
            is InstallerRetentionResetResult.Failed -> Log.e(
                INSTALLER_RETENTION_TAG,
                InstallerBootstrapLog.reset(result),
            )
        }
    }

    private fun reportRetentionFinalize(result: InstallerRetentionFinalizeResult) {
        when (result) {
            InstallerRetentionFinalizeResult.NotRequested -> Log.e(
                INSTALLER_RETENTION_TAG,
                InstallerBootstrapLog.finalize(result),
            )
            is InstallerRetentionFinalizeResult.Applied -> Log.i(
                INSTALLER_RETENTION_TAG,
                InstallerBootstrapLog.finalize(result),
            )
            is InstallerRetentionFinalizeResult.Failed -> Log.e(
                INSTALLER_RETENTION_TAG,
                InstallerBootstrapLog.finalize(result),
            )
        }
    }

    private companion object {
        /**
         * Separate tags keep pairing output apart from reset and finalize output in logcat.
         */
        const val INSTALLER_PAIRING_TAG = "MelreDorPairing"
        const val INSTALLER_RETENTION_TAG = "MelreDorRetention"
    }
}
