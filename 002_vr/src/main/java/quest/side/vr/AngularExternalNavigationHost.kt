/*
 * Connects an Angular page in a WebView to the host's URL launcher. installBridge registers a
 * web-message listener, each accepted message is parsed as a JSON command, and only an
 * openExternal command whose url passes validateExternalUrl reaches launchUrl. Handled messages
 * are answered on their reply proxy as JSON carrying the request id and an ok flag. The
 * bridgeInstalled and destroyed flags set the lifecycle: destroy removes the listener at most once
 * and silences any later replies.
 */
package quest.side.vr

import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.URI
import java.util.Locale
import org.json.JSONObject

/**
 * launchUrl receives only URLs already normalized by validateExternalUrl, and anything it throws
 * is reported back to the page as a failed response.
 */
internal class AngularExternalNavigationHost(
    private val angularView: WebView,
    private val launchUrl: (String) -> Unit,
) {
    /**
     * Set only after addWebMessageListener returns, so destroy removes a listener only when one
     * was registered.
     */
    private var bridgeInstalled = false
    /**
     * Once true, destroy returns early and postMessage drops replies, so answers to commands still
     * in flight are discarded.
     */
    private var destroyed = false

    fun installBridge(): Boolean {
        // Without listener support the bridge stays uninstalled, the caller gets false, and no
        // other channel is set up.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.e(TAG, "WebView does not support an origin-restricted external-navigation bridge")
            return false
        }
        // The origin set filters at registration, and the callback checks again, also rejecting
        // subframes; rejected messages get no reply.
        WebViewCompat.addWebMessageListener(
            angularView,
            BRIDGE_NAME,
            setOf(APP_ORIGIN),
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            if (!isMainFrame ||
                !isTrustedAngularOrigin(
                    sourceOrigin.scheme,
                    sourceOrigin.host,
                    sourceOrigin.port,
                )
            ) {
                Log.w(TAG, "Rejected external-navigation message from $sourceOrigin (mainFrame=$isMainFrame)")
                return@addWebMessageListener
            }
            handleMessage(message, replyProxy)
        }
        bridgeInstalled = true
        return true
    }

    fun destroy() {
        if (destroyed) {
            return
        }
        destroyed = true
        if (bridgeInstalled &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            WebViewCompat.removeWebMessageListener(angularView, BRIDGE_NAME)
        }
        bridgeInstalled = false
    }

    private fun handleMessage(message: WebMessageCompat, replyProxy: JavaScriptReplyProxy) {
        // Null data and oversized strings share one error with a null id, because no id has been
        // read yet.
        val raw = message.data ?: return sendError(
            replyProxy,
            null,
            "External-navigation message must be a reasonably sized JSON string",
        )
        if (raw.length > MAX_MESSAGE_LENGTH) {
            return sendError(
                replyProxy,
                null,
                "External-navigation message must be a reasonably sized JSON string",
            )
        }
        val json = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return sendError(replyProxy, null, "External-navigation message was not valid JSON")
        }
        // A missing id reads as an empty string and is refused like a blank one, as are ids over
        // 128 chars.
        val id = json.optString("id").takeIf { it.isNotBlank() && it.length <= MAX_ID_LENGTH }
        if (id == null) {
            return sendError(replyProxy, null, "External-navigation message requires an id")
        }

        try {
            if (json.optString("method") != "openExternal") {
                throw IllegalArgumentException("Unknown external-navigation method")
            }
            val params = json.optJSONObject("params")
                ?: throw IllegalArgumentException("openExternal requires params")
            // Checked with opt so that a non-string url, such as a number, is rejected instead of
            // being turned into text by getString.
            if (!params.has("url") || params.opt("url") !is String) {
                throw IllegalArgumentException("url must be a string")
            }
            launchValidatedExternalUrl(params.getString("url"), launchUrl)
            sendResponse(replyProxy, id)
        } catch (error: Exception) {
            Log.w(TAG, "External-navigation command failed", error)
            sendError(replyProxy, id, error.message ?: "Could not open external URL")
        }
    }

    private fun sendResponse(replyProxy: JavaScriptReplyProxy, id: String) {
        postMessage(
            replyProxy,
            JSONObject()
                .put("type", "response")
                .put("id", id)
                .put("ok", true),
        )
    }

    private fun sendError(replyProxy: JavaScriptReplyProxy, id: String?, message: String) {
        postMessage(
            replyProxy,
            JSONObject()
                .put("type", "response")
                .put("id", id ?: JSONObject.NULL)
                .put("ok", false)
                .put("error", JSONObject().put("message", message)),
        )
    }

    /**
     * Delivery failures are logged and swallowed, so an undeliverable reply never breaks message
     * handling.
     */
    private fun postMessage(replyProxy: JavaScriptReplyProxy, message: JSONObject) {
        if (destroyed) {
            return
        }
        try {
            replyProxy.postMessage(message.toString())
        } catch (error: Exception) {
            Log.w(TAG, "Could not deliver external-navigation response to Angular", error)
        }
    }

    companion object {
        const val MAX_MESSAGE_LENGTH = 6 * 1024
        const val MAX_URL_LENGTH = 4096
        private const val MAX_ID_LENGTH = 128
        private const val TAG = "MelreDorAngularExternal"
        private const val BRIDGE_NAME = "melredorExternalNavigationHost"
        private const val APP_ORIGIN = "https://appassets.androidplatform.net"
        private const val APP_HOST = "appassets.androidplatform.net"

        /**
         * Port -1 means no explicit port, so both the default and an explicit 443 match, and a
         * null scheme or host fails.
         */
        internal fun isTrustedAngularOrigin(scheme: String?, host: String?, port: Int): Boolean =
            scheme.equals("https", ignoreCase = true) &&
                host.equals(APP_HOST, ignoreCase = true) &&
                (port == -1 || port == 443)

        internal fun validateExternalUrl(raw: String?): String? {
            // Null, empty, over-4096-char or control-containing input returns null before parsing.
            if (raw == null || raw.isEmpty() || raw.length > MAX_URL_LENGTH || raw.any { it.isISOControl() }) {
                return null
            }
            val uri = try {
                URI(raw)
            } catch (_: Exception) {
                return null
            }
            val scheme = uri.scheme?.lowercase(Locale.ROOT)
            // Other schemes such as mailto, and relative references with a null host, are refused.
            if ((scheme != "https" && scheme != "http") || uri.host.isNullOrBlank()) {
                return null
            }
            // toASCIIString percent-encodes non-ASCII characters, so a path containing é is passed
            // on as %C3%A9.
            return uri.toASCIIString()
        }

        internal fun launchValidatedExternalUrl(raw: String?, launchUrl: (String) -> Unit) {
            val uri = validateExternalUrl(raw)
                ?: throw IllegalArgumentException("External URL must be an absolute http or https URL")
            // Launcher exceptions become IllegalStateException, whose fixed message reaches the
            // page through handleMessage's catch.
            try {
                launchUrl(uri)
            } catch (error: Exception) {
                throw IllegalStateException("Could not open external URL", error)
            }
        }
    }
}
