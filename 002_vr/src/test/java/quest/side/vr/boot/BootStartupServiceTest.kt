/*
 * Runs headset startup from end to end against AdbdStandIn. Each test pairs Device Controls
 * through TestDevice and enables startup, simulates a boot, then polls until the recorded status
 * or a notification reaches the expected value. boot() sends BOOT_COMPLETED and builds and starts
 * BootStartupService through Robolectric only if the receiver asked for it; otherwise service
 * stays null. until advances the main looper's clock 100 ms per round within a 30-second
 * wall-clock limit. The tests cover: optimizer properties showing up on the device, the wait on
 * the optimizer lock, the launcher start recorded by am, and the timeout path when the device is
 * unreachable.
 */
package quest.side.vr.boot

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import quest.side.vr.TestDevice
import quest.side.vr.host.HostDevice
import quest.side.vr.host.HostHiddenApiBypass
import stubs.adbd.AdbdStandIn

/** Headset startup: the boot broadcast, the service's recovery, the optimizer script and the launch. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [HostDevice::class, HostDevice.Linux::class, HostHiddenApiBypass::class],
    instrumentedPackages = ["org.lsposed.hiddenapibypass"],
)
class BootStartupServiceTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adbd: AdbdStandIn
    /**
     * Stays null unless boot() found a started service. stop() destroys it only in that case.
     */
    private var service: ServiceController<BootStartupService>? = null

    /** Device Controls set up as the installer does it, and startup turned on from the page. */
    @Before
    fun pairedAndEnabled() {
        adbd = AdbdStandIn(0, folder.newFolder("adbd")).start()
        // Passing until means pairing is waited on with the same loop that advances the looper
        // clock.
        TestDevice.pair(adbd, ::until)
        BootStartupPreferences.setEnabled(app, true)
    }

    @After
    fun stop() {
        service?.destroy()
        adbd.stop()
        // HostDevice.root is shared static state. It points back at target/stubs/adbd because the
        // TemporaryFolder that held this test's root is deleted after the test.
        HostDevice.root = File("target/stubs/adbd")
    }

    /** The headset restarts: the system counts the boot and sends BOOT_COMPLETED. */
    private fun boot() {
        // The boot count is written before the broadcast, as the system does on a restart.
        Settings.Global.putInt(app.contentResolver, Settings.Global.BOOT_COUNT, 1)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // Idling the main looper delivers the broadcast to the app's receiver.
        shadowOf(Looper.getMainLooper()).idle()
        // If the receiver started no service, boot() returns early. disabledStartupIgnoresTheBoot
        // relies on this to find service still null.
        val started = shadowOf(app).nextStartedService ?: return
        // Runs onCreate, then onStartCommand with flags 0 and start id 1.
        service = Robolectric.buildService(BootStartupService::class.java, started).create().startCommand(0, 1)
    }

    private fun until(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            // The check runs before each wait, so a stuck test fails with the last recorded status
            // in its message.
            check(System.currentTimeMillis() < end) { "still ${BootStartupPreferences.readStatus(app)}" }
            // idleFor moves Robolectric's clock so the service's delayed work runs. The sleep
            // gives background threads real time to progress.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(10)
        }
    }

    private fun state() = BootStartupPreferences.readStatus(app).state

    /**
     * Returns the android.text extra of the active notification with that id, or null when none is
     * posted.
     */
    private fun notification(id: Int): String? = app.getSystemService(NotificationManager::class.java)
        .activeNotifications.firstOrNull { it.id == id }?.notification?.extras?.getCharSequence("android.text")?.toString()

    @Test
    fun bootResumesTheOptimizerThenAsksAmToOpenTheLauncher() {
        adbd.file("/data/local/tmp/melredor-optimizer/properties").apply { parentFile!!.mkdirs() }
            .writeText("debug.oculus.cpuLevel=4\ndebug.oculus.refreshRate=90\n")
        boot()
        // Success needs both the "complete" state and notification 4_201 gone.
        until { state() == "complete" && notification(4_201) == null }
        assertEquals("MelreDor launch requested. Game Optimizer resumed after restart.", BootStartupPreferences.readStatus(app).detail)
        // The values from the properties file must now be device properties.
        assertEquals("4" to "90", adbd.getprop("debug.oculus.cpuLevel") to adbd.getprop("debug.oculus.refreshRate"))
        assertTrue(File(adbd.root, "am").readText().contains(
            "start -W -a android.intent.action.MAIN -c android.intent.category.LAUNCHER -n quest.side.vr/quest.side.vr.AngularPocActivity -f 0x10000000",
        ))
        // The resumed flag is set after a successful resume. The assertion fails unless
        // consumeOptimizerResumed returns true.
        assertTrue(BootStartupPreferences.consumeOptimizerResumed(app))
    }

    @Test
    fun disabledStartupIgnoresTheBoot() {
        // With startup turned off, the boot starts no service and the state reads "disabled".
        BootStartupPreferences.setEnabled(app, false)
        boot()
        assertNull(service)
        assertEquals("disabled", state())
    }

    @Test
    fun aBusyOptimizerIsWaitedFor() {
        // mkdirs makes the lock a directory. The properties file sits beside it in the optimizer
        // folder.
        val lock = adbd.file("/data/local/tmp/melredor-optimizer/lock").apply { mkdirs() }
        File(lock.parentFile, "properties").writeText("debug.oculus.cpuLevel=4\n")
        boot()
        // While the lock exists, notification 4_201 shows the waiting text and the state stays
        // "resuming".
        until { notification(4_201) == "Waiting for the current Game Optimizer change to finish…" }
        assertEquals("resuming", state())
        // Removing the lock lets the waiting resume finish and apply cpuLevel 4.
        lock.delete()
        until { state() == "complete" }
        assertEquals("4", adbd.getprop("debug.oculus.cpuLevel"))
    }

    @Test
    fun withTheHeadsetUnreachableTheAttemptExplainsItselfThenTimesOut() {
        // Stopping the adbd before the boot leaves the service no headset to reach.
        adbd.stop()
        boot()
        var prompt: Intent? = null
        // nextStartedActivity removes the intent it returns. The also block keeps the prompt
        // intent so it can be checked after the loop.
        until { state() == "waiting_continue" && shadowOf(app).nextStartedActivity?.also { prompt = it } != null }
        assertTrue(prompt!!.getBooleanExtra("quest.side.vr.boot.EXPLAIN_BOOT", false))
        // One jump of five minutes on the looper clock brings the attempt to its timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5))
        until { notification(4_202) != null }
        // The timeout records "timed_out" and posts notification 4_202, which asks the user to
        // continue.
        assertEquals("timed_out", state())
        assertEquals("Open the MelreDor startup notification to continue connecting.", notification(4_202))
    }
}
