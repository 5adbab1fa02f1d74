/*
 * Stores the headset-startup feature in one private SharedPreferences file and moves it through
 * its lifecycle. setEnabled resets the attempt keys, and beginAttempt opens one attempt per boot,
 * keyed by the global boot count. confirmRecovery turns that attempt into a user-confirmed
 * recovery, and the record and mark methods update state, detail and flags as it proceeds. The
 * read-side checks pass the stored values and the current boot count to BootStartupPolicy. Most
 * writers are @Synchronized on this object and use commit, so a claim is on disk before the method
 * returns, and observe lets listeners watch the same file.
 */
package quest.side.vr.boot

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.SystemClock
import android.provider.Settings

import quest.side.vr.devicecontrols.DeviceControlProvisioningState
import quest.side.vr.devicecontrols.LocalAdbSessionManager

/** Persistence for the headset-startup feature. */
object BootStartupPreferences {
    private const val NAME = "melredor_boot_startup"

    /**
     * Always uses the application context, so an activity and the service get the same preferences
     * file.
     */
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences(NAME, Context.MODE_PRIVATE)

    fun isEnabled(context: Context): Boolean =
        prefs(context).getBoolean("enabled", false)

    @Synchronized
    fun setEnabled(context: Context, enabled: Boolean) {
        val preferences = prefs(context)
        // Writes only when the value changes, so enabling an already enabled feature keeps the
        // current attempt; an actual change clears every per-attempt key so the next boot starts
        // clean.
        if (preferences.getBoolean("enabled", false) != enabled) {
            val saved = preferences.edit()
                .putBoolean("enabled", enabled)
                .putString("state", if (enabled) "ready" else "disabled")
                .putString(
                    "detail",
                    if (enabled) "MelreDor will try to open after the next headset restart."
                    else "Open on headset startup is off.",
                )
                .remove("attempt_boot")
                .remove("attempt_elapsed")
                .remove("attempt_finished")
                .remove("launch_attempted")
                .remove("explanation_attempted")
                .remove("recovery_confirmed")
                .remove("window_opened")
                .remove("resume_outcome")
                .remove("optimizer_resumed")
            // commit is synchronous; if it fails, check throws IllegalStateException instead of
            // letting the caller believe the toggle was saved.
            check(saved.commit()) { "Could not save the headset startup preference." }
        }

        // Runs even when the stored value was already false, so turning the feature off always
        // asks BootStartupService to stop.
        if (!enabled) {
            context.applicationContext.stopService(
                Intent(context, BootStartupService::class.java),
            )
        }
    }

    @Synchronized
    fun readStatus(context: Context): BootStartupStatus {
        val preferences = prefs(context)
        val enabled = preferences.getBoolean("enabled", false)
        // The getString defaults match the text setEnabled writes, so a file that was never saved
        // still gives a non-null state and detail for !!; a last_attempt_at of 0 becomes null.
        return BootStartupStatus(
            enabled = enabled,
            state = preferences.getString("state", if (enabled) "ready" else "disabled")!!,
            detail = preferences.getString(
                "detail",
                if (enabled) "MelreDor will try to open after the next headset restart."
                else "Open on headset startup is off.",
            )!!,
            lastAttemptAt = preferences.getLong("last_attempt_at", 0L).takeIf { it > 0L },
            optimizerResumed = preferences.getBoolean("optimizer_resumed", false),
        )
    }

    /** Reads and clears the optimizer-resumed flag. */
    @Synchronized
    fun consumeOptimizerResumed(context: Context): Boolean {
        val preferences = prefs(context)
        // Returns true only if the flag was set and clearing it committed, so the caller that gets
        // true is the one that took the flag.
        if (!preferences.getBoolean("optimizer_resumed", false)) return false
        return preferences.edit().putBoolean("optimizer_resumed", false).commit()
    }

    @Synchronized
    fun beginAttempt(context: Context): Long? {
        val preferences = prefs(context)
        if (!preferences.getBoolean("enabled", false)) return null

        // BOOT_COUNT changes with every boot; -1 is the fallback when it cannot be read.
        val bootCount = Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.BOOT_COUNT,
            -1,
        )
        // Without a boot count the attempt cannot be tied to a boot, so it is recorded as finished
        // and no start time is returned.
        if (bootCount < 0) {
            record(
                context,
                "failed",
                "Could not identify this headset boot. Open MelreDor to reconnect.",
                finished = true,
            )
            return null
        }

        // Within the same boot, a finished attempt gives null; otherwise the original start time
        // comes back, so repeated calls share one five-minute window instead of restarting it.
        if (preferences.getInt("attempt_boot", -1) == bootCount) {
            if (preferences.getBoolean("attempt_finished", false)) return null
            return preferences.getLong("attempt_elapsed", -1L)
        }

        // elapsedRealtime counts from boot, so it only compares with readings from the boot stored
        // beside it; last_attempt_at uses wall-clock time and is read back as lastAttemptAt.
        val startedAt = SystemClock.elapsedRealtime()
        // A new boot resets every per-attempt flag and clears the resume and optimizer results.
        val started = preferences.edit()
            .putInt("attempt_boot", bootCount)
            .putLong("attempt_elapsed", startedAt)
            .putLong("last_attempt_at", System.currentTimeMillis())
            .putBoolean("attempt_finished", false)
            .putBoolean("launch_attempted", false)
            .putBoolean("explanation_attempted", false)
            .putBoolean("recovery_confirmed", false)
            .putBoolean("window_opened", false)
            .remove("resume_outcome")
            .remove("optimizer_resumed")
            .putString("state", "connecting")
            .putString("detail", "Checking the headset connection…")
            .commit()
        // Gives null if the commit failed, so callers never act on an attempt that was not stored.
        return startedAt.takeIf { started }
    }

    @Synchronized
    fun confirmRecovery(context: Context): Boolean {
        val preferences = prefs(context)
        if (!preferences.getBoolean("enabled", false)) return false
        val bootCount = Settings.Global.getInt(
            context.contentResolver,
            Settings.Global.BOOT_COUNT,
            -1,
        )
        if (bootCount < 0) return false
        // Starts over when the attempt is from an older boot, is finished, or is past five
        // minutes: attempt_elapsed 1,000 with now at 400,000 leaves 0 ms.
        if (BootStartupPolicy.needsFreshUserAttempt(
                currentBoot = bootCount,
                attemptBoot = preferences.getInt("attempt_boot", -1),
                finished = preferences.getBoolean("attempt_finished", false),
                startedAtElapsed = preferences.getLong("attempt_elapsed", -1L),
                nowElapsed = SystemClock.elapsedRealtime(),
            )
        ) {
            // Removing attempt_boot first makes beginAttempt's same-boot check fail, so it writes
            // a fresh attempt instead of returning the old one or null.
            if (!preferences.edit().remove("attempt_boot").commit()) return false
            if (beginAttempt(context) == null) return false
        }
        // Also sets explanation_attempted, so claimExplanationLaunch returns false for the rest of
        // this attempt.
        return preferences.edit()
            .putBoolean("recovery_confirmed", true)
            .putBoolean("explanation_attempted", true)
            .putString("state", "connecting")
            .putString("detail", "Connecting to the headset. Tap Allow if Android asks.")
            .commit()
    }

    /**
     * Not synchronized; reads the current values and leaves the decision to
     * BootStartupPolicy.canRecover.
     */
    fun canRecover(context: Context): Boolean {
        val preferences = prefs(context)
        return BootStartupPolicy.canRecover(
            enabled = preferences.getBoolean("enabled", false),
            currentBoot = Settings.Global.getInt(
                context.contentResolver,
                Settings.Global.BOOT_COUNT,
                -1,
            ),
            attemptBoot = preferences.getInt("attempt_boot", -1),
            confirmed = preferences.getBoolean("recovery_confirmed", false),
            finished = preferences.getBoolean("attempt_finished", false),
        )
    }

    /** Combines the stored policy state with the local ADB session and provisioning state. */
    fun shouldExplain(context: Context): Boolean {
        val preferences = prefs(context)
        // The "disabled" default keeps a state that was never written out of the listed explaining
        // states.
        if (!BootStartupPolicy.shouldExplain(
                enabled = preferences.getBoolean("enabled", false),
                currentBoot = Settings.Global.getInt(
                    context.contentResolver,
                    Settings.Global.BOOT_COUNT,
                    -1,
                ),
                attemptBoot = preferences.getInt("attempt_boot", -1),
                explanationAttempted = preferences.getBoolean(
                    "explanation_attempted",
                    false,
                ),
                windowOpened = preferences.getBoolean("window_opened", false),
                state = preferences.getString("state", "disabled")!!,
            )
        ) return false

        // After the stored checks pass, it also needs setupPermission true, ready false and
        // provisioning available.
        val status = LocalAdbSessionManager.status(context)
        return status.setupPermission &&
            !status.ready &&
            DeviceControlProvisioningState.isAvailable(context)
    }

    @Synchronized
    fun claimExplanationLaunch(context: Context): Boolean {
        val preferences = prefs(context)
        // One-shot claim: the first caller in an attempt sets the flag and gets true, while later
        // callers, and any caller while disabled, get false until beginAttempt or setEnabled
        // resets it.
        if (!preferences.getBoolean("enabled", false) ||
            preferences.getBoolean("explanation_attempted", false)
        ) return false
        return preferences.edit().putBoolean("explanation_attempted", true).commit()
    }

    fun windowOpened(context: Context): Boolean =
        prefs(context).getBoolean("window_opened", false)

    fun markWindowOpened(context: Context) {
        // Once set, shouldExplain returns false for the rest of the attempt; beginAttempt and
        // setEnabled reset it.
        prefs(context).edit().putBoolean("window_opened", true).commit()
    }

    fun observe(
        context: Context,
        listener: SharedPreferences.OnSharedPreferenceChangeListener,
    ) {
        prefs(context).registerOnSharedPreferenceChangeListener(listener)
    }

    fun stopObserving(
        context: Context,
        listener: SharedPreferences.OnSharedPreferenceChangeListener,
    ) {
        prefs(context).unregisterOnSharedPreferenceChangeListener(listener)
    }

    @Synchronized
    fun record(context: Context, state: String, detail: String, finished: Boolean = false) {
        val preferences = prefs(context)
        // Calls after the feature is turned off change nothing, so setEnabled's disabled text
        // stays; since finished defaults to false, a call that omits it marks the attempt
        // unfinished again.
        if (!preferences.getBoolean("enabled", false)) return
        preferences.edit()
            .putString("state", state)
            .putString("detail", detail)
            .putBoolean("attempt_finished", finished)
            .commit()
    }

    /** Sets the optimizer-resumed flag. */
    @Synchronized
    fun markOptimizerResumed(context: Context) {
        // Read back by readStatus and taken once by consumeOptimizerResumed; beginAttempt and a
        // change in setEnabled remove it.
        prefs(context).edit().putBoolean("optimizer_resumed", true).commit()
    }

    fun resumeOutcome(context: Context): String? =
        prefs(context).getString("resume_outcome", null)

    /** Stores the resume outcome. */
    @Synchronized
    fun markResumeOutcome(context: Context, outcome: String) {
        // A later call overwrites the earlier outcome; beginAttempt and a change in setEnabled
        // remove it.
        prefs(context).edit().putString("resume_outcome", outcome).commit()
    }

    @Synchronized
    fun claimWindowLaunch(context: Context): Boolean {
        // Same one-shot pattern as claimExplanationLaunch, applied to launch_attempted.
        val preferences = prefs(context)
        if (!preferences.getBoolean("enabled", false) ||
            preferences.getBoolean("launch_attempted", false)
        ) return false
        return preferences.edit().putBoolean("launch_attempted", true).commit()
    }

    @Synchronized
    fun releaseUnexecutedWindowLaunch(context: Context) {
        // Undoes claimWindowLaunch, so the next claim in the same attempt can return true again.
        prefs(context).edit().putBoolean("launch_attempted", false).commit()
    }
}
