/*
 * Accepts JSON messages from the page through a web message listener limited to the app's asset
 * origin, and runs get, set or remove against one private SharedPreferences file. Size, JSON and
 * id are checked when the message arrives, before anything is queued; the key and the value are
 * checked on the worker, and every reply echoes the request's id. set and remove use commit, so
 * true in a reply means the write has finished. destroy removes the listener and stops the worker,
 * and postMessage drops any reply that arrives afterwards.
 */
package quest.side.vr

import android.app.Activity
import android.content.Context
import android.util.Log
import android.webkit.WebView
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.util.concurrent.RejectedExecutionException
import org.json.JSONObject

/**
 * Bridges the packaged Angular page to values it keeps by key in the app's private storage: get,
 * set and remove. Requests run on a bounded worker, and each accepted message gets one JSON reply.
 */
internal class AngularSecureStorageHost(
    activity: Activity,
    private val angularView: WebView,
) {
    /**
     * Values stay in this prefs file across launches; destroy does not clear them.
     */
    private val prefs = activity.applicationContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    private val worker = newBoundedAngularBridgeWorker(TAG)
    /**
     * Set only once the listener is added, so destroy removes only a listener that was added.
     */
    private var bridgeInstalled = false

    /**
     * Written by destroy and read in posted reply blocks, hence volatile.
     */
    @Volatile
    private var destroyed = false

    fun installBridge(): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.e(TAG, "WebView does not support an origin-restricted secure-storage bridge")
            return false
        }
        WebViewCompat.addWebMessageListener(
            angularView,
            BRIDGE_NAME,
            setOf(APP_ORIGIN),
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            if (isMainFrame && isTrustedAngularOrigin(sourceOrigin.scheme, sourceOrigin.host, sourceOrigin.port)) {
                handleMessage(message, replyProxy)
            } else {
                Log.w(TAG, "Rejected secure-storage message from $sourceOrigin (mainFrame=$isMainFrame)")
            }
        }
        bridgeInstalled = true
        return true
    }

    fun destroy() {
        if (destroyed) return
        destroyed = true
        if (bridgeInstalled && WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            WebViewCompat.removeWebMessageListener(angularView, BRIDGE_NAME)
        }
        bridgeInstalled = false
        // shutdownNow drops queued requests without any reply; a request already running may still
        // finish its write.
        worker.shutdownNow()
    }

    private fun handleMessage(message: WebMessageCompat, replyProxy: JavaScriptReplyProxy) {
        val raw = message.data
        if (raw == null || raw.length > MAX_MESSAGE_LENGTH) {
            return sendError(replyProxy, null, "Secure-storage message must be a reasonably sized JSON string")
        }
        val json = try {
            JSONObject(raw)
        } catch (_: Exception) {
            return sendError(replyProxy, null, "Secure-storage message was not valid JSON")
        }
        // A missing id reads as an empty string and is refused.
        val id = json.optString("id").takeIf { it.isNotBlank() && it.length <= MAX_ID_LENGTH }
            ?: return sendError(replyProxy, null, "Secure-storage message requires an id")
        val method = json.optString("method")
        val params = json.optJSONObject("params") ?: JSONObject()
        try {
            // All work, the key check included, runs on the worker, so a bad key is reported
            // through the same reply path as any other failure.
            worker.execute {
                try {
                    val key = requireKey(params)
                    // result is typed Any because it is a String, true or JSON null; get answers
                    // JSON null for a key that has no value.
                    val result: Any = when (method) {
                        "get" -> prefs.getString(key, null) ?: JSONObject.NULL
                        "set" -> {
                            // Only strings are stored; a number or object value is refused, not
                            // converted.
                            val value = params.opt("value") as? String
                                ?: throw IllegalArgumentException("value must be a string")
                            // A value may hold at most 65536 characters.
                            require(value.length <= MAX_VALUE_LENGTH) { "value is too long" }
                            // commit waits for the disk write and returns false when it fails,
                            // which becomes an error reply.
                            check(prefs.edit().putString(key, value).commit()) { "Could not store the value" }
                            true
                        }
                        "remove" -> {
                            // Removing a key that holds nothing still commits and answers true.
                            check(prefs.edit().remove(key).commit()) { "Could not remove the value" }
                            true
                        }
                        else -> throw IllegalArgumentException("Unknown secure-storage method")
                    }
                    sendResponse(replyProxy, id, result)
                } catch (error: Exception) {
                    Log.w(TAG, "Secure-storage command failed: $method", error)
                    sendError(replyProxy, id, error.message ?: "Secure-storage command failed")
                }
            }
        } catch (_: RejectedExecutionException) {
            // When the worker's bound is full, the request is answered at once with a busy error.
            sendError(replyProxy, id, "Secure storage is busy. Try again in a moment.")
        }
    }

    /**
     * A key is 1 to 128 characters of letters, digits and . _ : -, so it can never hold a path or
     * a control character.
     */
    private fun requireKey(params: JSONObject): String {
        val key = params.opt("key") as? String ?: throw IllegalArgumentException("key must be a string")
        require(KEY_PATTERN.matches(key)) { "key is invalid" }
        return key
    }

    private fun sendResponse(replyProxy: JavaScriptReplyProxy, id: String, result: Any) {
        // The Any result is put into the reply as a JSON string, boolean or null.
        postMessage(
            replyProxy,
            JSONObject().put("type", "response").put("id", id).put("ok", true).put("result", result),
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

    /** Replies are delivered on the WebView's thread and dropped once the host is destroyed. */
    private fun postMessage(replyProxy: JavaScriptReplyProxy, message: JSONObject) {
        val encoded = message.toString()
        angularView.post {
            if (destroyed) return@post
            try {
                replyProxy.postMessage(encoded)
            } catch (error: Exception) {
                Log.w(TAG, "Could not deliver secure-storage response to Angular", error)
            }
        }
    }

    companion object {
        private const val TAG = "MelreDorSecureStorage"
        private const val BRIDGE_NAME = "melredorSecureStorageHost"
        private const val APP_ORIGIN = "https://appassets.androidplatform.net"
        private const val PREFS_NAME = "melredor_secure_storage"
        private const val MAX_ID_LENGTH = 128
        private const val MAX_MESSAGE_LENGTH = 128 * 1024
        /**
         * Half of MAX_MESSAGE_LENGTH, leaving room in a message for the key and the JSON wrapper.
         */
        private const val MAX_VALUE_LENGTH = 64 * 1024
        private const val APP_HOST = "appassets.androidplatform.net"
        private val KEY_PATTERN = Regex("^[A-Za-z0-9._:-]{1,128}$")

        /**
         * Port -1 means the origin names no port, so the default 443 applies; any other port,
         * another host or plain http is refused.
         */
        internal fun isTrustedAngularOrigin(scheme: String?, host: String?, port: Int): Boolean =
            scheme.equals("https", ignoreCase = true) &&
                host.equals(APP_HOST, ignoreCase = true) &&
                (port == -1 || port == 443)
    }
}
