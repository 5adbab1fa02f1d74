/*
 * Robolectric tests of the device bridge that AngularPocActivity exposes to its page on the
 * "melredorDeviceHost" channel. Each request is a JSON object with an id of the form "r<n>", a
 * session id, a method and params; `call` posts it and waits for the logged reply carrying the
 * same id. Install progress comes back later as separate messages, which `installStatus` and
 * `installStatusEvent` find by their phase or event text. Before each test, a signer is registered
 * with HostInstaller, install permission is turned off, the shared page state is cleared and the
 * activity is started. The companion runs one remote download site for the whole class.
 */
package quest.side.vr

import android.content.pm.PackageInstaller
import android.provider.Settings
import java.io.File
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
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
import org.robolectric.shadows.ShadowSettings
import quest.side.vr.host.HostDownloads
import quest.side.vr.host.HostHiddenApiBypass
import quest.side.vr.host.HostInstaller
import quest.side.vr.host.HostWebView
import stubs.remote.ApkDownloadSite
import stubs.remote.RemoteStandIn

/** The page's device bridge: status, APK installs through the host's installer, permission, startup. */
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
class AngularDeviceHostTest {
    private lateinit var launcher: ActivityController<AngularPocActivity>
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * APK bytes read when the test class is constructed; the install test later expects them to
     * land as package quest.side.sample at version code 1.
     */
    private val sample = File("target/stubs/apks/sample.apk").readBytes()
    /**
     * Request counter; `call` increments it before use, so the first request is "r1", and it then
     * waits on that same value.
     */
    private var next = 0

    @Before
    fun open() {
        // The signer certificate that HostInstaller treats as the installed app's own; the
        // other-signer test relies on an APK signed differently being refused with
        // install_conflict.
        HostInstaller.setInstalledSigner(app, File("target/stubs/apks/app-signer.pem").readBytes())
        // Each test starts without permission to install packages; tests that are not about
        // permission grant it themselves.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Clears HostWebView's shared PAGE state left by an earlier test before the activity
        // builds its page.
        HostWebView.PAGE.clear()
        launcher = Robolectric.buildActivity(AngularPocActivity::class.java).setup()
    }

    /**
     * Sends one request and returns the parsed reply. The awaited line has the form "page <-
     * melredorDeviceHost: {json}", and `substringAfter(": ")` cuts at the first ": ", which ends
     * that prefix. For example, the third call sends id "r3" and returns the first reply
     * containing "id":"r3". The session defaults to "s1".
     */
    private fun call(method: String, params: JSONObject = JSONObject(), session: String = "s1"): JSONObject {
        val request = JSONObject().put("id", "r${++next}").put("sessionId", session).put("method", method).put("params", params)
        TestPage.post("melredorDeviceHost", request.toString())
        return JSONObject(TestPage.await("page <- melredorDeviceHost: ", "\"id\":\"r$next\"").substringAfter(": "))
    }

    /**
     * Waits for the first bridge message whose text holds the given "phase". That message may be
     * an event with a "payload" or a reply with a "result", so the payload is taken when present
     * and the result otherwise.
     */
    private fun installStatus(phase: String): JSONObject =
        JSONObject(TestPage.await("page <- melredorDeviceHost: ", "\"phase\":\"$phase\"").substringAfter(": "))
            .let { it.optJSONObject("payload") ?: it.getJSONObject("result") }

    /** Stages the bytes in chunks as the page does, declaring sizeBytes, and finishes the stage. */
    private fun stage(operation: String, bytes: ByteArray, sizeBytes: Int = bytes.size): JSONObject {
        // `sizeBytes` may differ from the bytes actually sent; the truncated-stage test declares
        // the full size while sending 100 bytes less.
        val start = call("installApkStageStart", JSONObject().put("operationId", operation).put("fileName", "game.apk").put("sizeBytes", sizeBytes))
        assertTrue("$start", start.getBoolean("ok"))
        // Chunks of 4096 bytes at their byte offsets. For 10000 bytes the offsets are 0, 4096 and
        // 8192, and `minOf` cuts the last chunk to 1808 bytes. An empty array sends no chunks.
        for (offset in bytes.indices step 4096) {
            val chunk = bytes.copyOfRange(offset, minOf(bytes.size, offset + 4096))
            val params = JSONObject().put("operationId", operation).put("offset", offset).put("data", Base64.getEncoder().encodeToString(chunk))
            assertTrue(call("installApkStageChunk", params).getBoolean("ok"))
        }
        // The finish reply is returned unchecked, so callers can assert either success or an error
        // such as invalid_request.
        return call("installApkStageFinish", JSONObject().put("operationId", operation))
    }

    @After
    fun close() {
        // Runs the rest of the lifecycle so the activity's bridge is destroyed before the next
        // test builds its own.
        launcher.pause().stop().destroy()
    }

    @Test
    fun statusAndDeviceInfoAnswerAndBadRequestsGetTheirErrors() {
        assertTrue(call("getStatus").getJSONObject("result").has("ready"))
        assertEquals("local", call("getDeviceInfo").getJSONObject("result").getString("transport"))
        // An unrecognised method gets the error code unknown_method.
        assertEquals("unknown_method", call("reboot").getJSONObject("error").getString("code"))
        // A request from a newer session "s2" makes "s1" stale, so the next "s1" request is
        // answered with stale_session instead of a status.
        call("getStatus", session = "s2")
        assertEquals("stale_session", call("getStatus", session = "s1").getJSONObject("error").getString("code"))
    }

    @Test
    fun aStagedApkIsInstalledAfterPermissionAndConfirmation() {
        // Permission starts out false because of the setting made in `open`.
        assertFalse(call("getInstallPermission").getJSONObject("result").getBoolean("canInstallPackages"))
        assertTrue(call("requestInstallPermission").getJSONObject("result").getBoolean("opened"))
        // Answering the unknown-sources settings screen is what makes the bridge push an
        // installPermission event with canInstallPackages set to true.
        answerSystemScreen(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, launcher)
        assertTrue(installStatusEvent("installPermission").getBoolean("canInstallPackages"))
        assertTrue(stage("op-1", sample).getBoolean("ok"))
        // The staged APK waits for the system confirmation screen; only once it is answered does
        // an "installed" phase arrive.
        answerSystemScreen(PackageInstaller.ACTION_CONFIRM_INSTALL, launcher)
        assertEquals("quest.side.sample", installStatus("installed").getString("packageName"))
        assertEquals(1L, app.packageManager.getPackageInfo("quest.side.sample", 0).longVersionCode)
    }

    /**
     * Same lookup as `installStatus`, but matched on the event name and always read from
     * "payload".
     */
    private fun installStatusEvent(event: String): JSONObject =
        JSONObject(TestPage.await("page <- melredorDeviceHost: ", "\"event\":\"$event\"").substringAfter(": ")).getJSONObject("payload")

    @Test
    fun aTruncatedStageOrAnApkSignedByAnotherKeyIsRefused() {
        // Permission is granted up front so that each refusal below comes from the APK itself.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // The last 100 bytes are dropped while the full size is still declared, so finishing the
        // stage fails with invalid_request.
        val truncated = stage("op-1", sample.copyOf(sample.size - 100), sizeBytes = sample.size)
        assertEquals("invalid_request", truncated.getJSONObject("error").getString("code"))
        // The return value is not checked here; the refusal shows up afterwards as a "failed"
        // phase.
        stage("op-2", File("target/stubs/apks/melredor-61-other-signer.apk").readBytes())
        val refused = installStatus("failed")
        assertEquals("install_conflict", refused.getJSONObject("error").getString("code"))
        // The app's own package keeps version code 60, so the refused install changed nothing.
        assertEquals(60L, app.packageManager.getPackageInfo(app.packageName, 0).longVersionCode)
    }

    @Test
    fun anApkFromAPublicHostIsInstalledThroughRedirectsAndPlainHttpLoopbackOrTooManyHopsAreRefused() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        fun fromUrl(operation: String, url: String) =
            call("installApkFromUrl", JSONObject().put("operationId", operation).put("url", url).put("fileName", "sample.apk"))
        // Plain http is refused with invalid_request before any download starts.
        assertEquals("invalid_request", fromUrl("op-0", "http://apk.downloads.example/sample.apk").getJSONObject("error").getString("code"))
        // Refused because the host did not resolve to a public address, as the error message
        // states.
        val loopback = fromUrl("op-1", "https://api.updates.example/sample.apk")
        assertEquals("APK download URL did not resolve to a public address", loopback.getJSONObject("error").getString("message"))
        // The URL path with 6 redirects is refused, while the path with 2 redirects, used below,
        // succeeds.
        assertEquals("APK download used too many redirects", fromUrl("op-2", "https://apk.downloads.example/redirect/6/sample.apk").getJSONObject("error").getString("message"))
        // The same APK again installs over the first, as its signer and version allow.
        for (operation in listOf("op-3", "op-4")) {
            // Each attempt uses its own operationId and needs its own confirmation screen.
            assertTrue(fromUrl(operation, "https://apk.downloads.example/redirect/2/sample.apk").getBoolean("ok"))
            answerSystemScreen(PackageInstaller.ACTION_CONFIRM_INSTALL, launcher)
            assertEquals("quest.side.sample", installStatus("installed").getString("packageName"))
        }
    }

    @Test
    fun anImportedApkIsInstalled() {
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Gets the store that the registry keeps for this folder; the activity's bridge looks up
        // imports in it, so a stage made here can be installed by sourceId.
        val store = AngularImportStoreRegistry.get(app.filesDir.resolve("angular-imports"))
        // Start, append and finish stage the sample as one import. claimExisting must return true
        // before installApkFromImport accepts the sourceId.
        store.startStage("import-1", "picked.apk", sample.size.toLong(), "application/vnd.android.package-archive")
        store.appendStage("import-1", 0, sample)
        val imported = store.finishStage("import-1")
        assertTrue(store.claimExisting(imported.sourceId))
        assertTrue(call("installApkFromImport", JSONObject().put("operationId", "op-1").put("sourceId", imported.sourceId)).getBoolean("ok"))
        answerSystemScreen(PackageInstaller.ACTION_CONFIRM_INSTALL, launcher)
        installStatus("installed")
    }

    @Test
    fun bootStartupIsReadAndToggledOnlyWithTheOverlayPermission() {
        // Boot startup begins disabled, and enabling it fails with startup_permission_failed until
        // overlay drawing is allowed.
        assertFalse(call("getBootStartupStatus").getJSONObject("result").getBoolean("enabled"))
        val refused = call("setBootStartupEnabled", JSONObject().put("enabled", true))
        assertEquals("startup_permission_failed", refused.getJSONObject("error").getString("code"))
        ShadowSettings.setCanDrawOverlays(true)
        val enabled = call("setBootStartupEnabled", JSONObject().put("enabled", true)).getJSONObject("result")
        // With overlays allowed, enabling reports state "ready" and disabling reports "disabled".
        assertEquals("ready", enabled.getString("state"))
        assertEquals("disabled", call("setBootStartupEnabled", JSONObject().put("enabled", false)).getJSONObject("result").getString("state"))
    }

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
