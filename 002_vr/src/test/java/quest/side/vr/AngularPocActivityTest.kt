/*
 * Tests AngularPocActivity launched as the launcher activity in a 1280x720 landscape
 * configuration. Each test first waits until the index page has loaded with base href "/". The
 * tests cover how in-app paths are answered, opening https links externally, how file choosers
 * split between the import store and the page, and surviving lifecycle changes and a lost
 * renderer. Pages are found through HostWebView by the bridge name they expose.
 */
package quest.side.vr

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.webkit.WebChromeClient
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowStatFs
import quest.side.vr.host.HostDocuments
import quest.side.vr.host.HostHiddenApiBypass
import quest.side.vr.host.HostWebView

@RunWith(RobolectricTestRunner::class)
@Config(
    qualifiers = "w1280dp-h720dp-land-mdpi",
    shadows = [HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class, HostWebView.Chooser::class, HostHiddenApiBypass::class, HostDocuments.Queries::class],
    instrumentedPackages = ["org.lsposed.hiddenapibypass"],
)
class AngularPocActivityTest {
    private lateinit var controller: ActivityController<AngularPocActivity>
    /**
     * Root of the bundled pages; asset and route URLs below are built from it.
     */
    private val start = "https://appassets.androidplatform.net/assets/www/"

    @Before
    fun launch() {
        HostWebView.PAGE.clear()
        controller = Robolectric.buildActivity(
            AngularPocActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
        ).setup()
        // The launch loads index.html and serves it with base href "/".
        TestPage.await("page load: ${start}index.html -> ", """<base href="/">""")
    }

    @Test
    fun theLauncherAnswersRouterPathsWithItsIndexButNotMissingAssets() {
        val page = HostWebView.page("melredorUiHost")!!
        // A route path is answered with the index, but with its base href set to "/assets/www/".
        HostWebView.navigate(page, "${start}store/item/42")
        TestPage.await("page load: ${start}store/item/42 -> ", """<base href="/assets/www/">""")
        HostWebView.navigate(page, "${start}missing.js")
        // A missing file is left unanswered instead of falling back to the index.
        TestPage.await("page load: ${start}missing.js -> not answered")
    }

    @Test
    fun anHttpsLinkOpensABrowserAndOtherSchemesAreRefused() {
        val reply = TestPage.call(
            "melredorExternalNavigationHost",
            """{"id":"1","method":"openExternal","params":{"url":"https://vrstore.example/help"}}""",
        )
        assertTrue(reply.getBoolean("ok"))
        // An accepted https link starts an ACTION_VIEW intent in the BROWSABLE category.
        val browser = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertTrue(browser.hasCategory(Intent.CATEGORY_BROWSABLE))
        // An intent: URL is refused.
        assertFalse(
            TestPage.call(
                "melredorExternalNavigationHost",
                """{"id":"2","method":"openExternal","params":{"url":"intent://scan#Intent;end"}}""",
            ).getBoolean("ok"),
        )
    }

    @Test
    fun aChooserForApkAndObbStagesThePickForImportWhileOtherChoosersHandItToThePage() {
        HostDocuments.install()
        // The app's import store stays in the first test's folder (a registry for the process): disk
        // figures for all test folders.
        ShadowStatFs.registerStats(File(System.getProperty("java.io.tmpdir")), 1 shl 20, 1 shl 20, 1 shl 20)
        val file = File(controller.get().filesDir, "game.apk").apply { writeText("game") }
        val page = HostWebView.page("melredorUiHost")!!
        val chrome = Shadow.extract<HostWebView>(page).webChromeClient
        // The same file is offered to an APK/OBB chooser and to an image chooser. The first stages
        // the file for import and gives the page nothing; the second hands the page one URI.
        for (accept in arrayOf(".apk,.obb", "image/*")) {
            val given = mutableListOf<Array<Uri>?>()
            chrome.onShowFileChooser(page, { given += it }, object : WebChromeClient.FileChooserParams() {
                override fun getMode() = MODE_OPEN
                override fun getAcceptTypes() = arrayOf(accept)
                override fun isCaptureEnabled() = false
                override fun getTitle() = null
                override fun getFilenameHint() = null
                override fun createIntent() = Intent(Intent.ACTION_GET_CONTENT)
            })
            val shadow = shadowOf(controller.get())
            val asked = shadow.nextStartedActivityForResult.intent
            shadow.receiveResult(asked, Activity.RESULT_OK, Intent().setData(HostDocuments.document(file.path)))
            // The callback must have run exactly once; a null array counts as 0 entries.
            assertEquals(accept, if (accept == "image/*") 1 else 0, given.single()?.size ?: 0)
        }
        val claim = """{"id":"c","sessionId":"p","method":"claimNextImport","params":{}}"""
        // Imports that earlier tests left in the app's store come first.
        assertTrue((1..100).any {
            Thread.sleep(20)
            (TestPage.call("melredorImportHost", claim).opt("result") as? JSONObject)?.getString("fileName") == "game.apk"
        })
    }

    @Test
    fun pauseResumeAndALostRendererKeepTheActivityUpUntilBackLeavesIt() {
        // A full pause, stop, restart and resume cycle, then a renderer crash, must both leave the
        // activity running; only a back press finishes it.
        controller.pause().stop().restart().resume()
        HostWebView.crash(HostWebView.page("melredorUiHost")!!)
        ShadowLooper.idleMainLooper()
        assertFalse(controller.get().isFinishing)
        controller.get().onBackPressedDispatcher.onBackPressed()
        assertTrue(controller.get().isFinishing)
    }
}
