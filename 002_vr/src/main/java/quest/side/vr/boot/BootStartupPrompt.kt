/*
 * Builds an overlay card in code over an activity's content and keeps it in step with the startup
 * attempt stored in BootStartupPreferences. show adds the views once, registers a preference
 * listener and refreshes; after that, every preference change refreshes again. refresh reads the
 * state, sets the status text and picks Continue or Retry. Once the window has opened or the state
 * is one it does not explain, it closes the overlay and calls onDismiss. close unregisters the
 * listener and removes the view, so a later show builds a fresh overlay.
 */
package quest.side.vr.boot

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.res.ColorStateList
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView
import quest.side.vr.R

/**
 * The headset-startup explanation shown over AngularPocActivity while an attempt waits for the
 * user or is in progress. It shows the attempt's state; Continue (Retry once the attempt failed or
 * timed out) sends BootStartupService.ACTION_CONTINUE. It dismisses itself once the app's window
 * opened or the attempt left the states it explains.
 */
class BootStartupPrompt(
    private val activity: Activity,
    private val onDismiss: () -> Unit,
) {
    /**
     * Non-null exactly while the overlay is attached. It stops show from adding the views twice
     * and makes refresh do nothing after close.
     */
    private var root: View? = null
    /**
     * Assigned in show before root is set, so refresh, which returns while root is null, never
     * reads them uninitialised.
     */
    private lateinit var status: TextView
    private lateinit var action: Button

    // Held here, because SharedPreferences keeps its listeners weakly.
    private val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ -> refresh() }

    fun show() {
        if (root != null) return
        val density = activity.resources.displayMetrics.density
        // Converts dp to pixels by truncating: at density 1.5, dp(12) is 18 and dp(1) is 1.
        fun dp(value: Int) = (value * density).toInt()
        fun text(size: Float, color: Int) = TextView(activity).apply {
            textSize = size
            setTextColor(activity.getColor(color))
            setPadding(0, 0, 0, dp(12))
        }
        status = text(16f, R.color.sq_startup_fg).apply { id = R.id.sq_startup_status }
        action = Button(activity).apply {
            id = R.id.sq_startup_action
            setTextColor(activity.getColor(R.color.sq_startup_primary_fg))
            background = RippleDrawable(
                ColorStateList.valueOf(activity.getColor(R.color.sq_startup_ripple)),
                GradientDrawable().apply {
                    setColor(activity.getColor(R.color.sq_startup_primary))
                    cornerRadius = dp(8).toFloat()
                },
                null,
            )
            // Continue and Retry send the same ACTION_CONTINUE; only the label differs.
            setOnClickListener {
                activity.startForegroundService(
                    Intent(activity, BootStartupService::class.java)
                        .setAction(BootStartupService.ACTION_CONTINUE),
                )
            }
        }
        val card = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(dp(24), dp(24), dp(24), dp(24))
            background = GradientDrawable().apply {
                setColor(activity.getColor(R.color.sq_startup_surface))
                cornerRadius = dp(12).toFloat()
                // coerceAtLeast(1) keeps the border at one pixel at densities below 1, where dp(1)
                // truncates to 0.
                setStroke(dp(1).coerceAtLeast(1), activity.getColor(R.color.sq_startup_border))
            }
            addView(text(22f, R.color.sq_startup_fg).apply {
                setText(R.string.sq_startup_title)
                setTypeface(typeface, Typeface.BOLD)
            })
            addView(text(16f, R.color.sq_startup_fg_muted).apply { setText(R.string.sq_startup_body) })
            addView(status)
            addView(action)
        }
        val overlay = FrameLayout(activity).apply {
            setBackgroundColor(activity.getColor(R.color.sq_startup_bg))
            // Touches stop here instead of reaching the window below.
            isClickable = true
            // The card is 480 dp wide and as tall as its content, centred in the full-screen
            // overlay.
            addView(card, FrameLayout.LayoutParams(dp(480), ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        }
        activity.addContentView(
            overlay,
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT),
        )
        // root is set only after the view is added and before observing starts, so the refresh
        // below passes its guard.
        root = overlay
        BootStartupPreferences.observe(activity, listener)
        // Applies the current state at once, which may already close the prompt and call onDismiss
        // before show returns.
        refresh()
    }

    /** Removes the prompt without calling onDismiss; the caller goes on by itself. */
    fun close() {
        val view = root ?: return
        // Cleared first, so a second close or a late listener callback's refresh does nothing.
        root = null
        BootStartupPreferences.stopObserving(activity, listener)
        (view.parent as? ViewGroup)?.removeView(view)
    }

    private fun refresh() {
        if (root == null) return
        val state = BootStartupPreferences.readStatus(activity).state
        // The state "waiting_continue" keeps the prompt, with no status line and Continue showing.
        // "failed" keeps it, with error-coloured text and Retry. A state missing from the map, or
        // an opened window, dismisses it.
        if (BootStartupPreferences.windowOpened(activity) ||
            (state != "waiting_continue" && state !in STATUS_TEXT)
        ) {
            close()
            onDismiss()
            return
        }
        val failed = state == "failed" || state == "timed_out"
        // For "waiting_continue" there is no entry, so the text is empty and the next line hides
        // it.
        status.text = STATUS_TEXT[state]?.let(activity::getString).orEmpty()
        status.visibility = if (state in STATUS_TEXT) View.VISIBLE else View.GONE
        status.setTextColor(activity.getColor(if (failed) R.color.sq_startup_error else R.color.sq_startup_fg))
        action.setText(if (failed) R.string.sq_startup_retry else R.string.sq_startup_continue)
        action.visibility = if (failed || state == "waiting_continue") View.VISIBLE else View.GONE
    }

    companion object {
        /**
         * Only intent() sets this extra, and shouldShow needs it to be true.
         */
        private const val EXTRA_EXPLAIN_BOOT = "quest.side.vr.boot.EXPLAIN_BOOT"

        /**
         * Maps the explained states to their status strings. "waiting_continue" has no entry, so
         * refresh keeps the prompt for it only through its own check.
         */
        private val STATUS_TEXT = mapOf(
            "connecting" to R.string.sq_startup_connecting,
            "waiting_wifi" to R.string.sq_startup_waiting_wifi,
            "waiting_approval" to R.string.sq_startup_waiting_approval,
            "resuming" to R.string.sq_startup_resuming,
            "opening" to R.string.sq_startup_opening,
            "failed" to R.string.sq_startup_failed,
            "timed_out" to R.string.sq_startup_timed_out,
        )

        /** True for an intent from intent() while this boot's attempt still needs explaining. */
        fun shouldShow(context: Context, intent: Intent?): Boolean =
            intent?.getBooleanExtra(EXTRA_EXPLAIN_BOOT, false) == true &&
                BootStartupPreferences.shouldExplain(context)

        /** Opens AngularPocActivity with the explanation, from the service or its notification. */
        fun intent(context: Context): Intent =
            Intent().setClassName(context, "quest.side.vr.AngularPocActivity")
                .putExtra(EXTRA_EXPLAIN_BOOT, true)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
