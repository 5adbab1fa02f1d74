/*
 * Implements AngularStoreDownloadCookieJar on the process-wide WebView CookieManager, so any
 * WebView in the app shares these cookies; flush writes them to storage.
 */
package quest.side.vr

import android.webkit.CookieManager

internal class WebViewStoreDownloadCookieJar : AngularStoreDownloadCookieJar {
    private val manager = CookieManager.getInstance()

    override fun cookiesFor(url: String): String? = manager.getCookie(url)

    override fun receive(url: String, setCookie: String) {
        manager.setCookie(url, setCookie)
    }

    override fun flush() {
        manager.flush()
    }
}
