/*
 * WebView chrome client that reports every console message as handled, so WebView does not log
 * them itself.
 */
package quest.side.vr

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

internal class SilentWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean = true
}
