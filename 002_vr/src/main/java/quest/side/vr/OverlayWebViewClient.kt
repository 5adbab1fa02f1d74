/*
 * Serves overlay pages from the app's assets and keeps the main frame on five fixed overlay pages.
 * When the page for the host's current `overlayKind` finishes loading, it marks the overlay
 * loaded, makes the WebView visible and hands the host's payload to the page.
 */
package quest.side.vr

import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

/** Overlay WebView origin/completion policy. */
internal class OverlayWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val host: AngularUiHost
) : WebViewClientCompat() {

    /**
     * Requests the asset loader does not map get null, so the WebView loads them itself.
     */
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? =
        assetLoader.shouldInterceptRequest(request.url)

    /**
     * Only main-frame navigations are blocked, and only when the full URL, query and fragment
     * included, is not exactly one of these five strings; subframe navigations always pass.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean =
        request.isForMainFrame &&
            request.url.toString() !in setOf(
                "https://appassets.androidplatform.net/assets/www/android/device-menu-overlay.html",
                "https://appassets.androidplatform.net/assets/www/android/browse-menu-overlay.html",
                "https://appassets.androidplatform.net/assets/www/android/app-menu-overlay.html",
                "https://appassets.androidplatform.net/assets/www/android/auth-overlay.html",
                "https://appassets.androidplatform.net/assets/www/android/source-warning-overlay.html"
            )

    override fun onPageFinished(view: WebView, url: String) {
        val kind = host.overlayKind
        // Pages from another kind, or a finish with no kind set, are ignored, so an earlier
        // overlay's load cannot mark the current one as loaded.
        if (kind != null && url == host.overlayUrl(kind)) {
            host.overlayLoaded = true
            view.visibility = View.VISIBLE
            host.deliverPayload()
        }
    }
}
