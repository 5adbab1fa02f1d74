/*
 * Connects a WebView page to a MoverController through a web message listener. The page posts JSON
 * requests carrying an id, a method and params; the host checks the origin, frame, size and shape,
 * runs the matching controller call, and replies with either a state snapshot or an error message.
 * Lifecycle calls set the foreground and setup flags that decide which operations are accepted,
 * and they leave the Mover session when the app stops or the renderer is gone. Setup launches an
 * install activity that reports progress through a ResultReceiver, and the next onResume settles
 * the outcome.
 */
package quest.side.vr

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.ResultReceiver
import android.webkit.WebView
import androidx.appcompat.app.AppCompatActivity
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import java.net.URI
import org.json.JSONObject
import quest.side.vr.mover.MoverController
import quest.side.vr.mover.MoverSessionState
import quest.side.vr.mover.MoverSettings
import quest.side.vr.mover.install.MagicIslandPrerequisiteStatus
import quest.side.vr.mover.install.MoverMqdhInstallActivity

class AngularMoverHost(
    private val activity: AppCompatActivity,
    private val view: WebView,
) {
    private val controller = MoverController(activity)
    /**
     * Set only once the listener is added, so destroy never removes a listener that was never
     * registered.
     */
    private var installed = false
    private var destroyed = false
    private var foreground = false
    /**
     * True from launching the setup activity until the next onResume, which closes it and fixes
     * setupStage to "done" or "error".
     */
    private var setupOpen = false
    private var setupStage = "idle"

    // Receives progress stages reported by the setup activity while it is open.
    private val setupProgress = object : ResultReceiver(Handler(Looper.getMainLooper())) {
        override fun onReceiveResult(resultCode: Int, resultData: Bundle?) {
            // Progress that arrives after destroy, or after onResume has closed setup, is dropped
            // so it cannot overwrite the final stage.
            if (destroyed || !setupOpen) return
            val stage = resultData?.getString("stage") ?: return
            // Stage names outside SETUP_STAGES are ignored, so the page only ever sees a known
            // value.
            if (stage in SETUP_STAGES) setupStage = stage
        }
    }

    fun installBridge() {
        // When the feature is unsupported no bridge exists and installed stays false.
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) return
        WebViewCompat.addWebMessageListener(
            view,
            BRIDGE,
            setOf(ORIGIN),
        ) { _, message, sourceOrigin, isMainFrame, replyProxy ->
            // Only the main frame of a trusted Angular origin may drive Mover.
            if (destroyed || !isMainFrame ||
                !AngularExternalNavigationHost.isTrustedAngularOrigin(sourceOrigin.scheme, sourceOrigin.host, sourceOrigin.port)
            ) {
                return@addWebMessageListener
            }
            val response = JSONObject().put("type", "response")
            var requestId: String? = null
            try {
                require(message.type == WebMessageCompat.TYPE_STRING && message.data!!.length <= 4_096) {
                    "Invalid Mover request."
                }
                val envelope = JSONObject(message.data!!)
                // The length check throws before the assignment, so a 200-character id fails with
                // requestId still null and the response echoes JSON null.
                requestId = envelope.getString("id").also { require(it.length in 1..128) }
                val operation = envelope.getString("method")
                require(operation in METHODS) { "Unknown Mover operation." }
                // Controls that change Mover state need MelreDor in the foreground with the Mover
                // page loaded; "leave", "stop" and "status" work from anywhere.
                require(operation !in setOf("enter", "settings", "start", "setup") || foreground && isMoverPage(view.url)) {
                    "Open the Mover page to use this control."
                }
                // Missing params become an empty object, which "settings" then rejects on key
                // count and "setup" rejects for the missing theme.
                val params = envelope.optJSONObject("params") ?: JSONObject()
                when (operation) {
                    "status" -> Unit
                    "enter" -> {
                        require(foreground) { "Open MelreDor to use Mover." }
                        controller.enter()
                    }
                    "leave" -> controller.leave()
                    "refreshSetup" -> controller.refreshSetup()
                    "settings" -> controller.updateSettings(parseSettings(params))
                    "setup" -> {
                        // Setup is refused while a start is requested, cleanup is pending, the
                        // session is stopping, or setup is already open.
                        require(foreground && !setupOpen && !controller.requested && !controller.cleanupPending &&
                            controller.state !is MoverSessionState.Stopping) { "Stop Mover before setup." }
                        val theme = parseSetupTheme(params.getJSONObject("theme"))
                        // Any active session is left before the install activity takes over.
                        controller.leave()
                        setupStage = "opening"
                        activity.startActivity(
                            Intent(activity, MoverMqdhInstallActivity::class.java)
                                .putExtra("mover.setup.theme", theme)
                                .putExtra("mover.setup.progress", setupProgress),
                        )
                        // Set only after startActivity returns, so a launch that throws leaves
                        // setupOpen false and replies with an error.
                        setupOpen = true
                    }
                    "start" -> {
                        // Only the JSON boolean true counts; "true" or 1 is rejected.
                        require(foreground && params.opt("confirmed") == true) {
                            "Confirm Start on the Mover page."
                        }
                        controller.enter()
                        controller.start()
                    }
                    "stop" -> controller.stop()
                }
                // The result is a snapshot taken after the operation, so the page sees its effect
                // in the same reply.
                response.put("ok", true).put("result", snapshot())
            } catch (error: Exception) {
                // An exception with no message, such as a null data value, falls back to the
                // generic text.
                response.put("ok", false).put(
                    "error",
                    JSONObject().put("message", error.message ?: "Mover could not complete that action."),
                )
            }
            response.put("id", requestId ?: JSONObject.NULL)
            // Failures to post the reply are swallowed, so the listener never throws.
            runCatching { replyProxy.postMessage(response.toString()) }
        }
        installed = true
    }

    fun onResume() {
        foreground = true
        // Setup status is refreshed first, so the outcome check below reads the state left after
        // the install activity.
        controller.refreshSetup()
        if (setupOpen) {
            setupOpen = false
            setupStage = if (controller.setupStatus is MagicIslandPrerequisiteStatus.Ready) "done" else "error"
        }
    }

    fun onStop() {
        foreground = false
        // Losing the foreground always leaves the session.
        controller.leave()
    }

    fun rendererGone() = controller.leave()

    fun destroy() {
        // Repeated calls do nothing, so the controller is destroyed once.
        if (destroyed) return
        destroyed = true
        controller.destroy()
        if (installed) WebViewCompat.removeWebMessageListener(view, BRIDGE)
    }

    private fun snapshot(): JSONObject {
        val session = controller.state
        // A pending request reports "starting" while the session is idle or has failed.
        val stage = when (session) {
            // Example: a Failed session with requested still true reports "starting" rather than
            // "error".
            MoverSessionState.Idle -> if (controller.requested) "starting" else "idle"
            is MoverSessionState.Starting, is MoverSessionState.WaitingForService -> "starting"
            is MoverSessionState.Ready -> "active"
            is MoverSessionState.Stopping -> "stopping"
            is MoverSessionState.Failed -> if (controller.requested) "starting" else "error"
        }
        // Any status other than the three named ones reports "required".
        val setup = when (controller.setupStatus) {
            is MagicIslandPrerequisiteStatus.Ready -> "ready"
            is MagicIslandPrerequisiteStatus.Disabled -> "disabled"
            is MagicIslandPrerequisiteStatus.QueryFailed -> "error"
            else -> "required"
        }
        val settings = controller.settings
        return JSONObject()
            .put("stage", stage)
            .put("setup", setup)
            .put("cleanupPending", controller.cleanupPending)
            .put("setupStage", setupStage)
            .put("setupOpen", setupOpen)
            .put("message", controller.statusMessage)
            .put("controllers", controller.controllerSummary)
            .put("lookSummary", controller.lookSummary)
            .put(
                "settings",
                JSONObject()
                    .put("lookMode", settings.lookMode)
                    .put("speed", settings.speed)
                    .put("smooth", settings.smooth)
                    .put("invert", settings.invert),
            )
    }

    companion object {
        private const val BRIDGE = "melredorMoverHost"
        private const val ORIGIN = "https://appassets.androidplatform.net"
        internal val METHODS = setOf("status", "enter", "leave", "refreshSetup", "setup", "settings", "start", "stop")
        private val SETUP_STAGES = setOf("awaiting-download", "downloading", "extracting", "installing", "done", "error")

        /**
         * A null or unparsable URL yields false; trailing slashes are trimmed, so ".../mover/"
         * matches "/mover".
         */
        internal fun isMoverPage(url: String?): Boolean = runCatching {
            val uri = URI(url ?: return@runCatching false)
            AngularExternalNavigationHost.isTrustedAngularOrigin(uri.scheme, uri.host, uri.port) &&
                uri.rawPath.trimEnd('/') in setOf("/mover", "/assets/www/mover")
        }.getOrDefault(false)

        /**
         * Exactly "#" plus six hex digits; "#FFF" and "#80FF0000" are both rejected.
         */
        internal fun isThemeColor(value: String): Boolean = Regex("""#[0-9a-fA-F]{6}""").matches(value)

        private fun parseSetupTheme(value: JSONObject): Bundle {
            val themeKeys = setOf("background", "surface", "foreground", "muted", "accent", "error", "border")
            // With exactly seven keys and getString succeeding for each expected key, any missing
            // or extra key fails.
            require(value.length() == themeKeys.size) { "Invalid setup theme." }
            return Bundle().apply {
                themeKeys.forEach { key ->
                    val color = value.getString(key)
                    require(isThemeColor(color)) { "Invalid setup color." }
                    // A six-digit color parses to an opaque ARGB int, which is stored under the
                    // same key in the Bundle.
                    putInt(key, Color.parseColor(color))
                }
            }
        }

        internal fun parseSettings(value: JSONObject): MoverSettings {
            // Exactly four keys are required, so an unknown extra field is rejected even when the
            // four expected fields are valid.
            require(value.length() == 4)
            require(value.opt("lookMode") is String)
            require(value.opt("smooth") is Boolean)
            require(value.opt("invert") is Boolean)
            val speed = checkNotNull(value.opt("speed") as? Number) { "Invalid movement speed." }.toDouble()
            // Speed must be a whole number within Int range: 3.0 passes, 2.5 fails, and 1e20 fails
            // because toInt clamps it to Int.MAX_VALUE, which no longer compares equal.
            require(speed.isFinite() && speed == speed.toInt().toDouble())
            return MoverSettings(
                lookMode = value.getString("lookMode"),
                speed = speed.toInt(),
                smooth = value.getBoolean("smooth"),
                invert = value.getBoolean("invert"),
            )
        }
    }
}
