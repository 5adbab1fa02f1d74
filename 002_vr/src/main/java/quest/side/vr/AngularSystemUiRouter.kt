/*
 * Starts Android system screens from MelreDor so that at most one runs at a time from the resumed
 * activity. Any other request is queued under a random token. When no activity is usable, the
 * queued request is paired with a wake intent that brings MelreDor forward. The activity's
 * lifecycle callbacks keep `resumedActivity` and `systemUiOutstanding` current, and
 * `scheduleDrain` starts queued intents oldest first, one per resume. Shared state is changed on
 * the main thread: `launch` reposts itself there, and the lifecycle methods check for it.
 */
package quest.side.vr

import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.lang.ref.WeakReference
import java.util.UUID

/**
 * Keeps MelreDor from nesting system Activities or delivering them after
 * MelreDor has left the foreground.
 */
internal object AngularSystemUiRouter {
    private const val TAG = "MelreDorSystemUi"
    private const val ACTION_SHOW_PENDING = "quest.side.vr.action.SHOW_PENDING_SYSTEM_UI"
    private const val EXTRA_PENDING_TOKEN = "quest.side.vr.extra.PENDING_SYSTEM_UI_TOKEN"

    private data class PendingLaunch(
        val intent: Intent,
        val onFailure: ((Exception) -> Unit)?
    )

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Insertion order is kept, so `entries.firstOrNull()` in the drain always takes the oldest
     * queued launch; keys are the tokens carried by wake intents.
     */
    private val pending = LinkedHashMap<String, PendingLaunch>()

    /**
     * Held weakly so this process-wide object does not keep a paused or destroyed activity alive;
     * only `onActivityResumed` sets it.
     */
    private var resumedActivity: WeakReference<AngularPocActivity>? = null
    /**
     * True from the moment a system screen is started until MelreDor resumes again or the start
     * throws; while true, nothing more is launched directly or drained.
     */
    private var systemUiOutstanding = false
    /**
     * Keeps at most one drain task posted on `mainHandler` at a time.
     */
    private var drainScheduled = false

    /**
     * Returns false only when a start or wake fails synchronously on the main thread. Queued,
     * started and reposted requests all return true, and later failures reach `onDeferredFailure`
     * instead.
     */
    fun launch(
        context: Context,
        target: Intent,
        onDeferredFailure: ((Exception) -> Unit)? = null
    ): Boolean {
        val routedTarget = AngularSystemUiRoutePolicy.sameTaskIntent(target)
        // Off the main thread the call is reposted and true is returned at once; a false result
        // from the reposted call is turned into an `IllegalStateException` for the callback.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            mainHandler.post {
                if (!launch(context, routedTarget, onDeferredFailure)) {
                    onDeferredFailure?.invoke(
                        IllegalStateException("Could not schedule the Android system screen")
                    )
                }
            }
            return true
        }

        // A still-referenced activity that is finishing or destroyed counts as no foreground, so
        // the policy chooses a queued path.
        val foreground = resumedActivity?.get()
            ?.takeIf { !it.isFinishing && !it.isDestroyed }
        return when (AngularSystemUiRoutePolicy.decision(foreground != null, systemUiOutstanding)) {
            AngularSystemUiRoutePolicy.Decision.LAUNCH_FROM_ACTIVITY -> {
                // Raised before the start and lowered again if it throws, so a failed start does
                // not block later launches until the next resume.
                systemUiOutstanding = true
                try {
                    foreground!!.startActivity(routedTarget)
                    true
                } catch (error: Exception) {
                    systemUiOutstanding = false
                    Log.w(TAG, "Could not launch Android system UI from MelreDor", error)
                    false
                }
            }
            AngularSystemUiRoutePolicy.Decision.QUEUE -> {
                // Waits for the next resume or matching wake intent to drain it; the callback
                // fires only if that later start throws.
                enqueue(routedTarget, onDeferredFailure)
                true
            }
            AngularSystemUiRoutePolicy.Decision.QUEUE_AND_WAKE -> {
                // `NEW_TASK` lets a non-activity `context` start the activity, and `SINGLE_TOP`
                // lets an existing top instance receive the wake through `onNewIntent`; the token
                // ties the wake to this queued entry.
                val token = enqueue(routedTarget, onDeferredFailure)
                val wake = Intent(context, AngularPocActivity::class.java)
                    .setAction(ACTION_SHOW_PENDING)
                    .putExtra(EXTRA_PENDING_TOKEN, token)
                    .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK or
                            Intent.FLAG_ACTIVITY_SINGLE_TOP
                    )
                try {
                    context.startActivity(wake)
                    true
                } catch (error: Exception) {
                    // The queued entry is dropped so it cannot launch later; the caller learns of
                    // the failure only through the false result.
                    pending.remove(token)
                    Log.w(TAG, "Could not bring MelreDor forward for Android system UI", error)
                    false
                }
            }
        }
    }

    /**
     * Resuming means any earlier system screen has returned, so the outstanding flag is cleared
     * and a drain is scheduled whether or not the intent was a wake.
     */
    fun onActivityResumed(activity: AngularPocActivity) {
        check(Looper.myLooper() == Looper.getMainLooper())
        resumedActivity = WeakReference(activity)
        systemUiOutstanding = false
        consumeWakeIntent(activity, activity.intent)
        scheduleDrain(activity)
    }

    /**
     * Drains only when the intent is a live wake and this instance is the resumed one; otherwise
     * the next `onActivityResumed` drains.
     */
    fun onActivityNewIntent(activity: AngularPocActivity, intent: Intent) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (consumeWakeIntent(activity, intent) && resumedActivity?.get() === activity) {
            scheduleDrain(activity)
        }
    }

    fun onActivityPaused(activity: AngularPocActivity) {
        check(Looper.myLooper() == Looper.getMainLooper())
        // The identity check keeps a late pause from an older instance from clearing a newer
        // resumed activity.
        if (resumedActivity?.get() === activity) resumedActivity = null
    }

    fun onActivityDestroyed(activity: AngularPocActivity) {
        check(Looper.myLooper() == Looper.getMainLooper())
        if (resumedActivity?.get() === activity) resumedActivity = null
    }

    private fun enqueue(target: Intent, onFailure: ((Exception) -> Unit)?): String {
        val token = UUID.randomUUID().toString()
        pending[token] = PendingLaunch(target, onFailure)
        return token
    }

    /**
     * Returns true only for a wake action whose token is still queued; a token that was already
     * drained or removed leaves `activity.intent` untouched.
     */
    private fun consumeWakeIntent(activity: AngularPocActivity, intent: Intent?): Boolean {
        if (intent?.action != ACTION_SHOW_PENDING) return false
        val token = intent.getStringExtra(EXTRA_PENDING_TOKEN) ?: return false
        if (!pending.containsKey(token)) return false
        // A pending/failed wake must never become a silent relaunch instruction.
        activity.intent = Intent(Intent.ACTION_MAIN).setClass(activity, AngularPocActivity::class.java)
        return true
    }

    /**
     * Posted work runs on a later main-loop turn, so the activity and the flag are checked again
     * there, not here.
     */
    private fun scheduleDrain(activity: AngularPocActivity) {
        if (drainScheduled || systemUiOutstanding || pending.isEmpty()) return
        drainScheduled = true
        mainHandler.post {
            drainScheduled = false
            // When the activity is no longer the live resumed one, the entry stays queued for the
            // next resume.
            if (
                resumedActivity?.get() !== activity ||
                activity.isFinishing ||
                activity.isDestroyed ||
                systemUiOutstanding
            ) return@post
            val launch = pending.entries.firstOrNull() ?: return@post
            // Removed before the start, so an entry that throws is reported once and not retried.
            // For example, with A and B queued, A is started and B waits until the resume clears
            // the outstanding flag.
            pending.remove(launch.key)
            systemUiOutstanding = true
            try {
                activity.startActivity(launch.value.intent)
            } catch (error: Exception) {
                systemUiOutstanding = false
                Log.w(TAG, "Could not launch queued Android system UI from MelreDor", error)
                launch.value.onFailure?.invoke(error)
                // After a failure, the next queued entry is tried on another posted turn.
                scheduleDrain(activity)
            }
        }
    }
}
