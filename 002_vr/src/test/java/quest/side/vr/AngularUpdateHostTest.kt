package quest.side.vr

import android.content.Intent
import android.content.pm.PackageInstaller
import android.os.Looper
import java.io.File
import java.io.RandomAccessFile
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.ConscryptMode
import quest.side.vr.host.HostDownloads
import quest.side.vr.host.HostHiddenApiBypass
import quest.side.vr.host.HostInstaller
import quest.side.vr.host.HostWebView
import stubs.remote.ApkDownloadSite
import stubs.remote.RemoteStandIn
import stubs.remote.UpdateApiSite

/** The page's update bridge against the update API and download stand-ins, with the host's installer. */
@RunWith(RobolectricTestRunner::class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(
    sdk = [35],
    shadows = [
        HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class, HostDownloads::class,
        HostInstaller.Session::class, HostInstaller.Signing::class, HostInstaller.MappedFile::class, HostHiddenApiBypass::class,
    ],
    instrumentedPackages = ["org.lsposed.hiddenapibypass"],
)
class AngularUpdateHostTest {
    private lateinit var launcher: ActivityController<AngularPocActivity>
    /**
     * This is a getter, so each use reads the application of the current test run rather than one
     * captured when the instance was built.
     */
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun open() {
        // The default update site is registered again before every test, because the refusal test
        // replaces it with sites that serve other answers.
        remote.site("api.updates.example", UpdateApiSite())
        HostInstaller.setInstalledSigner(app, File("target/stubs/apks/app-signer.pem").readBytes())
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The page log is cleared so awaits cannot match lines left by an earlier test.
        HostWebView.PAGE.clear()
        launcher = Robolectric.buildActivity(AngularPocActivity::class.java).setup()
    }

    @After
    fun close() {
        launcher.pause().stop().destroy()
    }

    @Test
    fun checksDownloadsAndInstallsTheNewerSignedUpdate() {
        // 61 is the version code the default answer offers. After the install, the package manager
        // must report that same version for the app.
        assertEquals(61, checkAndAwait("available").getInt("availableVersionCode"))
        post("download")
        awaitStatus("ready")
        post("install")
        awaitStatus("installing")
        // The install stops at the system confirmation screen; unless it is answered, the
        // installed version would not change.
        answerSystemScreen(PackageInstaller.ACTION_CONFIRM_INSTALL, launcher)
        val installed = app.packageManager.getPackageInfo(app.packageName, 0)
        assertEquals(61L, installed.longVersionCode)
    }

    @Test
    fun refusesAnUnlistedApiAndAnUpdateSignedByAnotherKeyOrOfAnotherVersion() {
        // A base URL outside the allowed host is answered with an error response rather than a
        // status event. The raw page line is therefore searched, and its message is cut out
        // between quotes.
        post("check", JSONObject().put("force", true).put("apiBaseUrl", "https://api.elsewhere.example"))
        assertEquals("Unsupported MelreDor update API", TestPage.await("page <- melredorUpdateHost: {\"type\":\"response\"").substringAfter("\"message\":\"").substringBefore("\""))
        val otherVersion = File.createTempFile("update", ".json").apply {
            // Every 61 in the stock answer becomes 62, then any melredor-62 is turned back to
            // melredor-61. Names keep 61 while the other occurrences say 62.
            writeText(File("stubs/remote/updates/get-melredor-apk.json").readText().replace("61", "62").replace("melredor-62", "melredor-61"))
            deleteOnExit()
        }
        // Both answers pass the check. Each must then fail at download with the same verification
        // message: one because of its signer, the other because of its version.
        for (answer in listOf(File("stubs/remote/updates/other-signer.json"), otherVersion)) {
            remote.site("api.updates.example", UpdateApiSite(answer))
            checkAndAwait("available")
            post("download")
            assertEquals(
                "The downloaded update could not be verified. Download it again.",
                awaitStatus("error").getString("error"),
            )
        }
    }

    @Test
    fun refusesAnUpdateWhoseBytesChangedAfterVerification() {
        checkAndAwait("available")
        post("download")
        awaitStatus("ready")
        val apk = File(app.getExternalFilesDir("Download"), "updates/melredor-update-61.apk")
        // Flips the lowest bit of the APK's last byte after the download reached ready, so the
        // install step meets bytes that differ from the ones verified.
        RandomAccessFile(apk, "rw").use { val last = it.length() - 1; it.seek(last); val byte = it.read(); it.seek(last); it.write(byte xor 1) }
        post("install")
        assertEquals(
            "The downloaded update could not be prepared. Download it again.",
            awaitStatus("error").getString("error"),
        )
    }

    /**
     * Posts check with force set and the allowed base URL, then returns the payload of the first
     * status event for the named phase.
     */
    private fun checkAndAwait(phase: String): JSONObject {
        post("check", JSONObject().put("force", true).put("apiBaseUrl", "https://api.updates.example"))
        return awaitStatus(phase)
    }

    /**
     * The method name is also used as the request id. params is added only when given, so download
     * and install are sent without it.
     */
    private fun post(method: String, params: JSONObject? = null) =
        TestPage.post("melredorUpdateHost", JSONObject().put("id", method).put("method", method).apply { params?.let { put("params", it) } }.toString())

    /** The page's status event for that phase, as the main thread runs what the workers handed it. */
    private fun awaitStatus(phase: String): JSONObject =
        JSONObject(TestPage.await("page <- melredorUpdateHost: {\"type\":\"event\"", "\"phase\":\"$phase\"").substringAfter(": "))
            .getJSONObject("payload")

    companion object {
        private val remote = RemoteStandIn().site("apk.downloads.example", ApkDownloadSite())

        @BeforeClass
        @JvmStatic
        fun startRemote() {
            remote.start()
        }

        @AfterClass
        @JvmStatic
        fun stopRemote() = remote.stop()
    }
}

/** The system screen with that action that the app opened, answered as the host's user would. */
internal fun answerSystemScreen(action: String, launcher: ActivityController<*>) {
    val app = RuntimeEnvironment.getApplication()
    // Polls for up to ten seconds and drains the main looper each round, so work handed over by
    // worker threads gets the chance to start the screen.
    val end = System.currentTimeMillis() + 10_000
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        val next: Intent? = shadowOf(app).nextStartedActivity
        // Started intents with any other action are consumed by nextStartedActivity and skipped.
        if (next?.action == action) {
            HostInstaller.answer(app, next)
            // The pause and resume stand for returning from the system screen; the looper is then
            // drained so the work that follows runs before the helper returns.
            launcher.pause().resume()
            shadowOf(Looper.getMainLooper()).idle()
            return
        }
        Thread.sleep(20)
    }
    throw AssertionError("the app opened no $action screen")
}
