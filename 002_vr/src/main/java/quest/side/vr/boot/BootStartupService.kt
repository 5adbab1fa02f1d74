/*
 * Runs a foreground service after headset startup. It runs a bundled shell script over a local ADB
 * session until the script reports an optimizer status, then asks the activity manager, through
 * the same session, to open this app's launcher activity. onStartCommand keeps one recovery
 * coroutine at a time, and recoverAndOpen retries on a fixed delay until it gets a result, a
 * terminal error or runs out of its time budget. openWindow retries the launch while approval is
 * pending. Each step records its state through BootStartupPreferences and shows it in the ongoing
 * notification; fail leaves a dismissable fallback notification, and fail and finish both stop the
 * service.
 */
package quest.side.vr.boot

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Intent
import android.os.IBinder
import android.os.SystemClock
import android.util.Log
import java.util.UUID
import java.util.concurrent.atomic.AtomicReference
import kotlin.coroutines.resume
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import quest.side.vr.devicecontrols.AdbHiddenApiAccess
import quest.side.vr.devicecontrols.LocalAdbOperationTicket
import quest.side.vr.devicecontrols.LocalAdbSessionManager
import quest.side.vr.devicecontrols.LocalAdbSessionResult
import quest.side.vr.devicecontrols.LocalAdbSubmission

/**
 * No binding is offered, so all control arrives through start intents, and every finished, failed
 * or cancelled run ends in finish, which removes the foreground notification and stops the
 * service.
 */
class BootStartupService : Service() {
    /**
     * SupervisorJob keeps one failed child from cancelling the scope. The IO dispatcher keeps the
     * asset read and command waits off the main thread; activity starts switch to Main explicitly.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * The newest recovery coroutine. A new start replaces it only for a manual continuation or
     * once it is no longer active.
     */
    private var recoveryJob: Job? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onCreate() {
        super.onCreate()
        notifications.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID,
                "Headset startup",
                NotificationManager.IMPORTANCE_LOW
            )
        )
        // The service is promoted to the foreground before any recovery work, so the ongoing
        // notification is visible while the loop runs.
        startForeground(
            NOTIFICATION_ID,
            notification("Preparing MelreDor startup…", ongoing = true)
        )
        // Runs once per service instance, before onStartCommand submits any command.
        AdbHiddenApiAccess.enable()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // When the feature is disabled the service stops at once, and START_NOT_STICKY keeps the
        // system from recreating it for this start.
        if (!BootStartupPreferences.isEnabled(this)) {
            finish()
            return START_NOT_STICKY
        }
        val manualContinuation = intent?.action == ACTION_CONTINUE
        // A plain start while a recovery is already running is ignored, so duplicate boot starts
        // never spawn a second loop.
        if (!manualContinuation && recoveryJob?.isActive == true) return START_STICKY
        val previousRecovery = recoveryJob
        recoveryJob = scope.launch {
            try {
                // The old loop is cancelled and joined first, so the new loop begins only after
                // the previous one has finished.
                previousRecovery?.cancelAndJoin()
                // A manual continuation proceeds only when confirmRecovery returns true; otherwise
                // the run fails without running the script.
                if (manualContinuation &&
                    !BootStartupPreferences.confirmRecovery(this@BootStartupService)
                ) {
                    fail(
                        state = "failed",
                        detail = "MelreDor could not start this connection. Open the app to check Startup settings."
                    )
                    return@launch
                }
                recoverAndOpen()
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                Log.e(TAG, "Headset startup recovery failed", failure)
                fail("failed", "MelreDor could not finish starting. Open MelreDor to reconnect.")
            }
        }
        return START_STICKY
    }

    private suspend fun recoverAndOpen() {
        // A null start time means no attempt should run now. The value is compared with
        // SystemClock.elapsedRealtime to compute the remaining budget.
        val startedAt = BootStartupPreferences.beginAttempt(this)
        if (startedAt == null) {
            finish()
            return
        }
        // The script is read once per attempt and reused on every retry.
        val script = assets.open("optimizer-resume.sh").bufferedReader().use { it.readText() }
        while (scope.isActive && BootStartupPreferences.isEnabled(this)) {
            val remainingMs = BootStartupPolicy.remainingMs(
                startedAt,
                SystemClock.elapsedRealtime()
            )
            // Under one second left counts as timed out, so no command is started with a uselessly
            // short timeout.
            if (remainingMs < 1_000L) {
                fail(
                    "timed_out",
                    "Headset startup timed out. Open MelreDor to finish connecting."
                )
                return
            }
            // An outcome already recorded skips the script and goes straight to opening the
            // window.
            BootStartupPreferences.resumeOutcome(this)?.let { outcome ->
                openWindow(startedAt, outcome)
                return
            }
            update(
                "connecting",
                if (BootStartupPreferences.canRecover(this)) {
                    "Connecting to the headset. Tap Allow if Android asks."
                } else {
                    "Checking the headset connection…"
                }
            )
            // The whole script is passed as one quoted argument to sh -c. Its timeout is capped by
            // the budget: with 3000 ms left, the command gets at most 3000 ms.
            val result = execute(
                listOf("sh", "-c", quote(script)),
                minOf(BootStartupPolicy.COMMAND_TIMEOUT_MS, remainingMs)
            )
            // The feature may have been disabled while the command ran, so this check comes before
            // any result is acted on.
            if (!BootStartupPreferences.isEnabled(this)) {
                finish()
                return
            }
            when (result) {
                is LocalAdbSessionResult.Exec -> {
                    // A nonzero exit is recorded as a failed outcome, but the window is still
                    // opened and the failure is reported afterwards.
                    if (result.result.exitCode != 0) {
                        Log.w(
                            TAG,
                            "Optimizer resume returned ${result.result.exitCode}: " +
                                "${result.result.stdout.take(2_000)}"
                        )
                        BootStartupPreferences.markResumeOutcome(this, "failed")
                        openWindow(startedAt, "failed")
                        return
                    }
                    // The script reports its status on the last non-blank output line.
                    val resumeStatus = result.result.stdout
                        .lineSequence()
                        .map { it.trim() }
                        .lastOrNull { it.isNotEmpty() }
                        .orEmpty()
                    // For example, output "checking\nresumed\n\n" yields "resumed". "busy" falls
                    // through to the retry delay, and any other text is treated as failure.
                    when (resumeStatus) {
                        "off", "resumed", "running" -> {
                            if (resumeStatus == "resumed") {
                                BootStartupPreferences.markOptimizerResumed(this)
                            }
                            BootStartupPreferences.markResumeOutcome(this, resumeStatus)
                            openWindow(startedAt, resumeStatus)
                            return
                        }
                        "busy" -> {
                            update(
                                "resuming",
                                "Waiting for the current Game Optimizer change to finish…"
                            )
                        }
                        else -> {
                            Log.w(
                                TAG,
                                "Unexpected Optimizer resume response: " +
                                    result.result.stdout.take(2_000)
                            )
                            BootStartupPreferences.markResumeOutcome(this, "failed")
                            openWindow(startedAt, "failed")
                            return
                        }
                    }
                }
                is LocalAdbSessionResult.Failure -> {
                    when {
                        // fail records setup_required before building its notification, so that
                        // notification's intent loses the EXPLAIN_BOOT extra. The app's own
                        // launcher activity is then started on the main thread, and a blocked
                        // start is only logged.
                        BootStartupPolicy.isTerminalRecoveryFailure(result.error.code) -> {
                            withContext(Dispatchers.Main) {
                                fail(
                                    "setup_required",
                                    "Open MelreDor to finish Device Controls setup or restore its connection."
                                )
                                packageManager.getLaunchIntentForPackage(packageName)
                                    ?.let { launch ->
                                        runCatching { startActivity(launch) }
                                            .onFailure { error ->
                                                Log.w(
                                                    TAG,
                                                    "Android blocked opening Device Controls setup",
                                                    error
                                                )
                                            }
                                    }
                            }
                            return
                        }
                        result.error.code == "wifi_unavailable" -> update(
                            "waiting_wifi",
                            "Waiting for headset Wi-Fi…"
                        )
                        // Without recover permission, the loop waits for the user through
                        // awaitExplanation and stops if that returns false.
                        result.error.code == "approval_required" -> {
                            if (!BootStartupPreferences.canRecover(this)) {
                                if (!awaitExplanation(startedAt)) return
                            } else {
                                update(
                                    "waiting_approval",
                                    "Tap Allow on the headset's Wi-Fi debugging prompt."
                                )
                            }
                        }
                        else -> update(
                            "connecting",
                            "Waiting for the headset connection. Tap Allow if Android asks."
                        )
                    }
                    // Reached by every failure branch that did not return, before the retry delay.
                    Log.i(TAG, "Startup recovery will retry: ${result.error.code}")
                }
                // Cancellation ends the run quietly, with no fallback notification.
                LocalAdbSessionResult.Cancelled -> {
                    finish()
                    return
                }
                else -> {
                    fail(
                        "failed",
                        "MelreDor could not finish connecting. Open MelreDor to reconnect."
                    )
                    return
                }
            }
            // The delay is capped by the remaining budget. When the budget is spent the delay is
            // zero, and the next pass fails the under-one-second check and times out.
            delay(
                minOf(
                    BootStartupPolicy.RETRY_DELAY_MS,
                    BootStartupPolicy.remainingMs(startedAt, SystemClock.elapsedRealtime())
                )
            )
        }
        // Reached when the scope is cancelled or the feature is disabled mid-loop.
        finish()
    }

    /**
     * Returns true as soon as canRecover holds. It returns false after a timeout or after the
     * feature is disabled, having already called fail or finish, so callers only need to return.
     */
    private suspend fun awaitExplanation(startedAt: Long): Boolean {
        if (BootStartupPreferences.canRecover(this)) return true
        val shouldStartActivity = BootStartupPreferences.claimExplanationLaunch(this)
        update(
            "waiting_continue",
            "Open MelreDor and continue to reconnect after restart."
        )
        // The prompt activity starts only when claimExplanationLaunch returned true. Otherwise the
        // notification, whose tap opens the same prompt, is the way in.
        if (shouldStartActivity) {
            withContext(Dispatchers.Main) {
                runCatching { startActivity(BootStartupPrompt.intent(this@BootStartupService)) }
                    .onFailure { error ->
                        Log.w(
                            TAG,
                            "Android blocked the startup explanation; use its notification",
                            error
                        )
                    }
            }
        }
        // Polls every 500 ms for the user to grant recovery.
        while (scope.isActive && BootStartupPreferences.isEnabled(this)) {
            if (BootStartupPreferences.canRecover(this)) return true
            // Only an exhausted budget, exactly zero remaining, ends the wait here.
            if (BootStartupPolicy.remainingMs(startedAt, SystemClock.elapsedRealtime()) == 0L) {
                fail(
                    "timed_out",
                    "Open the MelreDor startup notification to continue connecting."
                )
                return false
            }
            delay(500)
        }
        finish()
        return false
    }

    /**
     * Opens the launcher activity through an am start command over the ADB session.
     * optimizerOutcome carries the script's result so the final record can mention it.
     */
    private suspend fun openWindow(startedAt: Long, optimizerOutcome: String) {
        if (!BootStartupPreferences.isEnabled(this)) {
            finish()
            return
        }
        val remainingMs = BootStartupPolicy.remainingMs(
            startedAt,
            SystemClock.elapsedRealtime()
        )
        if (remainingMs < 1_000L) {
            fail(
                "timed_out",
                "The headset connected. Open MelreDor to finish startup."
            )
            return
        }
        // Without a launcher activity there is no component to start, so the run fails.
        val launch = packageManager.getLaunchIntentForPackage(packageName)
        val component = launch?.component?.flattenToString()
        if (component == null) {
            fail(
                "failed",
                "The headset connected, but MelreDor's window could not be found."
            )
            return
        }
        // A launch already claimed is not repeated; the user is told to open the app by hand.
        if (!BootStartupPreferences.claimWindowLaunch(this)) {
            fail(
                "failed",
                "The headset connected. Open MelreDor if its window did not appear."
            )
            return
        }
        update("opening", "Opening MelreDor…")
        // The component is quoted as a single shell word, and the wait is capped at 30 seconds or
        // the remaining budget, whichever is less.
        val result = execute(
            listOf(
                "am", "start", "-W",
                "-a", "android.intent.action.MAIN",
                "-c", "android.intent.category.LAUNCHER",
                "-n", quote(component),
                "-f", "0x10000000"
            ),
            minOf(30_000L, remainingMs)
        )
        if (!BootStartupPreferences.isEnabled(this)) {
            finish()
            return
        }
        // Success needs exit code 0 and output with no "Error:" text in any case.
        if (
            result is LocalAdbSessionResult.Exec &&
            result.result.exitCode == 0 &&
            !result.result.stdout.contains("Error:", ignoreCase = true)
        ) {
            BootStartupPreferences.markWindowOpened(this)
            // The window was requested, but a failed script outcome still makes the whole run a
            // failure.
            if (optimizerOutcome == "failed") {
                fail(
                    "failed",
                    "MelreDor launch requested, but Game Optimizer could not resume. Check its settings."
                )
            } else {
                BootStartupPreferences.record(
                    this,
                    "complete",
                    if (optimizerOutcome == "resumed") {
                        "MelreDor launch requested. Game Optimizer resumed after restart."
                    } else {
                        "MelreDor launch requested after headset startup."
                    },
                    true
                )
                // Any fallback notification from an earlier failure is cleared once startup
                // completes.
                notifications.cancel(FALLBACK_NOTIFICATION_ID)
                finish()
            }
            return
        }
        // Only an approval_required failure is retried; every other non-success outcome fails.
        if (
            result !is LocalAdbSessionResult.Failure ||
            result.error.code != "approval_required"
        ) {
            Log.w(TAG, "Automatic MelreDor window launch did not complete: $result")
            fail(
                "failed",
                "The headset connected. Open MelreDor if its window did not appear."
            )
            return
        }
        // The claim is released because the command never ran, which lets the retry below claim it
        // again.
        BootStartupPreferences.releaseUnexecutedWindowLaunch(this)
        if (BootStartupPreferences.canRecover(this)) {
            update(
                "waiting_approval",
                "Tap Allow on the headset's Wi-Fi debugging prompt."
            )
            delay(
                minOf(
                    BootStartupPolicy.RETRY_DELAY_MS,
                    BootStartupPolicy.remainingMs(startedAt, SystemClock.elapsedRealtime())
                )
            )
        } else if (!awaitExplanation(startedAt)) {
            return
        }
        // Each retry waits first, either the retry delay or the user, and recursion ends once the
        // under-one-second budget check fails.
        openWindow(startedAt, optimizerOutcome)
    }

    /**
     * Bridges LocalAdbSessionManager's callback API to a suspend call. Cancelling the caller
     * cancels the submitted operation through its ticket.
     */
    private suspend fun execute(
        command: List<String>,
        timeoutMs: Long
    ): LocalAdbSessionResult = suspendCancellableCoroutine { continuation ->
        val ticketReference = AtomicReference<LocalAdbOperationTicket?>(null)
        // The ticket may not be stored yet when cancellation runs; that case is handled after
        // submission below.
        continuation.invokeOnCancellation {
            ticketReference.get()?.let { LocalAdbSessionManager.cancel(it) }
        }
        val submission = LocalAdbSessionManager.execute(
            this,
            "boot-${UUID.randomUUID()}",
            command,
            timeoutMs,
            BootStartupPreferences.canRecover(this)
        ) { _, result ->
            continuation.resume(result)
        }
        when (submission) {
            is LocalAdbSubmission.Accepted -> {
                ticketReference.set(submission.ticket)
                // If cancellation happened before the ticket was stored, the handler saw null, so
                // the operation is cancelled here instead.
                if (!continuation.isActive) {
                    LocalAdbSessionManager.cancel(
                        submission.ticket
                    )
                }
            }
            is LocalAdbSubmission.Rejected -> {
                // A rejection is turned into a Failure result, so callers handle a single result
                // type.
                continuation.resume(LocalAdbSessionResult.Failure(submission.error))
            }
        }
    }

    /**
     * Posting with the same id replaces the ongoing notification rather than stacking a new one.
     */
    private fun update(state: String, detail: String) {
        BootStartupPreferences.record(this, state, detail)
        notifications.notify(NOTIFICATION_ID, notification(detail, ongoing = true))
    }

    /**
     * The fallback uses a separate id, so it stays up after finish removes the foreground
     * notification. It is posted only while the feature is enabled.
     */
    private fun fail(state: String, detail: String) {
        BootStartupPreferences.record(this, state, detail, true)
        if (BootStartupPreferences.isEnabled(this)) {
            notifications.notify(
                FALLBACK_NOTIFICATION_ID,
                notification(detail, ongoing = false)
            )
        }
        finish()
    }

    /**
     * Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one PendingIntent,
     * whose extras are replaced by the latest call.
     */
    private fun notification(detail: String, ongoing: Boolean): Notification {
        val setupRequired =
            BootStartupPreferences.readStatus(this).state == "setup_required"
        val action = PendingIntent.getActivity(
            this,
            0,
            BootStartupPrompt.intent(this).apply {
                if (setupRequired) {
                    removeExtra("quest.side.vr.boot.EXPLAIN_BOOT")
                }
            },
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        return Notification.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.stat_notify_sync)
            .setContentTitle("MelreDor startup")
            .setContentText(detail)
            .setStyle(Notification.BigTextStyle().bigText(detail))
            .setContentIntent(action)
            .addAction(Notification.Action.Builder(null, "Open MelreDor", action).build())
            .setOngoing(ongoing)
            .setAutoCancel(!ongoing)
            .setOnlyAlertOnce(true)
            .build()
    }

    private fun finish() {
        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    private val notifications: NotificationManager
        get() = getSystemService(NotificationManager::class.java)

    /**
     * Cancelling the scope ends any running recovery and, through execute, its submitted ADB
     * operation.
     */
    override fun onDestroy() {
        scope.cancel()
        super.onDestroy()
    }

    // Wraps a value in single quotes for the shell, escaping embedded quotes.
    private fun quote(value: String): String =
        "'" + value.replace("'", "'\\''") + "'"

    /**
     * The two notification ids must differ so the fallback survives removal of the foreground
     * notification.
     */
    companion object {
        private const val CHANNEL_ID = "melredor_headset_startup"
        private const val NOTIFICATION_ID = 4_201
        private const val FALLBACK_NOTIFICATION_ID = 4_202
        /**
         * Public so other components can request a manual continuation, which bypasses the
         * running-job check in onStartCommand.
         */
        const val ACTION_CONTINUE = "quest.side.vr.boot.CONTINUE"
        private const val TAG = "MelreDorBoot"
    }
}
