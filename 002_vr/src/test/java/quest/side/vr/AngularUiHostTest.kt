/*
 * Drives AngularUiHost's page bridge under Robolectric on a landscape 1280x720 screen with the
 * HostWebView shadows. Each test sends a JSON request to the page's melredorUiHost object, then
 * waits for the script or message the host sends back to the page. The open step builds a page
 * through TestPage, and installBridge must succeed before any test runs. Overlays and toasts are
 * rendered by calls into the page. Payloads the validator rejects are answered with ok false.
 * Native overlay and toast actions are relayed back to the page or to the clipboard.
 */
package quest.side.vr

import android.content.ClipboardManager
import android.content.Context
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import quest.side.vr.host.HostWebView

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w1280dp-h720dp-land-mdpi",
    shadows = [HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class],
)
class AngularUiHostTest {
    private lateinit var host: AngularUiHost
    private lateinit var context: Context

    @Before
    fun open() {
        val (activity, root, view) = TestPage.open()
        context = activity
        host = AngularUiHost(root, view)
        assertTrue(host.installBridge())
    }

    /**
     * Builds a showOverlay request that uses the kind as both id and kind. The 300x200 bounds at
     * (100,50) fit inside the 1280x720 viewport, which matches the screen qualifier. The payload
     * is spliced in raw, so it must already be a JSON object.
     */
    private fun show(kind: String, payload: String) = TestPage.call(
        "melredorUiHost",
        """{"id":"$kind","method":"showOverlay","params":{"kind":"$kind","payload":$payload,
           "bounds":{"x":100,"y":50,"width":300,"height":200,"viewportWidth":1280,"viewportHeight":720}}}""",
    )

    @Test
    fun eachOverlayRendersItsPayloadAndAnActionReachesThePage() {
        // This strings fragment is spliced into four of the payloads; sourceWarning is sent
        // without it.
        val strings = """"strings":{"close":"Close"}"""
        val overlays = mapOf(
            "deviceMenu" to """{$strings,"activeSerial":null,"devices":[{"serial":"HS1","aliasKey":"HS1",
                "hardwareSerial":null,"displayName":"Headset","manufacturer":"","vendor":"unknown","model":"",
                "transport":"usb","isActive":true,"isIdle":true,"batteryLevel":80,"batteryCharging":null,
                "freeSpaceLabel":null,"storageUsedPercent":null,
                "transports":[{"serial":"HS1","transport":"usb","endpoint":""}]}]}""",
            "browseMenu" to """{$strings,"currentUrl":"https://vrstore.example/","favorites":[{"path":"/apps","label":"Apps"}]}""",
            "appMenu" to """{$strings,"kind":"app","showEnvironment":false,"environment":"production","accent":"green","notifications":[]}""",
            "auth" to """{$strings,"backdrop":true,"state":{"kind":"prompt"}}""",
            "sourceWarning" to """{"host":"vrstore.example","fileName":"game.apk"}""",
        )
        // Each kind is awaited through its render function, named by upper-casing the first
        // letter: deviceMenu is awaited as window.melredorRenderDeviceMenu(.
        for ((kind, payload) in overlays) {
            assertTrue(kind, show(kind, payload).getBoolean("ok"))
            TestPage.await("page js: window.melredorRender" + kind.replaceFirstChar(Char::uppercase) + "(")
        }
        // An action posted on the native overlay channel after the loop is expected to reach the
        // page under an action field, with its fields unchanged.
        TestPage.post("melredorNativeOverlay", """{"type":"confirm","remember":true}""")
        TestPage.await("page <- melredorUiHost: ", """"action":{"type":"confirm","remember":true}""")
    }

    @Test
    fun aPayloadTheValidatorRefusesIsNotShown() {
        // This browse menu's currentUrl uses the file scheme. The reply must be ok false, and no
        // page line may mention the browse menu overlay.
        val reply = show("browseMenu", """{"strings":{"a":"b"},"currentUrl":"file:///etc/passwd","favorites":[]}""")
        assertFalse(reply.getBoolean("ok"))
        assertFalse(HostWebView.PAGE.any { "browse-menu-overlay" in it })
    }

    @Test
    fun toastsShowCopyAndDismiss() {
        // The frame is placed from the bottom: x 432 plus width 416 leaves 432 on each side of the
        // 1280 viewport, and bottom 696 leaves 24 of the 720 height below it.
        val reply = TestPage.call(
            "melredorUiHost",
            """{"id":"t","method":"showToastOverlay","params":{
               "frame":{"x":432,"width":416,"bottom":696,"maxHeight":600,"viewportWidth":1280,"viewportHeight":720},
               "payload":{"toasts":[{"id":7,"message":"Saved","kind":"success","durationMs":4000,"showCopy":true}]}}}""",
        )
        assertTrue(reply.getBoolean("ok"))
        TestPage.await("page js: window.melredorRenderToast", "Saved")
        // A copy action is expected to put its text on the system clipboard, read back here
        // through ClipboardManager.
        TestPage.post("melredorNativeToast", """{"type":"copy","text":"Saved"}""")
        val clipboard = context.getSystemService(ClipboardManager::class.java)
        assertEquals("Saved", clipboard.primaryClip!!.getItemAt(0).text)
        TestPage.post("melredorNativeToast", """{"type":"dismiss","id":7}""")
        TestPage.await("page <- melredorUiHost: ", """"event":"toastAction","payload":{"type":"dismiss","id":7}""")

        // This toast comes from native code rather than from the page. Dismissing id -1 is
        // expected to clear it, so the next render carries an empty toasts list, with its quotes
        // escaped because the list arrives inside a string.
        host.showTransientToast("Copied")
        TestPage.await("page js: window.melredorRenderToast", "Copied")
        TestPage.post("melredorNativeToast", """{"type":"dismiss","id":-1}""")
        TestPage.await("page js: window.melredorRenderToast", """toasts\":[]""")
    }
}
