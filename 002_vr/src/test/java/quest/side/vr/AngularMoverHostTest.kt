/*
 * Tests AngularMoverHost on a plain AppCompatActivity whose WebView is pointed at the mover page
 * before the host bridge is installed and resumed. Requests on "melredorMoverHost" use the method
 * name as their id. The tests check the status snapshot returned by each control, refusal once the
 * view shows another page, and settings that are stored in the "mover_settings" preferences and
 * range-checked.
 */
package quest.side.vr

import android.content.Context
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import quest.side.vr.host.HostWebView
import quest.side.vr.mover.MoverSettings

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class])
class AngularMoverHostTest {
    private lateinit var activity: AppCompatActivity
    private lateinit var view: WebView

    @Before
    fun open() {
        HostWebView.PAGE.clear()
        activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        view = WebView(activity).also(activity::setContentView)
        // Loaded before the bridge is installed, so the host starts out on the mover page.
        view.loadUrl("https://appassets.androidplatform.net/mover")
        // As AngularPocActivity makes it, and resumes it with itself.
        AngularMoverHost(activity, view).apply { installBridge(); onResume() }
    }

    /**
     * The id is the method name, so repeated calls to one method share an id.
     */
    private fun call(method: String, params: String = "{}"): JSONObject =
        TestPage.call("melredorMoverHost", """{"id":"$method","method":"$method","params":$params}""")

    @Test
    fun statusEnterRefreshAndLeaveAnswerWithTheSnapshotAndOtherPagesAreRefused() {
        val status = call("status").getJSONObject("result")
        assertEquals("idle", status.getString("stage"))
        // Without setup, the snapshot reports setup as "required", and enter, refreshSetup and
        // leave all keep reporting it.
        assertEquals("required", status.getString("setup"))
        for (method in listOf("enter", "refreshSetup", "leave")) {
            assertEquals("required", call(method).getJSONObject("result").getString("setup"))
        }
        // Once the view's URL is another page, controls are refused with the message checked
        // below.
        view.loadUrl("https://appassets.androidplatform.net/library")
        val refused = call("enter")
        assertFalse(refused.getBoolean("ok"))
        assertEquals("Open the Mover page to use this control.", refused.getJSONObject("error").getString("message"))
    }

    @Test
    fun settingsAreStoredAndEchoedAndAnOutOfRangeSpeedIsRefused() {
        val wanted = """{"lookMode":"headset_calibration","speed":5,"smooth":false,"invert":true}"""
        val echoed = call("settings", wanted).getJSONObject("result").getJSONObject("settings")
        // Compared as text, so the echo must keep the keys in the order they were sent.
        assertEquals(JSONObject(wanted).toString(), echoed.toString())
        // The stored settings are read straight from the preferences file to confirm they were
        // persisted, not just echoed.
        val stored = MoverSettings.read(activity.getSharedPreferences("mover_settings", Context.MODE_PRIVATE))
        assertEquals(MoverSettings("headset_calibration", 5, smooth = false, invert = true), stored)
        // A speed of 11 is refused, and the status afterwards still shows the stored speed of 5.
        assertFalse(call("settings", """{"lookMode":"right_thumbstick","speed":11,"smooth":true,"invert":false}""").getBoolean("ok"))
        assertEquals(5, call("status").getJSONObject("result").getJSONObject("settings").getInt("speed"))
    }
}
