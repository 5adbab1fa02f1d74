/*
 * Tests AngularStoreHost, which opens a store page in a panel, passes it a session and stages its
 * APK downloads into an AngularImportStore. Before each test a download site starts on a free
 * local port and the host's bridge is installed; afterwards the host is destroyed before the site
 * stops. Requests use increasing ids on "melredorStoreHost", while navigation, download and close
 * events are awaited by text and their "payload" is read.
 */
package quest.side.vr

import android.view.View
import java.io.File
import java.net.ServerSocket
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import quest.side.vr.host.HostWebView
import stubs.remote.RemoteStandIn
import stubs.remote.StoreSite

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w1280dp-h720dp-land-mdpi",
    shadows = [HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class],
)
class AngularStoreHostTest {
    // The store's downloads come from this stand-in on a port of its own; the panel's pages from
    // whatever answers the store's name on 443 here (a page that fails still finishes loading).
    private val port = ServerSocket(0).use { it.localPort }
    private val site = RemoteStandIn(port).site("vrstore.example", StoreSite())
    private lateinit var host: AngularStoreHost
    private lateinit var store: AngularImportStore
    private val toasts = mutableListOf<String>()
    private var next = 0

    @Before
    fun open() {
        site.start()
        val (activity, root, view) = TestPage.open()
        store = AngularImportStore(activity.filesDir.resolve("angular-imports"))
        host = AngularStoreHost(root, view, store) { toasts += it }
        assertTrue(host.installBridge())
    }

    @After
    fun close() {
        // The host is destroyed before the site stops, so no download is still reading from it.
        host.destroy()
        site.stop()
    }

    private fun call(method: String, params: String): JSONObject =
        TestPage.call("melredorStoreHost", """{"id":"${++next}","method":"$method","params":$params}""")

    private fun event(holding: String) =
        JSONObject(TestPage.await("page <- melredorStoreHost: ", holding).substringAfter(": ")).getJSONObject("payload")

    @Test
    fun thePanelOpensOnTheStoreSeedsItsSessionAndStagesADownload() {
        val bounds = """{"x":0,"y":60,"width":1280,"height":660,"viewportWidth":1280,"viewportHeight":720}"""
        // An origin other than the store is refused.
        assertFalse(call("open", """{"url":"https://elsewhere.example/","bounds":$bounds}""").getBoolean("ok"))
        assertTrue(call("open", """{"url":"https://vrstore.example/","bounds":$bounds}""").getBoolean("ok"))
        event("storeNavigation")
        // Opening the store runs localStorage.clear() in the panel before the session is seeded.
        TestPage.await("page js: ", "localStorage.clear()")
        assertTrue(call("seedSession", """{"storeOrigin":"https://vrstore.example","refreshToken":"r-1","clientId":"c-1"}""").getBoolean("ok"))
        // seedSession is passed on to the panel as a call to seedRefreshToken with the token and
        // client id.
        TestPage.await("page js: ", """window.seedRefreshToken("r-1", "c-1")""")

        val panel = HostWebView.page("vrstore.example")!!
        assertEquals(View.VISIBLE, panel.visibility)
        // Navigating the panel to an APK starts a download that waits for the page; "known" is
        // false for a file that has not been remembered.
        HostWebView.navigate(panel, "https://vrstore.example:$port/downloads/sample-game.apk")
        val started = event("\"started\"")
        assertEquals("sample-game.apk", started.getString("fileName"))
        assertFalse(started.getBoolean("known"))
        // Once confirmed, the download completes into the store under a new sourceId, which must
        // be claimed before it is read.
        call("confirmDownload", """{"downloadId":"${started.getString("downloadId")}","remember":true}""")
        val sourceId = event("\"complete\"").getString("sourceId")
        assertTrue(store.claimExisting(sourceId))
        assertEquals(
            File("stubs/remote/store/downloads/sample-game.apk").readText(),
            store.createTarget(sourceId).readText(),
        )

        // The first back press closes the open panel and hides it; with no panel open, the second
        // is not handled.
        assertTrue(host.handleBackPressed())
        event("storeClosed")
        assertEquals(View.GONE, panel.visibility)
        assertFalse(host.handleBackPressed())
    }
}
