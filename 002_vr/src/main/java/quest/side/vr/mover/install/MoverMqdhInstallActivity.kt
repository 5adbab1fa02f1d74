/*
 * Lets the user pick a download on an official page inside a locked-down WebView, then extracts an
 * APK from the downloaded installer, validates it and hands it to the system package installer.
 * onCreate first probes the prerequisite and finishes at once if it reports Ready. Otherwise the
 * WebView's navigation and download callbacks feed the download gate, and an accepted download
 * starts beginDownload, whose coroutine downloads, extracts and validates before calling
 * requestPackageInstallation. Two activity-result launchers resume the flow after the
 * unknown-sources settings screen and after the installer returns. The validated APK, its URI
 * grant and the per-launch workspace are shared state that is reset on failure and in onDestroy,
 * and each stage is reported to an optional ResultReceiver.
 */
package quest.side.vr.mover.install

import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.ColorStateList
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.net.http.SslError
import android.os.Bundle
import android.os.ResultReceiver
import android.provider.Settings
import android.util.Log
import android.view.View
import android.webkit.CookieManager
import android.webkit.SslErrorHandler
import android.webkit.URLUtil
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebStorage
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import quest.side.vr.R

class MoverMqdhInstallActivity : AppCompatActivity() {

    private lateinit var webView: WebView
    private lateinit var statusView: TextView
    private lateinit var progressView: ProgressBar
    private lateinit var reloadButton: Button
    private lateinit var closeButton: Button
    /**
     * A random-UUID directory under cacheDir/mover-mqdh, created in onCreate after that root is
     * wiped, so files from earlier launches never mix with this one.
     */
    private lateinit var workspace: File
    /**
     * Non-null while a download, extract and validate coroutine runs; beginDownload and the reload
     * button both check it so only one pipeline runs at a time, and the coroutine's finally block
     * resets it.
     */
    private var activeJob: Job? = null
    /**
     * Set only after validation returns Valid; unknownSourcesLauncher reads it to resume
     * installation, and cleanupWorkspace nulls it.
     */
    private var validatedApk: File? = null
    /**
     * The content URI whose read permission was granted to the installer package, kept so it can
     * be revoked when the installer returns or fails to launch.
     */
    private var packageInstallerGrant: Uri? = null

    /**
     * Main.immediate keeps the coroutine body on the UI thread so it can touch views directly, and
     * SupervisorJob stops one failed child from cancelling the scope; only extraction and
     * validation move to IO.
     */
    private val installScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val downloadGate = MoverMqdhDownloadGate()
    private val downloader = MoverMqdhInstallerDownloader()

    /**
     * The installer's result code is ignored: success is judged by probing the prerequisite again,
     * so a cancelled, failed or successful install is told apart only by what is actually
     * installed. The grant is revoked first in every case.
     */
    private val packageInstallLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        revokePackageInstallerGrant()
        val status = MagicIslandPrerequisiteProbe(packageManager).inspect()
        Log.i(TAG, "package installer returned prerequisite=${status.javaClass.simpleName}")
        if (status is MagicIslandPrerequisiteStatus.Ready) {
            cleanupWorkspace()
            completeSetup()
        } else {
            cleanupWorkspace()
            showError("Installation did not finish. No unverified component was accepted.")
        }
    }

    /**
     * Runs after the user returns from the unknown-sources settings page; the permission is
     * checked again because the user can leave without granting it, and validatedApk must still be
     * set.
     */
    private val unknownSourcesLauncher = registerForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) {
        val apk = validatedApk
        if (apk != null && packageManager.canRequestPackageInstalls()) {
            launchPackageInstaller(apk)
        } else {
            cleanupWorkspace()
            showError("MelreDor was not allowed to open Android's package installer.")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        try {
            // setDataDirectorySuffix has to run before any WebView exists in the process, hence
            // before super.onCreate and setContentView inflate the layout; it keeps this flow's
            // cookies and storage apart from other WebViews in the app.
            WebView.setDataDirectorySuffix(WEBVIEW_DATA_SUFFIX)
        } catch (_: IllegalStateException) {
            // The WebView was already initialised in this process; keep the current data directory.
        }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_mover_mqdh_install)

        webView = findViewById(R.id.mqdh_install_webview)
        statusView = findViewById(R.id.mqdh_install_status)
        progressView = findViewById(R.id.mqdh_install_progress)
        reloadButton = findViewById(R.id.mqdh_install_reload)
        closeButton = findViewById(R.id.mqdh_install_close)
        applySetupTheme()
        val content = findViewById<View>(R.id.mqdh_install_content)
        // Caps the content width at 680 dp: at density 1.5 the cap is 1020 px, so a 1400 px root
        // gives 1020 px of content and a 900 px root gives 900. The width is only reassigned when
        // it differs, since setting layoutParams requests a new layout and would otherwise
        // retrigger this listener.
        findViewById<View>(R.id.mqdh_install_root).addOnLayoutChangeListener { view, _, _, _, _, _, _, _, _ ->
            val maxWidth = (680 * resources.displayMetrics.density).toInt()
            val targetWidth = view.width.coerceAtMost(maxWidth)
            if (content.layoutParams.width != targetWidth) {
                content.layoutParams = content.layoutParams.apply { width = targetWidth }
            }
        }

        // The path is computed first, but the root is wiped before mkdirs, so the new directory is
        // created empty inside a freshly cleared root.
        workspace = File(File(cacheDir, WORKSPACE_ROOT), UUID.randomUUID().toString())
        File(cacheDir, WORKSPACE_ROOT).deleteRecursively()
        workspace.mkdirs()

        closeButton.setOnClickListener { finish() }
        // Ignored while a job runs; otherwise it resets the download gate and puts the WebView
        // back on the download page.
        reloadButton.setOnClickListener {
            if (activeJob == null) {
                downloadGate.clear()
                webView.visibility = View.VISIBLE
                progressView.visibility = View.GONE
                setStatus(getString(R.string.mover_meta_casting_setup_ready), error = false)
                reportStage("awaiting-download")
                webView.loadUrl(MoverMqdhWebPolicy.OFFICIAL_DOWNLOAD_PAGE)
            }
        }

        // If the prerequisite is already Ready, the activity reports done and finishes without
        // configuring or loading the WebView.
        val currentStatus = MagicIslandPrerequisiteProbe(packageManager).inspect()
        Log.i(TAG, "setup opened prerequisite=${currentStatus.javaClass.simpleName}")
        if (currentStatus is MagicIslandPrerequisiteStatus.Ready) {
            completeSetup()
            return
        }

        configureWebView()
        reportStage("awaiting-download")
        webView.loadUrl(MoverMqdhWebPolicy.OFFICIAL_DOWNLOAD_PAGE)
    }

    private fun configureWebView() {
        // Only first-party cookies are accepted; the download listener reads them back and
        // forwards them with the download request.
        val cookies = CookieManager.getInstance()
        cookies.setAcceptCookie(true)
        cookies.setAcceptThirdPartyCookies(webView, false)

        with(webView.settings) {
            // JavaScript and DOM storage are on for the page to work, while file and content
            // access, insecure subresources on secure pages and pop-up windows are all off, so
            // everything stays in this one window.
            javaScriptEnabled = true
            domStorageEnabled = true
            allowFileAccess = false
            allowContentAccess = false
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
            javaScriptCanOpenWindowsAutomatically = false
            setSupportMultipleWindows(false)
            safeBrowsingEnabled = true
        }

        webView.webViewClient = object : WebViewClient() {
            // Subframe navigations pass unchecked. A main-frame navigation is first offered to the
            // gate, which may arm it as a download using the user-gesture flag; if it is not
            // armed, it loads only when the web policy allows the URL, and is otherwise cancelled
            // with an error status.
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val target = request.url.toString()
                if (!request.isForMainFrame) return false
                if (downloadGate.armFromNavigation(target, isForMainFrame = true, hasUserGesture = request.hasGesture())) {
                    return false
                }
                return if (MoverMqdhWebPolicy.isAllowedTopLevelNavigation(target)) {
                    false
                } else {
                    setStatus("Blocked navigation outside Meta's setup pages.", error = true)
                    true
                }
            }

            // Every TLS error cancels the load, so no certificate exception is ever accepted.
            override fun onReceivedSslError(view: WebView, handler: SslErrorHandler, error: SslError) {
                handler.cancel()
                Log.w(TAG, "blocked Meta page TLS error primary=${error.primaryError}")
                setStatus("Meta's secure connection could not be verified.", error = true)
            }
        }

        // The file name is guessed from the URL, Content-Disposition and MIME type, and the gate
        // then decides whether this callback is accepted; on rejection the user is asked to press
        // Download again.
        webView.setDownloadListener { url, _, contentDisposition, mimeType, _ ->
            val fileName = URLUtil.guessFileName(url, contentDisposition, mimeType)
            when (val decision = downloadGate.consumeDownloadDecision(url, fileName)) {
                is MoverMqdhDownloadDecision.Accepted -> {
                    Log.i(
                        TAG,
                        "accepted user-selected Meta download hasExpectedFilename=" +
                            (decision.download.expectedFileName != null),
                    )
                    // The request carries the cookies for that URL so the download can reuse the
                    // page's session.
                    beginDownload(
                        MoverMqdhDownloadRequest(
                            decision.download,
                            CookieManager.getInstance().getCookie(url),
                        ),
                    )
                }
                is MoverMqdhDownloadDecision.Rejected -> {
                    // Only the gate's reason and policy flags are logged, not the URL.
                    val reason = decision.reason
                    val urlAllowed = decision.policy.urlAllowed
                    val fileNameAllowed = decision.policy.fileNameAllowed
                    val pathFileNameConsistent = decision.policy.pathFileNameConsistent
                    val uriComparison = decision.uriComparison
                    Log.w(
                        TAG,
                        "rejected WebView download callback reason=$reason urlAllowed=$urlAllowed " +
                            "fileNameAllowed=$fileNameAllowed pathFileNameConsistent=$pathFileNameConsistent " +
                            "uriComparison=$uriComparison",
                    )
                    setStatus(
                        "Meta download validation stopped safely (${decision.supportCode()}). Return to the page and press Download again.",
                        error = true,
                    )
                }
            }
        }
    }

    private fun beginDownload(request: MoverMqdhDownloadRequest) {
        // A second accepted download while one is already running is dropped.
        if (activeJob != null) return
        Log.i(TAG, "download started hasExpectedFilename=${request.download.expectedFileName != null}")
        webView.visibility = View.GONE
        progressView.visibility = View.VISIBLE
        progressView.isIndeterminate = true
        reloadButton.isEnabled = false
        setStatus("Downloading Meta Quest Developer Hub from Meta…", error = false)
        reportStage("downloading")

        // The body runs on the main dispatcher, so status and view updates after each suspension
        // need no thread switch; progress callbacks still go through runOnUiThread because
        // downloadInstaller may invoke them from another thread.
        activeJob = installScope.launch {
            try {
                val installer = downloader.downloadInstaller(
                    request = request,
                    workingDirectory = workspace,
                    onProgress = { progress ->
                        runOnUiThread { renderProgress(progress) }
                    },
                )
                Log.i(TAG, "download complete executableBytes=${installer.length()}")
                setStatus("Extracting the signed Meta casting component…", error = false)
                reportStage("extracting")
                progressView.isIndeterminate = true
                // Extraction and validation run on IO, and the downloaded installer is deleted
                // right after extraction so only the extracted APK stays in the workspace.
                val (apk, validation) = withContext(Dispatchers.IO) {
                    val extracted = MoverMqdhArchiveExtractor.extractReleaseApk(
                        installer = installer,
                        outputApk = File(workspace, MAGIC_ISLAND_APK_NAME),
                    )
                    installer.delete()
                    extracted to MagicIslandApkValidator(packageManager).validate(extracted)
                }

                // A Rejected validation is turned into an exception so it takes the same
                // cleanup-and-error path as a failed download or extraction, with the reason as
                // the message.
                when (validation) {
                    is MagicIslandApkValidation.Valid -> {
                        Log.i(
                            TAG,
                            "APK verified version=${validation.versionCode} " +
                                "signer=${validation.signerSha256.take(12)}"
                        )
                        validatedApk = apk
                        setStatus("Verified Meta casting support. Confirm installation…", error = false)
                        requestPackageInstallation(apk)
                    }
                    is MagicIslandApkValidation.Rejected -> throw IllegalStateException(validation.reason)
                }
            } catch (error: CancellationException) {
                // Rethrown so that cancellation from onDestroy is not shown as an error; on the
                // JVM the coroutine CancellationException is this java.util.concurrent type.
                throw error
            } catch (error: Exception) {
                Log.e(TAG, "setup failed type=${error.javaClass.simpleName}: ${error.message}")
                cleanupWorkspace()
                showError(error.message ?: "Meta casting setup failed safely.")
            } finally {
                // Cleared on every outcome. The job ends once the installer intent is launched,
                // not when the installer returns.
                activeJob = null
            }
        }
    }

    private fun requestPackageInstallation(apk: File) {
        reportStage("installing")
        // Without the install-unknown-apps permission, the user is sent to that settings page for
        // this package, and unknownSourcesLauncher resumes with validatedApk.
        if (!packageManager.canRequestPackageInstalls()) {
            val settings = Intent(
                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                Uri.parse("package:$packageName"),
            )
            unknownSourcesLauncher.launch(settings)
            return
        }
        launchPackageInstaller(apk)
    }

    private fun launchPackageInstaller(apk: File) {
        val apkUri = FileProvider.getUriForFile(
            this,
            "$packageName.mover.install.files",
            apk,
        )
        val installIntent = Intent(Intent.ACTION_INSTALL_PACKAGE).apply {
            setDataAndType(apkUri, APK_MIME_TYPE)
            addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            putExtra(Intent.EXTRA_INSTALLER_PACKAGE_NAME, packageName)
            putExtra(Intent.EXTRA_RETURN_RESULT, true)
        }
        // The intent is resolved to one explicit installer activity so that the read grant below
        // goes to exactly that package, not just through the intent flag.
        val target = packageManager.resolveActivity(installIntent, PackageManager.MATCH_DEFAULT_ONLY)
        if (target == null) {
            cleanupWorkspace()
            showError("Quest could not find Android's package installer.")
            return
        }

        val installerPackage = target.activityInfo.packageName
        installIntent.component = ComponentName(installerPackage, target.activityInfo.name)
        grantUriPermission(installerPackage, apkUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        // Remembered so that the result callback or the failure branch below can revoke it.
        packageInstallerGrant = apkUri
        try {
            packageInstallLauncher.launch(installIntent)
        } catch (_: RuntimeException) {
            // If launching throws, the grant is revoked and the workspace deleted before the error
            // is shown.
            revokePackageInstallerGrant()
            cleanupWorkspace()
            showError("Quest could not open Android's package installer.")
        }
    }

    private fun revokePackageInstallerGrant() {
        packageInstallerGrant?.let { revokeUriPermission(it, Intent.FLAG_GRANT_READ_URI_PERMISSION) }
        // Nulling the field makes a second call do nothing.
        packageInstallerGrant = null
    }

    private fun renderProgress(progress: MoverMqdhDownloadProgress) {
        val total = progress.totalBytes
        if (total != null && total > 0) {
            progressView.isIndeterminate = false
            // Long arithmetic before dividing: 52,428,800 received of 104,857,600 total gives 50
            // percent and the text "50 / 100 MB".
            progressView.progress = ((progress.receivedBytes * 100L) / total).toInt()
            setStatus(
                "Downloading from Meta… ${progress.receivedBytes / MEBIBYTE} / ${total / MEBIBYTE} MB",
                error = false,
            )
        } else {
            // An unknown or zero total switches to an indeterminate bar that shows only the
            // received MB.
            progressView.isIndeterminate = true
            setStatus("Downloading from Meta… ${progress.receivedBytes / MEBIBYTE} MB", error = false)
        }
    }

    private fun completeSetup() {
        reportStage("done")
        // RESULT_OK is set only here, which is reached only when the prerequisite probe reports
        // Ready.
        setResult(RESULT_OK)
        finish()
    }

    private fun showError(message: String) {
        reportStage("error")
        progressView.visibility = View.GONE
        // Reload is enabled again so the user can start over from the download page.
        reloadButton.isEnabled = true
        reloadButton.visibility = View.VISIBLE
        setStatus(message, error = true)
    }

    private fun reportStage(stage: String) {
        // The caller may pass a ResultReceiver under this key; without one, stages are dropped.
        // Each stage is sent with result code 0 and a "stage" string.
        val callback = intent.getParcelableExtra<ResultReceiver>("mover.setup.progress")
        callback?.send(0, Bundle().apply { putString("stage", stage) })
    }

    private fun setStatus(message: String, error: Boolean) {
        statusView.text = message
        statusView.setTextColor(
            setupColor(
                if (error) "error" else "foreground",
                if (error) android.R.color.holo_red_light else android.R.color.white,
            ),
        )
    }

    private fun setupColor(name: String, fallback: Int): Int {
        val theme = intent.getBundleExtra("mover.setup.theme")
        // The fallback resource is used only when the theme bundle itself is absent, since getInt
        // returns a non-null Int.
        return theme?.getInt(name) ?: getColor(fallback)
    }

    private fun applySetupTheme() {
        val background = setupColor("background", R.color.backDrop)
        val foreground = setupColor("foreground", R.color.white)
        findViewById<View>(R.id.mqdh_install_root).setBackgroundColor(background)
        webView.setBackgroundColor(background)
        window.statusBarColor = background
        window.navigationBarColor = background
        findViewById<TextView>(R.id.mqdh_install_title).setTextColor(foreground)
        findViewById<TextView>(R.id.mqdh_install_explanation).setTextColor(setupColor("muted", R.color.lightGray))
        statusView.setTextColor(foreground)
        progressView.progressTintList = ColorStateList.valueOf(setupColor("accent", R.color.rosso))
        // The same tint serves both determinate and indeterminate modes, because renderProgress
        // switches between them.
        progressView.indeterminateTintList = progressView.progressTintList

        val density = resources.displayMetrics.density
        listOf(reloadButton, closeButton).forEach { button ->
            button.setTextColor(foreground)
            // The tint list is removed so the theme tint doesn't recolour the custom background
            // below.
            button.backgroundTintList = null
            button.background = GradientDrawable().apply {
                setColor(setupColor("surface", R.color.backDrop))
                cornerRadius = 6f * density
                // The stroke is at least 1 px: at density 0.75 the truncation gives 0, which
                // coerceAtLeast raises to 1.
                setStroke(density.toInt().coerceAtLeast(1), setupColor("border", R.color.lightGray))
            }
            // Both View.minimumHeight and TextView.minHeight are set to 36 dp, for example 54 px
            // at density 1.5.
            button.minHeight = (36 * density).toInt()
            button.minimumHeight = button.minHeight
            val horizontal = (12 * density).toInt()
            val vertical = (7 * density).toInt()
            button.setPadding(horizontal, vertical, horizontal, vertical)
            button.textSize = 14f
        }
    }

    override fun onDestroy() {
        // Cancelling the scope stops any running pipeline before the WebView and workspace are
        // torn down.
        installScope.cancel()
        activeJob?.cancel()
        downloadGate.clear()
        // Guards against onDestroy running before onCreate reached the findViewById calls.
        if (::webView.isInitialized) {
            webView.stopLoading()
            webView.clearHistory()
            webView.clearCache(true)
            webView.clearFormData()
            webView.clearSslPreferences()
            webView.removeAllViews()
            webView.destroy()
        }
        // All web storage and cookies are wiped so no session outlives the activity;
        // removeAllCookies flushes in its callback, and flush is also called right away.
        WebStorage.getInstance().deleteAllData()
        CookieManager.getInstance().let { cookieManager ->
            cookieManager.removeAllCookies { cookieManager.flush() }
            cookieManager.flush()
        }
        cleanupWorkspace()
        super.onDestroy()
    }

    private fun cleanupWorkspace() {
        // Nulling validatedApk keeps the unknown-sources callback from installing a deleted file;
        // workspace is checked because onDestroy may run before onCreate assigned it.
        validatedApk = null
        if (::workspace.isInitialized) {
            workspace.deleteRecursively()
        }
    }

    private companion object {
        const val TAG = "MelreDorMqdh"
        const val WORKSPACE_ROOT = "mover-mqdh"
        const val WEBVIEW_DATA_SUFFIX = "mover-mqdh"
        /**
         * File name given to the extracted APK inside the workspace.
         */
        const val MAGIC_ISLAND_APK_NAME = "com.oculus.magicislandcastingservice.release.apk"
        const val APK_MIME_TYPE = "application/vnd.android.package-archive"
        /**
         * One mebibyte; the progress text labels these units as MB.
         */
        const val MEBIBYTE = 1_048_576L
    }
}
