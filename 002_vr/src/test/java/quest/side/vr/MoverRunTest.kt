package quest.side.vr

import android.os.Looper
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import java.time.Duration
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.Config
import quest.side.vr.host.HostDevice
import quest.side.vr.host.HostHiddenApiBypass
import quest.side.vr.host.HostInstaller
import quest.side.vr.host.HostWebView
import stubs.adbd.AdbdStandIn
import stubs.casting.CastingServicePeer

/** A Mover run from the page against the adbd stand-in and the casting service's stand-in peer. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class, HostDevice::class,
        HostDevice.Linux::class, HostHiddenApiBypass::class, HostInstaller.Signing::class, HostInstaller.MappedFile::class],
    instrumentedPackages = ["org.lsposed.hiddenapibypass"],
)
class MoverRunTest {
    @get:Rule val folder = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var adbd: AdbdStandIn
    private lateinit var casting: CastingServicePeer

    @Before
    fun headset() {
        adbd = AdbdStandIn(0, folder.newFolder("adbd")).start()
        File("target/stubs/apks/casting.apk").copyTo(File(adbd.root, "system/com.oculus.magicislandcastingservice.apk"))
        controllers(left = IDLE)
        // Device controls paired as the installer does it.
        TestDevice.pair(adbd, ::await)
        casting = CastingServicePeer(adbd.root).start()
    }

    @After
    fun stop() {
        casting.stop()
        adbd.stop()
        HostDevice.root = File("target/stubs/adbd")
    }

    /**
     * Writes both controller lines: the left one with the given stick and buttons, the right one
     * at 512 512 and idle. The run test moves the left stick from 512 512 to 1024 512 to make the
     * pose change.
     */
    private fun controllers(left: String, stick: String = "512 512") =
        File(adbd.root, "controllers").writeText("left $stick 0.00 $left\nright 512 512 0.00 $IDLE\n")

    /** Lets time pass, the device clock in step, until [done]. */
    private fun await(done: () -> Boolean) {
        // Gives up after 30 seconds. Each round advances the main looper's clock by 20 ms and
        // sleeps 20 ms of real time, so worker threads keep in step with the looper's clock.
        val end = System.currentTimeMillis() + 30_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            Thread.sleep(20)
        }
    }

    /**
     * The method name doubles as the request id.
     */
    private fun call(method: String, params: String = "{}"): JSONObject =
        TestPage.call("melredorMoverHost", """{"id":"$method","method":"$method","params":$params}""")

    private fun stage(): JSONObject = call("status").getJSONObject("result")

    @Test
    fun aRunMovesThePoseForTheServiceAndStopRestoresTheHeadsetAndTheLeftMenuOrTheServiceLeavingEndsIt() {
        val page = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = WebView(page).also(page::setContentView)
        view.loadUrl("https://appassets.androidplatform.net/mover")
        // The host is built on this activity and view, and its bridge is installed and resumed
        // before any call is made.
        AngularMoverHost(page, view).apply { installBridge(); onResume() }
        // enter must report setup as ready before start is tried.
        assertEquals("ready", call("enter").getJSONObject("result").getString("setup"))
        controllers(left = IDLE, stick = "1024 512")
        // start needs confirmed set to true. The run counts as moving once the stage is active and
        // any recorded pose has a first value above 0.2.
        assertTrue(call("start", """{"confirmed":true}""").getBoolean("ok"))
        await { stage().getString("stage") == "active" && casting.poses.any { it[0] > 0.2f } }
        // While active, the guardian pause property must read 1. After stop, the port must be
        // empty and the pause back to 0.
        assertEquals("1", adbd.getprop("debug.oculus.guardian_pause"))
        call("stop")
        await { stage().getString("stage") == "idle" }
        assertEquals("", adbd.getprop("debug.oculus.magic.port"))
        assertEquals("0", adbd.getprop("debug.oculus.guardian_pause"))

        controllers(left = IDLE)
        // The second run is ended from the left controller rather than by stop.
        call("start", """{"confirmed":true}""")
        // A press counts from a snapshot that saw the button up.
        await { stage().getString("controllers").startsWith("Headset input") }
        // Only the b(0) token changes, to B(1); the run must then go idle with the Left Menu
        // message.
        controllers(left = IDLE.replace("b(0)", "B(1)"))
        await { stage().getString("stage") == "idle" }
        assertEquals("Left Menu button pressed. Mover stopped safely.", stage().getString("message"))

        controllers(left = IDLE)
        call("start", """{"confirmed":true}""")
        await { stage().getString("stage") == "active" }
        // The third run loses the peer while active. It must end in error with the port and
        // guardian pause restored, exactly as after stop.
        casting.stop()
        await { stage().getString("stage") == "error" }
        assertEquals("Magic Island closed the Mover connection.", stage().getString("message"))
        assertEquals("", adbd.getprop("debug.oculus.magic.port"))
        assertEquals("0", adbd.getprop("debug.oculus.guardian_pause"))
    }

    private companion object {
        /**
         * Controller state for a hand with nothing pressed; the tests change only its b(0) token.
         */
        const val IDLE = "tr(0) tp(0) b0(0) b1(0) h(0) b(0) g(0)"
    }
}
