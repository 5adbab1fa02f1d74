/*
 * Tests that AngularSecureStorageHost keeps values beyond the life of one host and activity, and
 * that it refuses malformed requests.
 */
package quest.side.vr

import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import quest.side.vr.host.HostWebView

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class])
class AngularSecureStorageHostTest {
    /**
     * Opens a fresh test page with its own host; the returned host is what `destroy` is called on.
     */
    private fun open(): AngularSecureStorageHost {
        val (activity, _, view) = TestPage.open()
        return AngularSecureStorageHost(activity, view).also { assertTrue(it.installBridge()) }
    }

    private fun call(method: String, params: String): JSONObject =
        TestPage.call("melredorSecureStorageHost", """{"id":"1","method":"$method","params":$params}""")

    @Test
    fun aStoredValueOutlivesTheActivityAndCanBeRemoved() {
        val first = open()
        assertTrue(call("set", """{"key":"session.token","value":"abc"}""").getBoolean("ok"))
        // The first host is destroyed before a second one opens, so the value read below has to
        // come from storage.
        first.destroy()

        open()
        assertEquals("abc", call("get", """{"key":"session.token"}""").getString("result"))
        assertTrue(call("remove", """{"key":"session.token"}""").getBoolean("ok"))
        // After removal, get answers with a null result instead of an error.
        assertTrue(call("get", """{"key":"session.token"}""").isNull("result"))

        // Refused: a set without a value, a key containing "../", and a numeric value.
        assertFalse(call("set", """{"key":"session.token"}""").getBoolean("ok"))
        assertFalse(call("get", """{"key":"../prefs"}""").getBoolean("ok"))
        assertFalse(call("set", """{"key":"n","value":7}""").getBoolean("ok"))
    }
}
