package quest.side.vr

import android.webkit.ConsoleMessage
import android.webkit.WebChromeClient

private class SilentWebChromeClient : WebChromeClient() {
    override fun onConsoleMessage(message: ConsoleMessage): Boolean = true
}
