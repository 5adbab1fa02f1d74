package quest.side.vr

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.graphics.Color
import android.os.AsyncTask
import android.os.Environment
import android.os.Looper
import android.view.View
import android.widget.LinearLayout
import android.widget.SearchView
import android.widget.Switch
import android.widget.TextView
import androidx.core.content.FileProvider
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import java.io.File
import java.io.IOException
import java.time.Duration
import java.time.Instant
import java.util.concurrent.atomic.AtomicInteger
import org.junit.After
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.BeforeClass
import org.junit.FixMethodOrder
import org.junit.Test
import org.junit.runner.RunWith
import org.junit.runners.MethodSorters
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast
import quest.side.vr.adb.ADB
import quest.side.vr.devicecontrols.LocalAdbSessionManager
import quest.side.vr.devicecontrols.recovery.LocalAdbRecoveryResult
import quest.side.vr.host.HostDevice
import quest.side.vr.host.HostHiddenApiBypass
import quest.side.vr.host.HostInstaller
import quest.side.vr.models.App
import quest.side.vr.models.InstallFile
import quest.side.vr.models.InstallFileType
import quest.side.vr.models.InstallStatus
import quest.side.vr.models.InstallTask
import quest.side.vr.models.OnResponseListener
import quest.side.vr.ui.adbproperties.ADBPropertiesFragment
import quest.side.vr.ui.downloads.DownloadsFragment
import stubs.adbd.AdbdStandIn
import stubs.remote.RemoteStandIn
import stubs.remote.StoreApiSite
import stubs.remote.StoreCdnSite
import stubs.remote.reply

/** The native screens' jobs against the store's API and CDN stand-ins, in order (sign-in first). */
@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.Config(
    shadows = [HostDevice::class, HostDevice.Linux::class, HostHiddenApiBypass::class, HostInstaller.Signing::class, HostInstaller.MappedFile::class],
    instrumentedPackages = ["org.lsposed.hiddenapibypass"],
)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
// The JDK's TLS serves the stand-in; Conscrypt as the first provider fails its binary-field curves.
@ConscryptMode(ConscryptMode.Mode.OFF)
class ScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun fresh() {
        // These are shared statics; if they were left set, a test would start from the previous
        // test's preferences, API client and queue.
        Config.sharedPref = null
        Config.apiv2 = null
        Config.transfers = null
        // The headset's Build identity, as the host gives it.
        HostDevice.sync(app)
        // FileProvider keeps the first data folder it saw; each test has a new one.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** What the test left queued runs now: a LiveData post cut off here would hold back every later one. */
    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    /**
     * Polls done for up to 60 seconds. Each round advances the looper's clock by 100 ms but sleeps
     * only 20 ms, so main-thread timers run about five times faster than the wall clock.
     */
    private fun until(what: String, done: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
    }

    /**
     * Each read removes the intent from Robolectric's record of started activities, so successive
     * reads return successive intents, and null once none are left.
     */
    private fun startedActivity(): Intent? = shadowOf(app).nextStartedActivity

    private fun signIn(): SignInActivity {
        val activity = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
        until("the code") { activity.findViewById<TextView>(R.id.login_code).text.length == 6 }
        until("the code to be redeemed") { activity.isFinishing }
        return activity
    }

    /** MainActivity once signed in, bound to its transfer queue as the system would bind it. */
    private fun main(): MainActivity {
        signIn()
        // Shared storage with room for the downloads.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // Registers 100,000 blocks as total, free and available, so downloads do not fail for lack
        // of room.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000)
        // The service is created directly and its binder registered with Robolectric, so
        // MainActivity's bind request receives this instance.
        val service = Robolectric.buildService(TransferQueueService::class.java).create().get()
        shadowOf(app).setComponentNameAndServiceForBindService(
            ComponentName(app, TransferQueueService::class.java), service.onBind(null)
        )
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until("the transfer queue") { Config.transfers != null }
        return main
    }

    /** Waits for the installer, which the queue's worker asks for through the main thread; the host's user installs. */
    private fun installer(): Intent {
        var install: Intent? = null
        // Each round takes the next started intent, keeping the earlier one when none came, and
        // stops on an install-package intent.
        until("the installer") { (startedActivity() ?: install).also { install = it }?.action == Intent.ACTION_INSTALL_PACKAGE }
        HostInstaller.answer(app, install!!)
        return install!!
    }

    private fun installed(name: String) = app.packageManager.getPackageInfo(name, 0)

    /**
     * Returns null until the queue holds a task with that name; if names repeat, the first one is
     * taken.
     */
    private fun task(name: String): InstallTask? = Config.transfers!!.installTasks.firstOrNull { it.name == name }

    /**
     * Names come from the catalogue adapter's current list, in list order.
     */
    private fun names(main: MainActivity): List<String> =
        (main.findViewById<RecyclerView>(R.id.recyclerview_transform).adapter as ListAdapter<*, *>).currentList.map { (it as App).name }

    @Test
    fun job1_signInShowsACodeUntilRedeemedThenSkipsWhileSignedIn() {
        signIn()
        // Once the code is redeemed, MainActivity starts. A second SignInActivity finishes at once
        // and starts MainActivity again, because the user is still signed in.
        assertEquals(MainActivity::class.java.name, startedActivity()!!.component!!.className)
        assertTrue(Robolectric.buildActivity(SignInActivity::class.java).setup().get().isFinishing)
        assertEquals(MainActivity::class.java.name, startedActivity()!!.component!!.className)
        // Telemetry: the queued events reach the stand-in's endpoint.
        until("telemetry") { listOf("sqvrapp-sign-in-success", "sqvrapp-launch-signed-in").all { event -> api.telemetry.any { it["event"].asText() == event } } }
    }

    @Test
    fun job1a_leavingSignInStopsPollingTheCode() {
        val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup()
        until("the code") { signIn.get().findViewById<TextView>(R.id.login_code).text.length == 6 }
        signIn.pause().stop().destroy()
        // The stand-in would redeem the code at its second check, a second after the first.
        repeat(40) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
        // 40 rounds advance the looper by 4 seconds, well past that second check. If polling had
        // continued, MainActivity would have been started.
        assertNull(startedActivity())
    }

    @Test
    fun job1b_anExpiredCodeWithNoNewOneEndsThePolling() {
        // Counts short-code requests, so the test can show that exactly one more request followed
        // the expired code.
        val codes = AtomicInteger()
        // This handler answers the short-code path itself and passes every other path to the
        // shared StoreApiSite.
        remote.site("api.vrstore.example") { exchange ->
            // The first code has expired by its first check; no new code comes after it.
            val code = """{"code":"OLD123","device_id":"d","expires_at":"${Instant.now()}","interval":1,"verification_url":"https://vrstore.example/link"}"""
            if (exchange.requestURI.path != "/v2/oauth/getshortcode") api.handle(exchange)
            else if (codes.incrementAndGet() == 1) exchange.reply(200, code, "application/json")
            else exchange.reply(500, "down")
        }
        try {
            val signIn = Robolectric.buildActivity(SignInActivity::class.java).setup().get()
            until("the failure") { signIn.findViewById<TextView>(R.id.login_code).text == "welp..." }
            repeat(10) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); Thread.sleep(20) }
            // Two requests were made: the first code, and one attempt at a new code that got a
            // 500. The extra second of looper time shows that no third request follows.
            assertEquals(2, codes.get())
        } finally {
            // The shared site is restored even when an assertion fails, because later tests rely
            // on it.
            remote.site("api.vrstore.example", api)
        }
    }

    @Test
    fun job2_mainActivityShowsTheUserAndQueuesTheOfferedUpdate() {
        HostInstaller.setInstalledSigner(app, File("target/stubs/apks/app-signer.pem").readBytes())
        val main = main()
        until("the user") { main.findViewById<TextView>(R.id.textView).text == "Ada Tester" }
        until("the update banner") { main.findViewById<View>(R.id.update_notification).visibility == View.VISIBLE }
        main.findViewById<View>(R.id.update_notification_update_button).performClick()
        // Accepting in the popup must queue a task named MelreDor Update, pointing at the CDN's
        // 2.2.0 APK, and hide the banner.
        main.popupwindow_obj_install!!.contentView.findViewById<View>(R.id.install_button).performClick()
        until("the update task") { task("MelreDor Update") != null }
        assertEquals("https://cdn.vrstore.example/files/melredor-2.2.0.apk", task("MelreDor Update")!!.files[0].url)
        assertEquals(View.GONE, main.findViewById<View>(R.id.update_notification).visibility)
        installer()
        // After the installer is answered, the app must report version code 61 and version name
        // 2.2.0.
        assertEquals(61L to "2.2.0", installed(app.packageName).let { it.longVersionCode to it.versionName })
    }

    @Test
    fun job3_filtersAndSearchChangeTheCatalogue() {
        val main = main()
        val list = main.findViewById<RecyclerView>(R.id.recyclerview_transform)
        // Five apps are listed before filtering. Paid alone leaves one, and all licences with
        // WebXR leaves only Sky Canvas.
        until("the catalogue") { list.adapter!!.itemCount == 5 }
        main.findViewById<Switch>(R.id.licensePaid).isChecked = true
        main.findViewById<View>(R.id.applyFilters).performClick()
        until("the paid apps") { list.adapter!!.itemCount == 1 }
        main.findViewById<Switch>(R.id.licenseAll).isChecked = true
        main.findViewById<Switch>(R.id.platformWebXR).isChecked = true
        main.findViewById<View>(R.id.applyFilters).performClick()
        until("the WebXR apps") {
            list.findViewHolderForAdapterPosition(0)?.itemView
                ?.findViewById<TextView>(R.id.text_view_item_transform)?.text == "Sky Canvas"
        }
        assertEquals(1, list.adapter!!.itemCount)
        // The query is typed into the toolbar's SearchView without being submitted.
        val search = main.binding!!.appBarMain.toolbar.menu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("no such game", false)
        // The empty list and not_found come in either order.
        until("not found") { main.findViewById<View>(R.id.not_found).visibility == View.VISIBLE && list.adapter!!.itemCount == 0 }
    }

    @Test
    fun job3a_customHomesKeepTheirCategoryAndSearchesEndWhenLeftOrFailing() {
        val main = main()
        val categories = main.findViewById<LinearLayout>(R.id.categoryContainerSwitches)
        until("the categories") { categories.childCount > 0 }
        (0 until categories.childCount).map { categories.getChildAt(it) as Switch }.first { it.text == "App Lab" }.isChecked = true
        // Turns on the category switch whose text is App Lab, then applies the filters.
        main.findViewById<View>(R.id.applyFilters).performClick()
        until("the App Lab apps") { names(main) == listOf("Pocket Forge") }
        // A keystroke's search still pending as the catalogue is left for custom homes.
        (main.binding!!.appBarMain.toolbar.menu.findItem(R.id.action_search).actionView as SearchView).setQuery("forge", false)
        // Leaving for custom homes while that search is pending must leave the homes list in
        // place, not the search's result.
        main.binding!!.navView.menu.performIdentifierAction(R.id.nav_homes, 0)
        until("the custom homes") { names(main) == listOf("Quiet Cabin") }
        // A search that fails ends the spinner with a message.
        remote.site("api.vrstore.example") { it.reply(500, "down") }
        try {
            // Applying again while the API answers 500 must show the error toast; the loading
            // spinner is then checked to be gone.
            main.findViewById<View>(R.id.applyFilters).performClick()
            until("the failure") { ShadowToast.getTextOfLatestToast() == "Something went wrong, please try again later." }
        } finally {
            remote.site("api.vrstore.example", api)
        }
        assertEquals(View.GONE, main.findViewById<View>(R.id.loading).visibility)
    }

    @Test
    fun job4_aStoreLinkDownloadsUnzipsAndHandsTheApkToTheInstaller() {
        val main = main()
        // The page's WebViewClient is taken from the shadow, so store links can be fed to it as if
        // the page had navigated to them.
        val client = shadowOf(main.webView).webViewClient
        // A file the CDN lacks: the HTTP error is reported and nothing is installed.
        client.shouldOverrideUrlLoading(main.webView!!, Config.protocol + "tok-sky-canvas")
        until("the failed task") { task("Sky Canvas")?.status == InstallStatus.FAIL }
        assertEquals("Server returned HTTP 404 Not Found", task("Sky Canvas")!!.displayStatus)
        client.shouldOverrideUrlLoading(main.webView!!, Config.protocol + "tok-orbit-lab")
        assertEquals("application/vnd.android.package-archive", installer().type)
        // The task's files must come in this order: the zip, then the OBB, then the APK that went
        // to the installer.
        val files = task("Orbit Lab")!!.files.map { it.url.substringAfterLast('/') }
        assertEquals(listOf("orbit-lab.zip", "main.1.com.example.orbitlab.obb", "orbit-lab.apk"), files)
        // installed throws if the package is missing, so the job fails unless Orbit Lab ended up
        // installed.
        until("the install status") { task("Orbit Lab")!!.displayStatus == "Installing APK file..." }
        installed("com.example.orbitlab")
    }

    @Test
    fun job4a_storeLinksWithoutAFileAreReportedAndNeverQueued() {
        val main = main()
        val said = mutableListOf<String>()
        // Done and error replies go into one list, because the three lookups are compared as a
        // set, in any order.
        val listener = object : OnResponseListener {
            override fun done(response: String) { said += response }
            override fun error(error: String) { said += error }
        }
        // No app for the key, an app without files, and an API that cannot be reached.
        Config.transfers!!.Add(Config.protocol + "tok-none", listener)
        Config.transfers!!.Add(Config.protocol + "tok-pocket-forge", listener)
        val api = Config.apiRoot
        // Nothing serves this address and port. The root is restored right after the call, so the
        // expected failure depends on Add reading the root when it is called.
        Config.apiRoot = "https://127.0.0.1:1"
        Config.transfers!!.Add(Config.protocol + "tok-beat-garden", listener)
        Config.apiRoot = api
        // A download queued while they retrieve runs.
        shadowOf(main.webView).downloadListener.onDownloadStart("https://cdn.vrstore.example/files/beat-garden.apk", "", null, "application/octet-stream", 1)
        // The direct download must be the only one that reaches the installer, and the queue must
        // hold just that task.
        installer()
        until("the lookups") { said.size == 3 }
        assertEquals(setOf("No app to install...", "No file to install...", "Could not get the app, please try again..."), said.toSet())
        assertEquals(listOf("beat-garden.apk"), Config.transfers!!.installTasks.map { it.name })
    }

    @Test
    fun job4b_failedMovesUnzipsAndDownloadsEndAsFailuresAndFreeTheirThread() {
        // Sets up storage as main() does, then uses the service on its own, without an activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100_000, 100_000, 100_000)
        val queue = Robolectric.buildService(TransferQueueService::class.java).create().get()
        // Each task has a single file, and its id and name are both the URL.
        fun task(url: String, type: InstallFileType, local: Boolean = false) = InstallTask().also {
            it.id = url; it.name = url; it.files.add(InstallFile().apply { this.url = url; this.type = type; isLocal = local })
        }
        // An unzipped OBB that is gone before its move; an archive cut short in its OBB; a file the CDN lacks.
        val gone = task("/gone/main.1.com.example.gone.obb", InstallFileType.OBB, local = true)
        val zip = File("target/stubs/store-api/files/orbit-lab.zip").readBytes()
        File("target/stubs/store-api/files/cut.zip").writeBytes(zip.copyOf(70))
        val cut = task("https://cdn.vrstore.example/files/cut.zip", InstallFileType.ZIP)
        val missing = task("https://cdn.vrstore.example/files/missing.apk", InstallFileType.APK)
        // All three go to one queue. The test waits until the missing file's download task is
        // FINISHED, then expects the other two to be marked FAIL.
        listOf(gone, cut, missing).forEach { queue.Add(it) }
        // The download's thread is not kept to wait for the next task.
        until("the download") { missing.downloadTask?.status == AsyncTask.Status.FINISHED }
        assertEquals(listOf(InstallStatus.FAIL, InstallStatus.FAIL), listOf(gone.status, cut.status))
    }

    @Test
    fun job4c_theDownloadsScreenShowsOnePlaceholderAndLeavesNoCallbackBehind() {
        val main = main()
        fun downloads(main: MainActivity): DownloadsFragment {
            main.binding!!.navView.menu.performIdentifierAction(R.id.nav_downloads, 0)
            shadowOf(Looper.getMainLooper()).idle()
            return main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)!!
                .childFragmentManager.primaryNavigationFragment as DownloadsFragment
        }
        // Opened and closed before the transfers are bound; the next binding does not reach the closed screen.
        Config.transfers = null
        downloads(main)
        main.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        val next = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        until("the transfer queue") { Config.transfers != null }
        // An empty queue shows one placeholder, however often the items are added.
        val screen = downloads(next)
        screen.AddItems()
        val container = screen.findPreference<PreferenceCategory>("downloadContainer")!!
        assertEquals(1, (0 until container.preferenceCount).count { container.getPreference(it) is NoTaskPreference })
    }

    @Test
    fun job5_aDeviceSettingSetsItsPropertiesOverAdbAndItsCheckFollowsTheReadBack() {
        // A private adbd on a free port in a temporary folder; finally stops it and puts
        // HostDevice.root back for later tests.
        val adbd = AdbdStandIn(0, kotlin.io.path.createTempDirectory("adbd").toFile()).start()
        try {
            // pair takes the wait to use; here it is until, which allows 60 seconds.
            TestDevice.pair(adbd) { until("pairing", it) }

            val main = main()
            main.binding!!.navView.menu.performIdentifierAction(R.id.nav_adb_settings, 0)
            shadowOf(Looper.getMainLooper()).idle()
            val settings = main.supportFragmentManager.findFragmentById(R.id.nav_host_fragment_content_main)!!
                .childFragmentManager.primaryNavigationFragment as ADBPropertiesFragment
            val screen = settings.preferenceScreen
            // Collects the rows one level inside each category. row returns the first match by
            // title, so the titles are treated as unique.
            val rows = (0 until screen.preferenceCount).map { screen.getPreference(it) }.filterIsInstance<PreferenceCategory>()
                .flatMap { category -> (0 until category.preferenceCount).map { category.getPreference(it) } }
            fun row(title: String) = rows.first { it.title == title }
            // The theme's text reads on the screen's dark background.
            val list = settings.listView
            val texts = (0 until list.childCount).flatMap { i -> listOf(android.R.id.title, android.R.id.summary).mapNotNull { list.getChildAt(i).findViewById<TextView>(it) } }
            // Luminance above 0.5 means light text. Requiring 72 Hz among the texts makes sure the
            // check is not made on an empty list.
            assertTrue(texts.any { it.text == "72 Hz" } && texts.all { Color.luminance(it.currentTextColor) > 0.5f })
            // With wireless debugging off nothing is sent.
            row("90 Hz").performClick()
            assertNull(adbd.getprop("debug.oculus.refreshRate"))
            val wifi = settings.findPreference<Preference>("wifi_adb_enable")!!
            assertEquals("Enable Wifi ADB", wifi.title)
            wifi.performClick()
            assertEquals("Disable Wifi ADB", wifi.title)
            row("90 Hz").performClick()
            // The device's properties as they are now, then the screen's refresh (as MainActivity's wifi status check does).
            until("the read-back") { HostDevice.sync(app); ADB.instance.calculateWifiStatus(app); row("90 Hz").icon != null }
            // After the read-back, the device holds 90, the icon sits on the 90 Hz row, and 72 Hz
            // has none.
            assertEquals("90", adbd.getprop("debug.oculus.refreshRate"))
            assertNull(row("72 Hz").icon)
        } finally {
            adbd.stop()
            HostDevice.root = File("target/stubs/adbd")
        }
    }

    @Test
    fun job6_theStorePageDownloadsFromAllowedHostsAndOpensWebXrLinks() {
        val main = main()
        val page = shadowOf(main.webView)
        // A WebXR link is opened outside the app as a view intent for the address that follows the
        // prefix.
        page.webViewClient.shouldOverrideUrlLoading(main.webView!!, Config.webXRProtocol + "https://xr.example/room")
        val view = startedActivity()!!
        assertEquals(Intent.ACTION_VIEW, view.action)
        assertEquals("https://xr.example/room", view.dataString)
        // A file from a host other than the CDN is not queued, while the CDN's file becomes a task
        // named after the file.
        page.downloadListener.onDownloadStart("https://elsewhere.example/x.apk", "", null, "application/octet-stream", 1)
        page.downloadListener.onDownloadStart("https://cdn.vrstore.example/files/beat-garden.apk", "", null, "application/octet-stream", 1)
        assertNull(task("x.apk"))
        assertEquals("https://cdn.vrstore.example/files/beat-garden.apk", task("beat-garden.apk")!!.files[0].url)
        installer()
        installed("com.example.beatgarden")
    }

    @Test
    fun job6_aDownloadIsQueuedByItsHostNotByAHostNamedInItsPath() {
        val main = main()
        // The URL's host is vrstore.example; the CDN's name appears only in the query, so the
        // download must not be queued.
        shadowOf(main.webView).downloadListener.onDownloadStart("https://vrstore.example/downloads/sample-game.apk?from=mirror.ssl.hwcdn.net/", "", null, "application/octet-stream", 1)
        assertNull(task("sample-game.apk"))
    }

    @Test
    fun job6_aDownloadCutOffMidwayShowsAsFailedAndTheNextOneFetchesTheWholeFile() {
        val main = main()
        val page = shadowOf(main.webView).downloadListener
        val url = "https://cdn.vrstore.example/files/beat-garden.apk"
        val apk = File("target/stubs/store-api/files/beat-garden.apk")
        // The connection drops after the CDN's ETag and a part of the file.
        remote.site("cdn.vrstore.example") { exchange ->
            exchange.responseHeaders.set("ETag", "\"${apk.length()}-${apk.lastModified()}\"")
            // A length of 0 here makes the body chunked, with no declared size. The client cannot
            // tell the 1000 bytes are short until the connection drops.
            exchange.sendResponseHeaders(200, 0)
            exchange.responseBody.write(apk.readBytes(), 0, 1000)
            exchange.responseBody.flush()
            // Throwing from the handler ends the exchange in the middle of the body.
            throw IOException("connection lost")
        }
        try {
            page.onDownloadStart(url, "", null, "application/octet-stream", 1)
            until("the failed download") { task("beat-garden.apk")!!.status == InstallStatus.FAIL }
            until("the status bar") { main.findViewById<TextView>(R.id.status_bar_text).text == "beat-garden.apk: Download failed, please try again..." }
        } finally {
            // With the normal site back, the retry must download the whole file and install it.
            remote.site("cdn.vrstore.example", StoreCdnSite())
        }
        page.onDownloadStart(url, "", null, "application/octet-stream", 1)
        installer()
        installed("com.example.beatgarden")
    }

    @Test
    fun job6_anInstallThatFailsIsReportedAsFailed() {
        val main = main()
        shadowOf(main.webView).downloadListener.onDownloadStart("https://cdn.vrstore.example/files/beat-garden.apk", "", null, "application/octet-stream", 1)
        // The system's installer answers a failed install with RESULT_FIRST_USER; without the
        // install permission the app asks it once more.
        repeat(2) {
            var install: Intent? = null
            // Each round waits for a new install intent, since the earlier one was consumed by the
            // previous read.
            until("the installer") { startedActivity().also { install = it }?.action == Intent.ACTION_INSTALL_PACKAGE }
            // The result is delivered to the activity as if the system installer had returned it.
            shadowOf(main).receiveResult(install, Activity.RESULT_FIRST_USER, null)
        }
        until("the failed task") { task("beat-garden.apk")!!.status == InstallStatus.FAIL }
    }

    @Test
    fun jobH1_customHomesListTheStandInsHomesAndAMultiUrlHomeOffersTheEnvironmentMenu() {
        val main = main()
        main.binding!!.navView.menu.performIdentifierAction(R.id.nav_homes, 0)
        until("the custom homes") { names(main) == listOf("Quiet Cabin") }
        // Opening the first home, then the popup's open button and the video acknowledgement, must
        // end in a broadcast for the environment settings.
        main.findViewById<RecyclerView>(R.id.recyclerview_transform).findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        // The offer opens the system's environment menu.
        shadowOf(app).latestPopupWindow.contentView.findViewById<View>(R.id.open_button).performClick()
        main.findViewById<View>(R.id.ackVideoContinue).performClick()
        assertEquals("systemux://settings/environment", shadowOf(app).broadcastIntents.last().dataString)
    }

    @Test
    fun jobH2_unknownSourcesOpensTheSystemsPanel() {
        val main = main()
        // The Unknown sources item also passes through the acknowledgement before its broadcast.
        main.findViewById<View>(R.id.nav_us).performClick()
        main.findViewById<View>(R.id.ackVideoContinue).performClick()
        val panel = shadowOf(app).broadcastIntents.last()
        assertEquals("systemux://library", panel.dataString)
        assertEquals("/unknown_sources", panel.getStringExtra("uri"))
    }

    @Test
    fun jobH3_appLabListsOnlyAppLabAppsOfTheHeadsetsPlatform() {
        val main = main()
        // The request asks for supports_quest=true: the WebXR-only app is left out.
        until("the catalogue") { names(main).size == 5 }
        assertTrue("Sky Canvas" !in names(main))
        val categories = main.findViewById<LinearLayout>(R.id.categoryContainerSwitches)
        until("the categories") { categories.childCount > 0 }
        (0 until categories.childCount).map { categories.getChildAt(it) as Switch }.first { it.text == "App Lab" }.isChecked = true
        main.findViewById<View>(R.id.applyFilters).performClick()
        until("the App Lab apps") { names(main) == listOf("Pocket Forge") }
    }

    @Test
    fun jobH4_theCataloguesWifiAdbItemShowsTheAddressOnceOn() {
        val adbd = AdbdStandIn(0, kotlin.io.path.createTempDirectory("adbd").toFile()).start()
        try {
            // Earlier tests share the manager: start with no session to their stand-ins.
            LocalAdbSessionManager.publishRecovery(LocalAdbRecoveryResult.ApprovalRequired)
            TestDevice.pair(adbd) { until("pairing", it) }
            val main = main()
            val menu = main.binding!!.appBarMain.toolbar.menu
            until("the status") { menu.findItem(R.id.action_wifi).title == "Wifi ADB: Disconnected" }
            menu.performIdentifierAction(R.id.action_wifi, 0)
            // A connection, as the device settings make one.
            ADB.instance.connectADB { }
            until("the address") { ADB.instance.calculateWifiStatus(app); menu.findItem(R.id.action_wifi).title == "Wifi ADB: 127.0.0.1:${adbd.boundPort}" }
        } finally {
            adbd.stop()
            HostDevice.root = File("target/stubs/adbd")
        }
    }

    companion object {
        private val api = StoreApiSite()
        /**
         * One server carries both sites for the class; tests that replace a site put back these
         * same instances in finally.
         */
        private val remote = RemoteStandIn().site("api.vrstore.example", api).site("cdn.vrstore.example", StoreCdnSite())

        @JvmStatic
        @BeforeClass
        fun standIn() {
            remote.start()
        }

        @JvmStatic
        @AfterClass
        fun stop() = remote.stop()
    }
}
