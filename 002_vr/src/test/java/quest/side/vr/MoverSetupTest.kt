package quest.side.vr

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.webkit.WebView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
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
import org.robolectric.annotation.ConscryptMode
import org.robolectric.shadows.ShadowLooper
import quest.side.vr.host.HostDevice
import quest.side.vr.host.HostInstaller
import quest.side.vr.host.HostWebView
import quest.side.vr.mover.install.MoverMqdhInstallActivity
import stubs.remote.InstallerCdnSite
import stubs.remote.InstallerMaker
import stubs.remote.RemoteStandIn

/** Mover's setup: the bridge opens the setup screen, which downloads, extracts and checks the installer. */
@RunWith(RobolectricTestRunner::class)
@Config(
    shadows = [HostWebView::class, HostWebView.Feature::class, HostWebView.Compat::class,
        HostInstaller.Signing::class, HostInstaller.MappedFile::class],
)
@ConscryptMode(ConscryptMode.Mode.OFF)
class MoverSetupTest {
    @get:Rule val folder = TemporaryFolder()
    private lateinit var installers: File
    private lateinit var cdn: RemoteStandIn

    @Before
    fun cdn() {
        installers = folder.newFolder()
        // The installers folder is served under the host name that the setup screen's download
        // link uses.
        cdn = RemoteStandIn().site("securecdn-standin.oculus.com", InstallerCdnSite(installers)).start()
        // The headset's own copy of the casting service: an old one without the service, signed by its key.
        HostDevice.root = folder.newFolder()
        File("target/stubs/apks/casting-stub.apk").copyTo(File(HostDevice.root, "system/com.oculus.magicislandcastingservice.apk"))
        // Synced once the stub APK is in the new root, since each test gets a fresh folder.
        HostDevice.sync(RuntimeEnvironment.getApplication())
    }

    @After
    fun stop() {
        cdn.stop()
        HostDevice.root = File("target/stubs/adbd")
    }

    /** Opens setup from the Mover page, follows the download link to [name] and returns the final status. */
    private fun setup(name: String, apk: File?): Pair<MoverMqdhInstallActivity, String> {
        // apk may be null, which makes an installer without the APK, as in the error test.
        InstallerMaker.make(File(installers, name), apk)
        val page = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val view = WebView(page).also(page::setContentView)
        view.loadUrl("https://appassets.androidplatform.net/mover")
        AngularMoverHost(page, view).apply { installBridge(); onResume() }
        // The colours passed to the setup screen; the first test reads background #102030 back
        // from the screen's root view.
        val theme = """{"background":"#102030","surface":"#203040","foreground":"#F0F0F0","muted":"#A0A0A0",
            "accent":"#FF8800","error":"#FF0000","border":"#505050"}"""
        TestPage.call("melredorMoverHost", """{"id":"1","method":"setup","params":{"theme":$theme}}""")
        // The setup activity is built from the intent the page's activity started, so it receives
        // whatever the bridge put in it, including the theme.
        val setup = Robolectric.buildActivity(MoverMqdhInstallActivity::class.java, shadowOf(page).nextStartedActivity)
            .setup().get()
        // Sends the setup screen's web view straight to the installer's URL, in place of a user
        // following the link.
        HostWebView.navigate(setup.findViewById(R.id.mqdh_install_webview), "https://securecdn-standin.oculus.com/binaries/$name")
        val status = setup.findViewById<TextView>(R.id.mqdh_install_status)
        val end = System.currentTimeMillis() + 20_000
        // Loops while the status still starts with Downloading or Extracting, draining the main
        // looper, for at most 20 seconds. The first other text is taken as the final status.
        while (status.text.startsWith("Downloading") || status.text.startsWith("Extracting")) {
            check(System.currentTimeMillis() < end) { "setup hangs at ${status.text}" }
            ShadowLooper.idleMainLooper()
            Thread.sleep(20)
        }
        return setup to status.text.toString()
    }

    @Test
    fun setupOpensInTheThemeDownloadsExtractsAndChecksTheInstallerApk() {
        val (setup, status) = setup("Meta-Quest-Developer-Hub-9.0.0.exe", File("target/stubs/apks/casting.apk"))
        assertEquals(Color.parseColor("#102030"), (setup.findViewById<android.view.View>(R.id.mqdh_install_root).background as ColorDrawable).color)
        assertEquals("Verified Meta casting support. Confirm installation…", status)
    }

    @Test
    fun aWrongFileNameOrAnArchiveWithoutTheApkShowsItsError() {
        // Both installers are made without an APK, so only the name differs: setup.exe is refused
        // as not an approved file, while the 9.0.1 name is accepted and then fails on its
        // contents.
        assertEquals("Meta's response was not an approved MQDH installer file.", setup("setup.exe", null).second)
        assertEquals(
            "MQDH did not contain one release Magic Island APK stream.",
            setup("Meta-Quest-Developer-Hub-9.0.1.exe", null).second,
        )
    }
}
