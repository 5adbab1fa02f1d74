/*
 * Checks that the boot startup prompt in AngularPocActivity follows the startup status kept by
 * BootStartupPreferences. The setup method puts the app where this boot's attempt waits for the
 * user: WRITE_SECURE_SETTINGS granted, an RSA identity key and a 64-character recovery proof on
 * disk, a boot count, no ready local ADB session, startup enabled and a "waiting_continue" record.
 * The test then moves the status through confirmRecovery, a finished "timed_out" record and
 * markWindowOpened. After each change it idles the main looper, so the activity's views have
 * caught up before they are checked.
 */
package quest.side.vr.boot

import android.Manifest
import android.app.Application
import android.content.Intent
import android.provider.Settings
import android.view.View
import android.widget.TextView
import java.io.File
import java.security.KeyPairGenerator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper
import quest.side.vr.AngularPocActivity
import quest.side.vr.R
import quest.side.vr.TestPage
import quest.side.vr.devicecontrols.DeviceControlPersistentStateLayout
import quest.side.vr.devicecontrols.LocalAdbSessionManager
import quest.side.vr.devicecontrols.recovery.LocalAdbRecoveryResult
import quest.side.vr.host.HostHiddenApiBypass
import quest.side.vr.host.HostWebView

/**
 * The HostWebView and HostHiddenApiBypass shadows let AngularPocActivity build its WebView page
 * under Robolectric. instrumentedPackages makes Robolectric instrument the
 * org.lsposed.hiddenapibypass classes, so the shadow can apply to them.
 */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class, HostHiddenApiBypass::class],
    instrumentedPackages = ["org.lsposed.hiddenapibypass"],
)
class BootStartupPromptTest {
    private val app: Application = RuntimeEnvironment.getApplication()

    /** This boot's attempt waits for the user: Device Controls is set up, its session not ready. */
    @Before
    fun waitForTheUser() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_SECURE_SETTINGS)
        // Device Controls counts as set up from files under the no-backup identity directory: a
        // private key and a recovery proof named for "boot".
        val identity = DeviceControlPersistentStateLayout.identityDirectory(app.noBackupFilesDir).apply { mkdirs() }
        File(identity, DeviceControlPersistentStateLayout.PRIVATE_KEY_FILE_NAME)
            .writeBytes(KeyPairGenerator.getInstance("RSA").apply { initialize(1024) }.generateKeyPair().private.encoded)
        File(identity, DeviceControlPersistentStateLayout.recoveryProofFileName("boot")).writeText("a".repeat(64))
        // The boot count is fixed at 3 before the attempt below is begun.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 3)
        // The restart ended the local ADB session that an earlier test in this sandbox may have left.
        LocalAdbSessionManager.publishRecovery(LocalAdbRecoveryResult.ApprovalRequired)
        // The order matches a real attempt: enable startup, begin the attempt, claim the
        // explanation launch, then record the waiting status with its detail.
        BootStartupPreferences.setEnabled(app, true)
        BootStartupPreferences.beginAttempt(app)
        BootStartupPreferences.claimExplanationLaunch(app)
        BootStartupPreferences.record(app, "waiting_continue", "Open MelreDor and continue to reconnect after restart.")
    }

    @Test
    fun thePromptShowsOverTheLauncherAndContinueSendsTheContinuation() {
        val intent = BootStartupPrompt.intent(app)
        // The prompt intent carries the EXPLAIN_BOOT extra. A copy without it must not make
        // shouldShow true, so showing the prompt depends on that extra.
        assertFalse(BootStartupPrompt.shouldShow(app, Intent(intent).apply { removeExtra("quest.side.vr.boot.EXPLAIN_BOOT") }))
        // Clears the page log so the final await can only match a load made by this activity.
        HostWebView.PAGE.clear()
        val activity = Robolectric.buildActivity(AngularPocActivity::class.java, intent).setup().get()
        val action = activity.findViewById<TextView>(R.id.sq_startup_action)
        assertEquals("Continue", action.text)

        action.performClick()
        // nextStartedService only reads the intent that Robolectric recorded. No service runs, so
        // the status below is set by hand.
        assertEquals(BootStartupService.ACTION_CONTINUE, shadowOf(app).nextStartedService.action)

        BootStartupPreferences.confirmRecovery(app)
        // Without this idle the status change is not yet shown and the text check would fail.
        ShadowLooper.idleMainLooper()
        assertEquals("Connecting…", activity.findViewById<TextView>(R.id.sq_startup_status).text)
        assertEquals(View.GONE, action.visibility)

        // A finished "timed_out" record brings the action button back with the label Retry.
        BootStartupPreferences.record(app, "timed_out", "Headset startup timed out.", finished = true)
        ShadowLooper.idleMainLooper()
        assertEquals("Retry", action.text)
        assertEquals(View.VISIBLE, action.visibility)

        BootStartupPreferences.markWindowOpened(app)
        ShadowLooper.idleMainLooper()
        // Once the window counts as opened, the startup action view is gone from the hierarchy,
        // not just hidden.
        assertNull(activity.findViewById(R.id.sq_startup_action))
        // The page must load the bundled index.html from the appassets host. await throws
        // AssertionError if that does not happen within 10 seconds.
        TestPage.await("page load: https://appassets.androidplatform.net/assets/www/index.html -> ")
    }
}
