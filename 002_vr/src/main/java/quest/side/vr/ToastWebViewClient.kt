/*
 * Loads the single toast page from the app's assets and blocks main-frame navigation to any other
 * URL. Once that page finishes, it marks the toast loaded, shows the view, applies the viewport
 * and delivers the payload. If a toast is already wanted, it also presents it.
 */
package quest.side.vr

import android.util.Log
import android.view.View
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat

internal class ToastWebViewClient(
    private val assetLoader: WebViewAssetLoader,
    private val host: AngularUiHost
) : WebViewClientCompat() {
    override fun shouldInterceptRequest(
        view: WebView,
        request: WebResourceRequest
    ): WebResourceResponse? = assetLoader.shouldInterceptRequest(request.url)

    /**
     * Subframe navigations are never blocked; the main frame may go only to the exact toast URL.
     */
    override fun shouldOverrideUrlLoading(
        view: WebView,
        request: WebResourceRequest
    ): Boolean =
        request.isForMainFrame &&
            request.url.toString() != "https://appassets.androidplatform.net/assets/www/android/toast-overlay.html"

    override fun onPageFinished(view: WebView, url: String) {
        // A finish for any other URL changes nothing, so the host's loaded state stays false.
        if (url == "https://appassets.androidplatform.net/assets/www/android/toast-overlay.html") {
            host.toastLoaded = true
            view.visibility = View.VISIBLE
            host.applyToastViewport()
            host.deliverToastPayload()
            // A toast requested before the page was ready is shown here; a failure is only logged,
            // so `onPageFinished` does not throw into the WebView.
            if (host.toastWanted) {
                runCatching { host.presentToast() }
                    .onFailure {
                        Log.w(
                            "MelreDorAngularUi",
                            "Could not present loaded toast overlay",
                            it
                        )
                    }
            }
        }
    }
}
