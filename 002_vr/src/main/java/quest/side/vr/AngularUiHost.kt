/*
 * Bridges an Angular WebView to native popup overlays and a toast stack, each drawn in its own
 * WebView. Angular posts JSON commands to a message listener limited to the app-asset origin.
 * handleMessage validates each command, then shows or closes the overlay PopupWindow or updates
 * the toast list, and replies with a response carrying the command id. Each overlay and toast page
 * posts small actions back, which are parsed into records and either handled here or forwarded to
 * Angular as events through the latest reply proxy. Flags such as overlayWanted, paused and
 * panelSuppressed decide when popups appear; installBridge comes first and destroy ends
 * everything.
 */
package quest.side.vr

import android.annotation.SuppressLint
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.util.Log
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.PopupWindow
import androidx.webkit.JavaScriptReplyProxy
import androidx.webkit.WebMessageCompat
import androidx.webkit.WebViewAssetLoader
import androidx.webkit.WebViewClientCompat
import androidx.webkit.WebViewCompat
import androidx.webkit.WebViewFeature
import org.json.JSONArray
import org.json.JSONObject
import java.net.URI
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/*
 * Angular sends state snapshots; Android returns only validated, primitive
 * action records.
 */
class AngularUiHost(
    private val root: FrameLayout,
    private val angularView: WebView
) {
    /**
     * The limits below bound every string, list and number accepted from either side of the
     * bridge. Going past one makes a parser return null or a validator throw.
     */
    companion object {
        /**
         * Name under which the host listener is exposed to the Angular page; destroy removes the
         * listener by this same name.
         */
        private const val BRIDGE_NAME = "melredorUiHost"
        /**
         * Name of the listener each overlay WebView exposes for posting actions back;
         * destroyOverlay removes it by this name.
         */
        private const val ACTION_BRIDGE_NAME = "melredorNativeOverlay"
        /**
         * Every page is served from this host through WebViewAssetLoader, so https on this host is
         * the only origin any listener here admits.
         */
        private const val APP_HOST = "appassets.androidplatform.net"
        private const val APP_ORIGIN = "https://$APP_HOST"
        private const val DEVICE_MENU_URL = "$APP_ORIGIN/assets/www/android/device-menu-overlay.html"
        private const val BROWSE_MENU_URL = "$APP_ORIGIN/assets/www/android/browse-menu-overlay.html"
        private const val APP_MENU_URL = "$APP_ORIGIN/assets/www/android/app-menu-overlay.html"
        private const val AUTH_URL = "$APP_ORIGIN/assets/www/android/auth-overlay.html"
        private const val SOURCE_WARNING_URL = "$APP_ORIGIN/assets/www/android/source-warning-overlay.html"
        /**
         * Upper bound on a host command from Angular, in characters; a larger message gets a
         * protocol error before any JSON parsing.
         */
        const val MAX_HOST_MESSAGE_LENGTH = 128 * 1024
        /**
         * Upper bound on an action posted by an overlay or toast page; every parse*Action function
         * returns null above it.
         */
        const val MAX_ACTION_MESSAGE_LENGTH = 8 * 1024
        private const val MAX_DEVICES = 32
        private const val MAX_FAVORITES = 100
        private const val MAX_OVERLAY_STRINGS = 64
        private const val MAX_OVERLAY_STRING_LENGTH = 1024
        private const val MAX_SERIAL_LENGTH = 512
        private const val MAX_URL_LENGTH = 4096
        private const val MAX_LABEL_LENGTH = 512
        /**
         * 2^53 - 1, the largest integer a JavaScript number holds exactly; the integer checks
         * reject anything beyond it.
         */
        private const val MAX_SAFE_JAVASCRIPT_INTEGER = 9_007_199_254_740_991L
        /**
         * Scrim alpha fractions: overlayScrimColor turns 0.66 into alpha 168 and 0.62 into alpha
         * 158.
         */
        const val AUTH_BACKDROP_DIM_AMOUNT = 0.66f
        const val SOURCE_WARNING_BACKDROP_DIM_AMOUNT = 0.62f
        /**
         * Length of the scrim fade-in, used only when the scrim popup is newly shown.
         */
        private const val SCRIM_FADE_MS = 150L
        private const val TOAST_URL = "$APP_ORIGIN/assets/www/android/toast-overlay.html"
        private const val TOAST_ACTION_BRIDGE_NAME = "melredorNativeToast"
        /**
         * A renderer toast snapshot with more than this many entries is rejected as a whole.
         */
        private const val MAX_TOASTS = 5
        private const val MAX_TOAST_MESSAGE_LENGTH = 8 * 1024
        /**
         * Five minutes, the largest durationMs a renderer toast may carry.
         */
        private const val MAX_TOAST_DURATION_MS = 5 * 60 * 1000L
        /**
         * Upper bound on a height reported by the toast page's resize action; a larger value drops
         * the action.
         */
        private const val MAX_TOAST_MEASURED_HEIGHT = 100_000.0
        /**
         * Collapsed stack model for estimateToastHeight: at most three cards count, and each card
         * after the first adds a 6 CSS pixel peek.
         */
        private const val MAX_COLLAPSED_TOASTS = 3
        private const val TOAST_COLLAPSED_PEEK_CSS = 6.0
        // Gutter on each side of the default toast frame, in CSS pixels.
        private const val DEFAULT_TOAST_VIEWPORT_MARGIN_CSS = 16.0
        /**
         * Widest default toast frame in CSS pixels. It is narrowed when the viewport minus both
         * gutters is smaller.
         */
        private const val DEFAULT_TOAST_WIDTH_CSS = 416.0
        // Gap below the default toast frame, in CSS pixels.
        private const val DEFAULT_TOAST_BOTTOM_MARGIN_CSS = 24.0
        /**
         * Assumed height of one toast card, used before the page reports a measured height.
         */
        private const val ESTIMATED_TOAST_CARD_HEIGHT_CSS = 48.0
        /**
         * Delay between sending an empty toast list to the page and hiding the toast popup.
         */
        private const val TOAST_EXIT_MS = 360L
        private const val TAG = "MelreDorAngularUi"

        /**
         * Accepts keys of 1 to 64 characters made of letters, digits or underscores.
         * Char.isLetterOrDigit also admits non-ASCII letters and digits.
         */
        internal fun isValidOverlayStringKey(key: String): Boolean =
            key.length in 1..64 && key.all { it.isLetterOrDigit() || it == '_' }

        /**
         * A port of -1 means the origin carried no explicit port, which for https equals 443.
         * Scheme and host compare case-insensitively.
         */
        internal fun isTrustedAngularOrigin(scheme: String?, host: String?, port: Int): Boolean =
            scheme.equals("https", ignoreCase = true) &&
                host.equals(APP_HOST, ignoreCase = true) &&
                (port == -1 || port == 443)

        /**
         * Turns a raw device-menu action into a record or null and never throws: oversized text,
         * invalid JSON, or a missing or non-string type all yield null. A field with the wrong
         * type or length comes through as null, and the validator then decides whether the type
         * still works without it.
         */
        internal fun parseDeviceMenuAction(raw: String?): DeviceMenuAction? {
            if (raw == null || raw.length > MAX_ACTION_MESSAGE_LENGTH) return null
            val value = try {
                JSONObject(raw)
            } catch (e: Exception) {
                return null
            }
            val type = value.stringInRange("type", 1, 64) ?: return null
            return validateDeviceMenuAction(
                type,
                value.stringInRange("serial", 1, MAX_SERIAL_LENGTH),
                value.stringInRange("aliasKey", 1, MAX_SERIAL_LENGTH),
                value.stringInRange("name", 0, 64)
            )
        }

        /**
         * Builds a device-menu action only for known types that carry the fields they need.
         * selectDevice needs a serial; renameDevice needs an aliasKey and a name of up to 64
         * characters, which may be empty. Unknown types give null, and extra fields on close-like
         * types are ignored.
         */
        internal fun validateDeviceMenuAction(
            type: String?,
            serial: String? = null,
            aliasKey: String? = null,
            name: String? = null
        ): DeviceMenuAction? {
            if (type == null) return null
            return when (type) {
                "close", "openDeviceSettings", "openWireless" -> DeviceMenuAction(type)
                "selectDevice" -> serial
                    ?.takeIf { it.length in 1..MAX_SERIAL_LENGTH }
                    ?.let { DeviceMenuAction(type, serial = it) }
                "renameDevice" ->
                    if (aliasKey != null && aliasKey.length in 1..MAX_SERIAL_LENGTH &&
                        name != null && name.length <= 64
                    ) {
                        DeviceMenuAction(type, aliasKey = aliasKey, name = name)
                    } else {
                        null
                    }
                else -> null
            }
        }

        /**
         * Same pattern as parseDeviceMenuAction for the browse menu; label is capped at 120
         * characters here and again in the validator.
         */
        internal fun parseBrowseMenuAction(raw: String?): BrowseMenuAction? {
            if (raw == null || raw.length > MAX_ACTION_MESSAGE_LENGTH) return null
            val value = try {
                JSONObject(raw)
            } catch (e: Exception) {
                return null
            }
            val type = value.stringInRange("type", 1, 64) ?: return null
            return validateBrowseMenuAction(
                type,
                value.stringInRange("url", 1, MAX_URL_LENGTH),
                value.stringInRange("path", 1, MAX_URL_LENGTH),
                value.stringInRange("label", 1, 120)
            )
        }

        internal fun validateBrowseMenuAction(
            type: String?,
            url: String? = null,
            path: String? = null,
            label: String? = null
        ): BrowseMenuAction? {
            if (type == null) return null
            return when (type) {
                "navigate", "saveUrl" -> url
                    ?.takeIf { it.length in 1..MAX_URL_LENGTH }
                    ?.let { BrowseMenuAction(type, url = it) }
                "openExternal" -> url
                    ?.takeIf { it.length in 1..MAX_URL_LENGTH && isHttpUrl(it) }
                    ?.let { BrowseMenuAction(type, url = it) }
                "removeFavorite" -> path
                    ?.takeIf { it.length in 1..MAX_URL_LENGTH }
                    ?.let { BrowseMenuAction(type, path = it) }
                "renameFavorite" ->
                    if (path != null && path.length in 1..MAX_URL_LENGTH &&
                        label != null && label.length in 1..120
                    ) {
                        BrowseMenuAction(type, path = path, label = label)
                    } else {
                        null
                    }
                "close" -> BrowseMenuAction(type)
                else -> null
            }
        }

        internal fun isHttpUrl(raw: String): Boolean {
            return try {
                val uri = URI(raw)
                (uri.scheme.equals("http", ignoreCase = true) || uri.scheme.equals("https", ignoreCase = true)) &&
                    !uri.host.isNullOrBlank()
            } catch (e: Exception) {
                false
            }
        }

        /**
         * App-menu actions read environment only when it has 1 to 16 characters and id only when
         * it has 1 to 128, then validateAppMenuAction checks them against the type.
         */
        internal fun parseAppMenuAction(raw: String?): AppMenuAction? {
            if (raw == null || raw.length > MAX_ACTION_MESSAGE_LENGTH) return null
            val value = try {
                JSONObject(raw)
            } catch (e: Exception) {
                return null
            }
            val type = value.stringInRange("type", 1, 64) ?: return null
            return validateAppMenuAction(
                type,
                value.stringInRange("environment", 1, 16),
                value.stringInRange("id", 1, 128)
            )
        }

        /**
         * setEnvironment accepts only the three known environment names, and notificationAction
         * and notificationDismiss require an id. The other known types carry no fields.
         */
        internal fun validateAppMenuAction(
            type: String?,
            environment: String? = null,
            id: String? = null
        ): AppMenuAction? {
            if (type == null) return null
            return when (type) {
                "close", "openLogcat", "openAdbCommands" -> AppMenuAction(type)
                "setEnvironment" -> environment
                    ?.takeIf { it == "development" || it == "test" || it == "production" }
                    ?.let { AppMenuAction(type, environment = it) }
                "notificationAction", "notificationDismiss" -> id
                    ?.takeIf { it.length in 1..128 }
                    ?.let { AppMenuAction(type, id = it) }
                else -> null
            }
        }

        /**
         * An auth action must be a JSON object with exactly one field. An object holding only type
         * signin is accepted; the same object with any extra key is rejected.
         */
        internal fun parseAuthAction(raw: String?): AuthAction? {
            if (raw == null || raw.length > MAX_ACTION_MESSAGE_LENGTH) return null
            val value = try {
                JSONObject(raw)
            } catch (e: Exception) {
                return null
            }
            if (value.length() != 1) return null
            return validateAuthAction(value.stringInRange("type", 1, 64))
        }

        /**
         * Each known auth action type maps one-to-one to a record; anything else gives null.
         */
        internal fun validateAuthAction(type: String?): AuthAction? {
            if (type == null) return null
            return when (type) {
                "signin", "signout", "cancel", "retry", "reopen", "manage", "profile", "close" -> AuthAction(type)
                else -> null
            }
        }

        /**
         * remember is taken only when it is a JSON boolean. The field count is passed on so the
         * validator can reject extra keys.
         */
        internal fun parseSourceWarningAction(raw: String?): SourceWarningAction? {
            if (raw == null || raw.length > MAX_ACTION_MESSAGE_LENGTH) return null
            val value = try {
                JSONObject(raw)
            } catch (e: Exception) {
                return null
            }
            val type = value.stringInRange("type", 1, 64)
            val remember = value.opt("remember") as? Boolean
            return validateSourceWarningAction(type, remember, value.length())
        }

        /**
         * A toast page action must have exactly two fields: type plus its one argument. dismiss
         * takes a whole-number id that may be negative but not zero; copy takes text up to 8 KiB,
         * possibly empty; resize takes a finite height from 0 to 100000. For example, resize with
         * height 72.5 yields 72.5, and dismiss with id 2.5 yields null.
         */
        internal fun parseToastGuestAction(raw: String?): ToastGuestAction? {
            if (raw == null || raw.length > MAX_ACTION_MESSAGE_LENGTH) return null
            val value = try {
                JSONObject(raw)
            } catch (e: Exception) {
                return null
            }
            if (value.length() != 2) return null
            return when (value.stringInRange("type", 1, 64)) {
                "dismiss" -> value.safeInteger("id", allowNegative = true)
                    ?.takeIf { it != 0L }
                    ?.let { ToastGuestAction("dismiss", id = it) }
                "copy" -> value.stringInRange("text", 0, MAX_TOAST_MESSAGE_LENGTH)
                    ?.let { ToastGuestAction("copy", text = it) }
                "resize" -> (value.opt("height") as? Number)
                    ?.toDouble()
                    ?.takeIf { !it.isInfinite() && !it.isNaN() && it in 0.0..MAX_TOAST_MEASURED_HEIGHT }
                    ?.let { ToastGuestAction("resize", height = it) }
                else -> null
            }
        }

        /**
         * confirm must carry exactly type and a boolean remember. cancel and close must carry only
         * type, and both become a cancel record. So a confirm without remember, or a cancel with
         * any extra key, is rejected.
         */
        internal fun validateSourceWarningAction(
            type: String?,
            remember: Boolean? = null,
            fieldCount: Int
        ): SourceWarningAction? {
            if (type == null) return null
            return when (type) {
                "confirm" ->
                    if (fieldCount == 2 && remember != null) SourceWarningAction("confirm", remember) else null
                // Closing the warning counts as cancelling it.
                "cancel", "close" ->
                    if (fieldCount == 1) SourceWarningAction("cancel") else null
                else -> null
            }
        }

        /**
         * Returns the scrim alpha fraction for an overlay. Source warnings always dim; auth dims
         * only when its payload asks for a backdrop; every other kind gets 0, which presentOverlay
         * treats as no scrim.
         */
        internal fun overlayDimAmount(kind: String, backdrop: Boolean): Float = when {
            kind == "sourceWarning" -> SOURCE_WARNING_BACKDROP_DIM_AMOUNT
            kind == "auth" && backdrop -> AUTH_BACKDROP_DIM_AMOUNT
            else -> 0f
        }

        // Alpha from the dim amount over a near-black base color.
        internal fun overlayScrimColor(dimAmount: Float): Int =
            ((dimAmount.coerceIn(0f, 1f) * 255f).roundToInt() shl 24) or 0x060609

        /**
         * Lenient lookup for action parsing: returns null instead of throwing when the key is
         * missing, is not a JSON string, or falls outside min..max characters. The raw type is
         * checked because getString would turn a number into text.
         */
        private fun JSONObject.stringInRange(name: String, min: Int, max: Int): String? {
            if (!has(name) || opt(name) !is String) return null
            return getString(name).takeIf { it.length in min..max }
        }

        /**
         * Reads a number that must be a whole value inside the JavaScript safe range, and at least
         * 1 unless allowNegative is set. Example: 7.0 gives 7, 7.5 gives null, and -3 gives -3
         * only with allowNegative.
         */
        private fun JSONObject.safeInteger(name: String, allowNegative: Boolean = false): Long? {
            val value = (opt(name) as? Number)?.toDouble() ?: return null
            val lowest = if (allowNegative) -MAX_SAFE_JAVASCRIPT_INTEGER.toDouble() else 1.0
            if (value.isInfinite() || value.isNaN() || value % 1.0 != 0.0 ||
                value < lowest || value > MAX_SAFE_JAVASCRIPT_INTEGER.toDouble()
            ) {
                return null
            }
            return value.toLong()
        }

        /**
         * An overlay is shown only when one is wanted and the host is neither paused nor
         * suppressed. Otherwise presentOverlay returns early and leaves overlayWanted set for a
         * later retry.
         */
        internal fun canPresentOverlay(wanted: Boolean, paused: Boolean, panelSuppressed: Boolean): Boolean =
            wanted && !paused && !panelSuppressed
    }

    /**
     * The action records below are what Angular receives as the action inside an overlayAction
     * event. Each toJson writes type plus only the optional fields that are non-null.
     */
    data class AppMenuAction(
        val type: String,
        val environment: String? = null,
        val id: String? = null
    ) {
        fun toJson(): JSONObject = JSONObject().put("type", type).apply {
            if (environment != null) put("environment", environment)
            if (id != null) put("id", id)
        }
    }

    /**
     * Auth actions carry nothing beyond their type.
     */
    data class AuthAction(
        val type: String
    ) {
        fun toJson(): JSONObject = JSONObject().put("type", type)
    }

    /**
     * Only the fields that validateBrowseMenuAction accepted for the type are non-null.
     */
    data class BrowseMenuAction(
        val type: String,
        val url: String? = null,
        val path: String? = null,
        val label: String? = null
    ) {
        fun toJson(): JSONObject = JSONObject().put("type", type).apply {
            if (url != null) put("url", url)
            if (path != null) put("path", path)
            if (label != null) put("label", label)
        }
    }

    data class DeviceMenuAction(
        val type: String,
        val serial: String? = null,
        val aliasKey: String? = null,
        val name: String? = null
    ) {
        fun toJson(): JSONObject = JSONObject().put("type", type).apply {
            if (serial != null) put("serial", serial)
            if (aliasKey != null) put("aliasKey", aliasKey)
            if (name != null) put("name", name)
        }
    }

    /**
     * remember is non-null only for confirm, as validateSourceWarningAction enforces.
     */
    data class SourceWarningAction(
        val type: String,
        val remember: Boolean? = null
    ) {
        fun toJson(): JSONObject = JSONObject().put("type", type).apply {
            if (remember != null) put("remember", remember)
        }
    }

    /**
     * A parsed toast page action, with exactly one of id, height or text set to match its type. It
     * stays inside this class and is never serialized.
     */
    data class ToastGuestAction(
        val type: String,
        val id: Long? = null,
        val height: Double? = null,
        val text: String? = null
    )

    /**
     * One toast as sent to the toast page. Renderer toasts from Angular have ids of 1 or more,
     * while transient toasts created here use negative ids, so the two never collide.
     */
    internal data class ToastItem(
        val id: Long,
        val message: String,
        val kind: String,
        val durationMs: Long,
        val showCopy: Boolean
    )

    /**
     * Overlay rectangle in the Angular page's CSS pixels, together with the viewport size it was
     * measured in; pixelBounds scales it to root pixels.
     */
    private data class CssBounds(
        val x: Double,
        val y: Double,
        val width: Double,
        val height: Double,
        val viewportWidth: Double,
        val viewportHeight: Double
    )

    /**
     * A rectangle in root view pixels, in the form passed to PopupWindow show and update calls.
     */
    private data class PixelBounds(
        val x: Int,
        val y: Int,
        val width: Int,
        val height: Int
    )

    /**
     * Toast placement in CSS pixels: the horizontal span, the bottom edge, the tallest the stack
     * may grow, and the viewport size used for scaling. The top edge is derived later from the
     * measured or estimated height.
     */
    private data class ToastFrame(
        val x: Double,
        val width: Double,
        val bottom: Double,
        val maxHeight: Double,
        val viewportWidth: Double,
        val viewportHeight: Double
    )

    /**
     * True once the host listener is registered; destroy removes the listener only in that case.
     */
    private var bridgeInstalled = false
    /**
     * Reply proxy of the last accepted host message. Overlay and toast events go to it, and
     * postMessage clears it when posting fails.
     */
    private var latestReplyProxy: JavaScriptReplyProxy? = null
    /**
     * Set once by destroy. Afterwards no events are emitted and presentToast does nothing.
     */
    private var destroyed = false
    /**
     * The overlay WebView and its focusable popup are created together on the first showOverlay
     * and reused for every overlay kind.
     */
    private var overlayView: WebView? = null
    private var popup: PopupWindow? = null
    /**
     * Full-size, non-touchable dimming layer, shown beneath the overlay popup when overlayDim is
     * above zero.
     */
    private var scrimView: View? = null
    private var scrimPopup: PopupWindow? = null
    private var actionBridgeInstalled = false
    /**
     * Whether Angular currently wants an overlay. It stays true across a pause so onResume can
     * show the overlay again, and any reported dismissal clears it.
     */
    private var overlayWanted = false
    /**
     * Kind of the page loaded in overlayView. It decides which parser handles overlay actions and
     * which render function receives the payload.
     */
    internal var overlayKind: String? = null
    /**
     * False while the overlay page for the current kind is loading; payload delivery and viewport
     * pinning wait until it is true.
     */
    internal var overlayLoaded = false
    /**
     * Last validated payload as JSON text, kept so it can be delivered once the page has loaded.
     */
    private var pendingPayload: String? = null
    /**
     * Overlay rectangle from the last showOverlay, reused each time bounds are reapplied.
     */
    private var cssBounds: CssBounds? = null
    private var paused = false
    /**
     * Set only for the span of a dismiss call. While set, the dismiss listener hides the scrim
     * without clearing overlayWanted or reporting a close.
     */
    private var quietDismiss = false
    private var toastView: WebView? = null
    private var toastPopup: PopupWindow? = null
    /**
     * Whether any toast should be visible. The toast popup may still be hidden while this is true,
     * for instance while the panel is suppressed.
     */
    internal var toastWanted = false
    internal var toastLoaded = false
    private var toastActionBridgeInstalled = false
    private var toastFrame: ToastFrame? = null
    /**
     * Latest snapshot from Angular, replaced wholesale by each showToastOverlay. Transient toasts
     * are kept separately and appended after it.
     */
    private var rendererToasts: List<ToastItem> = emptyList()
    private val transientToasts = mutableListOf<ToastItem>()
    /**
     * Counts down from -1, so each transient toast gets a fresh negative id.
     */
    private var nextTransientToastId = -1L
    /**
     * Scrim alpha fraction for the current overlay, as computed by overlayDimAmount.
     */
    private var overlayDim = 0f
    /**
     * Last visible toast height in CSS pixels from the page's resize action, clamped to at least
     * 1. It resets to 1 whenever the toast stack fully closes.
     */
    private var lastToastHeight = 1.0
    /**
     * True while the panel is too small for native popups: overlays are refused and the toast
     * popup stays hidden.
     */
    private var panelSuppressed = false
    /**
     * Runs after the toast exit delay and checks the list again, so toasts that arrived in the
     * meantime keep the popup showing.
     */
    private val toastHideRunnable = Runnable {
        if (combinedToasts().isEmpty()) {
            toastPopup?.dismiss()
            toastWanted = false
            lastToastHeight = 1.0
        }
    }

    /**
     * Registers the host listener on the Angular view. It returns false, and registers nothing,
     * when the WebView lacks web message listeners. It then creates the toast WebView early; a
     * failure there is logged and does not fail the install.
     */
    fun installBridge(): Boolean {
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            Log.e(TAG, "WebView does not support an origin-restricted UI bridge")
            return false
        }
        // Reject both non-app documents and subframes. Only the Angular entry
        // document served from appassets can issue host commands.
        val trustedOrigins = hashSetOf(APP_ORIGIN)
        WebViewCompat.addWebMessageListener(angularView, BRIDGE_NAME, trustedOrigins) {
                _,
                message,
                sourceOrigin,
                isMainFrame,
                replyProxy ->
            if (isMainFrame &&
                isTrustedAngularOrigin(sourceOrigin.scheme, sourceOrigin.host, sourceOrigin.port)
            ) {
                // Each accepted message replaces the stored reply proxy, so events always follow
                // the document that last sent a command.
                latestReplyProxy = replyProxy
                handleMessage(message, replyProxy)
            } else {
                Log.w(TAG, "Rejected UI-host message from $sourceOrigin (mainFrame=$isMainFrame)")
            }
        }
        bridgeInstalled = true
        // Prewarm the toast overlay so the first toast does not have to create it.
        try {
            ensureToastView()
        } catch (e: Throwable) {
            Log.w(TAG, "Could not prewarm toast overlay", e)
        }
        return true
    }

    /**
     * Each host command is a JSON object with a string id, a method and an optional params object.
     * Size, JSON and id failures get a response with a null id. Once the id is known, any
     * exception from a command becomes an ok:false response with that id, and success answers
     * ok:true. A missing method reads as an empty string and falls into the unknown-method error.
     */
    private fun handleMessage(message: WebMessageCompat, replyProxy: JavaScriptReplyProxy) {
        val raw = message.data
        if (raw == null || raw.length > MAX_HOST_MESSAGE_LENGTH) {
            sendProtocolError(replyProxy, null, "UI-host message must be a reasonably sized JSON string")
            return
        }
        val parsed = try {
            JSONObject(raw)
        } catch (e: Exception) {
            sendProtocolError(replyProxy, null, "UI-host message was not valid JSON")
            return
        }
        // optString turns a non-string id into text and returns an empty string when the id is
        // absent. So a missing or blank id, or one over 128 characters, is rejected.
        val id = parsed.optString("id").takeIf { it.isNotBlank() && it.length <= 128 }
            ?: run {
                sendProtocolError(replyProxy, null, "UI-host message requires an id")
                return
            }
        val method = parsed.optString("method")
        val params = parsed.optJSONObject("params") ?: JSONObject()
        try {
            when (method) {
                "showOverlay" -> {
                    showOverlay(params)
                    sendResponse(replyProxy, id)
                }
                "closeOverlay" -> {
                    closeOverlay(params)
                    sendResponse(replyProxy, id)
                }
                "showToastOverlay" -> {
                    showToastOverlay(params)
                    sendResponse(replyProxy, id)
                }
                "closeToastOverlay" -> {
                    closeToastOverlay()
                    sendResponse(replyProxy, id)
                }
                else -> throw IllegalArgumentException("Unknown UI-host method: $method")
            }
        } catch (e: Exception) {
            Log.w(TAG, "UI-host command failed: $method", e)
            sendError(replyProxy, id, e.message ?: "UI-host command failed")
        }
    }

    /**
     * Validates the whole command before touching the view: kind must be one of five, bounds must
     * fit the viewport, and the payload must pass its kind's validator; any failure throws back to
     * handleMessage. Only then is the payload stored, the kind's page loaded if needed, the popup
     * shown and the payload delivered. Delivery returns early while the page is still loading.
     */
    private fun showOverlay(params: JSONObject) {
        if (panelSuppressed) throw IllegalStateException("Native overlays are unavailable while the panel is too small")
        val kind = params.requireString("kind")
        if (kind != "deviceMenu" && kind != "browseMenu" && kind != "appMenu" &&
            kind != "auth" && kind != "sourceWarning"
        ) {
            throw IllegalArgumentException("Unsupported overlay kind")
        }
        val boundsValue = params.requireObject("bounds")
        val payload = params.requireObject("payload")
        cssBounds = parseBounds(boundsValue)
        when (kind) {
            "deviceMenu" -> validateDeviceMenuPayload(payload)
            "browseMenu" -> validateBrowseMenuPayload(payload)
            "appMenu" -> validateAppMenuPayload(payload)
            "auth" -> validateAuthPayload(payload)
            "sourceWarning" -> validateSourceWarningPayload(payload)
        }

        pendingPayload = payload.toString()
        // payload.getBoolean runs only for auth, whose validator has already required a boolean
        // backdrop.
        overlayDim = overlayDimAmount(kind, kind == "auth" && payload.getBoolean("backdrop"))
        val view = ensureOverlayView()
        val url = overlayUrl(kind)
        // A same-kind request whose page is already at its URL skips the reload and only delivers
        // the new payload.
        val kindChanged = overlayKind != kind
        if (kindChanged || view.url != url) {
            overlayKind = kind
            overlayLoaded = false
            // Hide the page while it reloads so stale content is not painted.
            view.visibility = View.INVISIBLE
            view.loadUrl(url)
        }
        overlayWanted = true
        presentOverlay()
        deliverPayload()
    }

    /**
     * Shows or moves the overlay popup to the pixel rectangle derived from cssBounds. It throws
     * when the popup was never created or the root has no size, and callers turn that into a
     * command error or a log line. For a dimmed overlay the scrim is handled before the pane.
     */
    private fun presentOverlay() {
        if (!canPresentOverlay(overlayWanted, paused, panelSuppressed)) return
        val pane = popup ?: throw IllegalStateException("Overlay popup was not created")
        val pixels = pixelBounds() ?: throw IllegalStateException("Angular view is not laid out")
        val dimmed = overlayDim > 0f
        var shown = false
        // Re-show a visible dimmed pane whose scrim is not showing, so it ends up above the scrim.
        if (pane.isShowing && dimmed && scrimPopup?.isShowing != true) hideOverlayQuietly()
        if (dimmed) showScrim() else hideScrim()
        if (pane.isShowing) {
            pane.update(pixels.x, pixels.y, pixels.width, pixels.height)
        } else {
            pane.width = pixels.width
            pane.height = pixels.height
            pane.showAtLocation(root, Gravity.TOP or Gravity.START, pixels.x, pixels.y)
            // shown marks a fresh showAtLocation, the only case where the toast popup is
            // re-stacked.
            shown = true
        }
        applyOverlayViewport()
        // Raise the toast above a newly shown overlay.
        if (toastWanted && shown) presentToast(raise = true)
    }

    /**
     * Pins the overlay page's CSS width to the rounded bounds width, at least 1, and is skipped
     * until the page has loaded. Example: width 319.6 pins 320.
     */
    private fun applyOverlayViewport() {
        val view = overlayView ?: return
        val bounds = cssBounds ?: return
        if (!overlayLoaded) return
        val width = max(bounds.width.roundToInt(), 1)
        view.evaluateJavascript(DesktopViewport.pinScript(width), null)
    }

    /**
     * Creates the scrim view and its popup on first use. The popup takes no touches or focus, so
     * it only darkens the root area. A scrim already showing is resized to the root; a newly shown
     * one starts transparent and fades to full alpha over 150 ms.
     */
    private fun showScrim() {
        val view = scrimView
            ?: View(root.context).also { scrimView = it }
        view.setBackgroundColor(overlayScrimColor(overlayDim))
        val layer = scrimPopup ?: PopupWindow(view, 1, 1, false).also {
            it.isFocusable = false
            it.isTouchable = false
            it.isOutsideTouchable = false
            it.setBackgroundDrawable(null)
            it.elevation = 0f
            scrimPopup = it
        }
        if (layer.isShowing) {
            layer.update(0, 0, root.width, root.height)
            return
        }
        layer.width = root.width
        layer.height = root.height
        layer.showAtLocation(root, Gravity.TOP or Gravity.START, 0, 0)
        view.alpha = 0f
        view.animate().alpha(1f).setDuration(SCRIM_FADE_MS).start()
    }

    /**
     * Stops any running fade and dismisses the scrim popup if it is showing. Does nothing when
     * neither exists.
     */
    private fun hideScrim() {
        scrimView?.animate()?.cancel()
        scrimPopup?.takeIf { it.isShowing }?.dismiss()
    }

    /**
     * Hides the overlay without reporting it to Angular and without clearing overlayWanted, so a
     * later presentOverlay can bring it back. When the pane is not showing, only the scrim is
     * hidden.
     */
    private fun hideOverlayQuietly() {
        val pane = popup ?: return
        if (!pane.isShowing) {
            hideScrim()
            return
        }
        // Suppress the dismiss listener's close notification for this dismissal.
        quietDismiss = true
        try {
            pane.dismiss()
        } finally {
            quietDismiss = false
        }
    }

    /**
     * Closes the overlay as if the user had, so Angular hears close, or cancel for source
     * warnings. A showing popup is dismissed and its listener reports; otherwise the state is
     * cleared and the report is sent from here. Nothing happens when no overlay is wanted.
     */
    private fun dismissOverlay() {
        if (!overlayWanted) return
        // A showing popup reports the dismissal through its dismiss listener.
        val pane = popup
        if (pane?.isShowing == true) {
            pane.dismiss()
            return
        }
        overlayWanted = false
        hideScrim()
        val kind = overlayKind ?: return
        if (destroyed) return
        emitAction(kind, JSONObject().put("type", dismissalActionType(kind)))
    }

    /**
     * Closes only when the requested kind matches the loaded one; a request naming another kind is
     * accepted and ignored. overlayWanted is cleared first. Dismissing a showing popup still runs
     * the dismiss listener, which reports a close or cancel action back to Angular.
     */
    private fun closeOverlay(params: JSONObject) {
        val kind = params.requireString("kind")
        if (kind != "deviceMenu" && kind != "browseMenu" && kind != "appMenu" &&
            kind != "auth" && kind != "sourceWarning"
        ) {
            throw IllegalArgumentException("Unsupported overlay kind")
        }
        if (overlayKind == kind) {
            overlayWanted = false
            hideScrim()
            popup?.dismiss()
        }
    }

    /**
     * Replaces the frame and the renderer toast list sent by Angular, then syncs; transient toasts
     * are left alone. Parse errors throw back to handleMessage.
     */
    private fun showToastOverlay(params: JSONObject) {
        toastFrame = parseToastFrame(params.requireObject("frame"))
        rendererToasts = parseToastPayload(params.requireObject("payload"))
        syncToastOverlay()
    }

    /**
     * Drops only Angular's toasts. A transient toast that is still present keeps the overlay open.
     */
    private fun closeToastOverlay() {
        rendererToasts = emptyList()
        syncToastOverlay()
    }

    /**
     * Checks the frame against its viewport and allows one CSS pixel of overshoot on each bound.
     * Example: with viewportWidth 800, x 384.5 plus width 416.4 ends at 800.9 and passes, while an
     * end at 801.2 is rejected.
     */
    private fun parseToastFrame(value: JSONObject): ToastFrame {
        val frame = ToastFrame(
            value.requireFiniteDouble("x"),
            value.requireFiniteDouble("width"),
            value.requireFiniteDouble("bottom"),
            value.requireFiniteDouble("maxHeight"),
            value.requireFiniteDouble("viewportWidth"),
            value.requireFiniteDouble("viewportHeight")
        )
        if (frame.x < 0.0 || frame.width <= 0.0) {
            throw IllegalArgumentException("Toast bounds must have a positive in-viewport width")
        }
        if (frame.viewportWidth <= 0.0 || frame.viewportHeight <= 0.0) {
            throw IllegalArgumentException("Toast viewport size must be positive")
        }
        if (frame.x + frame.width > frame.viewportWidth + 1.0) {
            throw IllegalArgumentException("Toast bounds exceed viewport width")
        }
        if (frame.bottom !in 0.0..(frame.viewportHeight + 1.0)) {
            throw IllegalArgumentException("Toast bottom edge exceeds the viewport")
        }
        if (frame.maxHeight <= 0.0 || frame.maxHeight > frame.viewportHeight + 1.0) {
            throw IllegalArgumentException("Toast maximum height exceeds the viewport")
        }
        return frame
    }

    /**
     * Validates an Angular toast snapshot: up to five objects with unique ids from 1 up, a message
     * up to 8 KiB, a kind of info, success or error, a durationMs from 0 to five minutes and a
     * boolean showCopy. Any bad item rejects the whole list, and the previous snapshot stays in
     * place.
     */
    private fun parseToastPayload(payload: JSONObject): List<ToastItem> {
        val raw = payload.opt("toasts") as? JSONArray
            ?: throw IllegalArgumentException("Invalid toast list")
        if (raw.length() > MAX_TOASTS) throw IllegalArgumentException("Invalid toast list")
        val seen = hashSetOf<Long>()
        return buildList(raw.length()) {
            for (index in 0 until raw.length()) {
                val item = raw.opt(index) as? JSONObject
                    ?: throw IllegalArgumentException("Invalid toast item")
                val id = item.requireSafeInteger("id", 1L, MAX_SAFE_JAVASCRIPT_INTEGER)
                if (!seen.add(id)) {
                    throw IllegalArgumentException("Toast IDs must be unique")
                }
                add(
                    ToastItem(
                        id,
                        item.requireBoundedString("message", 0, MAX_TOAST_MESSAGE_LENGTH),
                        item.requireString("kind")
                            .takeIf { it in setOf("info", "success", "error") }
                            ?: throw IllegalArgumentException("Invalid toast kind"),
                        item.requireSafeInteger("durationMs", 0L, MAX_TOAST_DURATION_MS),
                        item.requireBoolean("showCopy")
                    )
                )
            }
        }
    }

    /**
     * The single point that brings the toast popup in line with the combined list. An empty list
     * starts the delayed close. Otherwise a pending hide is cancelled, a frame is ensured, the
     * popup is positioned and the page gets the full list.
     */
    private fun syncToastOverlay() {
        if (combinedToasts().isEmpty()) {
            beginToastClose()
            return
        }
        // Cancel a pending hide now that there are toasts to show again.
        root.removeCallbacks(toastHideRunnable)
        toastWanted = true
        // defaultToastFrame returns null while the root has no size; presentToast then tries the
        // default again itself.
        toastFrame = toastFrame ?: defaultToastFrame()
        ensureToastView()
        presentToast()
        deliverToastPayload()
    }

    /**
     * Renderer toasts come first and the transient one follows; delivery order follows this list.
     */
    private fun combinedToasts(): List<ToastItem> = rendererToasts + transientToasts

    /**
     * Sends the now-empty list to the page at once, then hides a showing popup TOAST_EXIT_MS later
     * through toastHideRunnable. When no popup is showing, only the remembered height is reset.
     */
    private fun beginToastClose() {
        toastWanted = false
        deliverToastPayload()
        // Hide a visible popup only after the exit delay.
        root.removeCallbacks(toastHideRunnable)
        if (toastPopup?.isShowing == true) {
            root.postDelayed(toastHideRunnable, TOAST_EXIT_MS)
        } else {
            lastToastHeight = 1.0
        }
    }

    /**
     * Creates the toast WebView and its popup once and returns the cached view after that. It
     * throws when web message listeners are unsupported. The page loads from the app asset path,
     * starts invisible, and has storage, file and content access, mixed content and new windows
     * turned off. Its own listener passes each accepted action to handleToastGuestAction.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun ensureToastView(): WebView {
        toastView?.let { return it }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            throw IllegalStateException("This Android WebView is too old to securely host native toasts")
        }
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(root.context))
            .build()
        val view = WebView(root.context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            visibility = View.INVISIBLE
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = false
                databaseEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
            }
            DesktopViewport.configure(settings)
            webViewClient = ToastWebViewClient(assetLoader, this@AngularUiHost)
            isLongClickable = false
            // Returning true consumes every long click on the toast page.
            setOnLongClickListener { true }
            WebViewCompat.addWebMessageListener(
                this,
                TOAST_ACTION_BRIDGE_NAME,
                hashSetOf(APP_ORIGIN)
            ) { _, message, sourceOrigin, isMainFrame, _ ->
                if (!isMainFrame ||
                    !isTrustedAngularOrigin(sourceOrigin.scheme, sourceOrigin.host, sourceOrigin.port)
                ) {
                    Log.w(TAG, "Rejected toast action from $sourceOrigin (mainFrame=$isMainFrame)")
                    return@addWebMessageListener
                }
                val action = parseToastGuestAction(message.data)
                if (action == null) {
                    Log.w(TAG, "Dropped malformed toast action")
                } else {
                    handleToastGuestAction(action)
                }
            }
            toastActionBridgeInstalled = true
        }
        // Touchable but not touch-modal, so touches outside the toast go on to the windows beneath
        // it.
        toastPopup = PopupWindow(view, 1, 1, false).apply {
            // The toast popup never takes focus, so keys stay with the app.
            isFocusable = false
            isTouchable = true
            isOutsideTouchable = false
            isTouchModal = false
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            inputMethodMode = PopupWindow.INPUT_METHOD_NOT_NEEDED
            elevation = 16f
        }
        toastView = view
        view.loadUrl(TOAST_URL)
        return view
    }

    /**
     * Applies one action from the toast page. resize clamps the measured height to 1..maxHeight
     * and resizes a showing popup: a measured 500 with maxHeight 410 gives 410, and 0 gives 1.
     * dismiss is routed by the sign of the id, and copy writes the text to the clipboard.
     */
    private fun handleToastGuestAction(action: ToastGuestAction) {
        when (action.type) {
            "resize" -> {
                val frame = toastFrame ?: return
                val measured = action.height ?: return
                val visibleHeight = measured.coerceIn(1.0, frame.maxHeight)
                lastToastHeight = visibleHeight
                if (toastWanted && !panelSuppressed) applyToastBounds(visibleHeight)
            }
            "dismiss" -> {
                val id = action.id ?: return
                // An id of 0 never arrives here because parseToastGuestAction drops it, so
                // positive ids are Angular's and negative ids are transient.
                if (id >= 0L) {
                    // Renderer toasts belong to Angular: report the dismissal
                    // and wait for its next snapshot.
                    emitToastAction(
                        JSONObject()
                            .put("type", "dismiss")
                            .put("id", id)
                    )
                } else if (transientToasts.removeAll(ToastIdPredicate(id))) {
                    // Transient toasts are owned here, so update the overlay directly.
                    syncToastOverlay()
                }
            }
            "copy" -> copyToastText(action.text ?: return)
        }
    }

    /**
     * Returns quietly when the clipboard service is missing. The clip label is fixed, and the text
     * is written as plain text.
     */
    private fun copyToastText(text: String) {
        try {
            val clipboard = root.context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager ?: return
            clipboard.setPrimaryClip(ClipData.newPlainText("MelreDor toast", text))
        } catch (e: Exception) {
            // A failed clipboard write is only logged.
            Log.w(TAG, "Could not copy toast message", e)
        }
    }

    /**
     * Shows or moves the toast popup to a bottom-anchored rectangle for the current height. The
     * height is the larger of the last measured height and the estimate for the current count,
     * capped by maxHeight: fresh, with two toasts, max(1, 54) gives 54 CSS pixels. With raise set
     * and the popup showing, the popup is dismissed and shown again after the overlay popup.
     */
    internal fun presentToast(raise: Boolean = false) {
        if (!toastWanted || panelSuppressed || destroyed) return
        // Falls back to a default frame and stores it; with an unsized root there is nothing to
        // show yet.
        val frame = toastFrame ?: defaultToastFrame()?.also { toastFrame = it } ?: return
        // ensureToastView sets toastPopup as a side effect, so the second read normally finds it.
        val pane = toastPopup ?: ensureToastView().let { toastPopup ?: return }
        val requestedHeight = max(lastToastHeight, estimateToastHeight(combinedToasts().size))
        val pixels = toastPixelBounds(min(requestedHeight, frame.maxHeight)) ?: return
        val raised = raise && pane.isShowing
        if (raised) pane.dismiss()
        if (pane.isShowing) {
            pane.update(pixels.x, pixels.y, pixels.width, pixels.height)
        } else {
            pane.width = pixels.width
            pane.height = pixels.height
            pane.showAtLocation(root, Gravity.TOP or Gravity.START, pixels.x, pixels.y)
        }
        applyToastViewport()
    }

    /**
     * Resize path for heights measured by the page. It moves only a popup that is already showing
     * and never shows a hidden one.
     */
    private fun applyToastBounds(height: Double) {
        val pane = toastPopup?.takeIf { it.isShowing } ?: return
        val pixels = toastPixelBounds(height) ?: return
        pane.update(pixels.x, pixels.y, pixels.width, pixels.height)
    }

    /**
     * Maps the frame to root pixels with separate x and y scales, anchoring the bottom edge and
     * growing upward. Example: root 1600x900 and viewport 800x450 give scale 2; x 192, width 416,
     * bottom 426 and height 60 then give left 384, right 1216, bottom 852 and top 732, so
     * PixelBounds(384, 732, 832, 120). Returns null when the root is unsized or the rectangle
     * collapses.
     */
    private fun toastPixelBounds(height: Double): PixelBounds? {
        val frame = toastFrame ?: return null
        if (root.width <= 0 || root.height <= 0) return null
        val scaleX = root.width / frame.viewportWidth
        val scaleY = root.height / frame.viewportHeight
        val left = (frame.x * scaleX).roundToInt().coerceIn(0, root.width)
        val right = ((frame.x + frame.width) * scaleX).roundToInt().coerceIn(left, root.width)
        val bottom = (frame.bottom * scaleY).roundToInt().coerceIn(0, root.height)
        val boundedHeight = height.coerceIn(1.0, frame.maxHeight)
        val topValue = bottom - (boundedHeight * scaleY).roundToInt().coerceAtLeast(1)
        val top = topValue.coerceAtLeast(0)
        if (right <= left || bottom <= top) return null
        return PixelBounds(left, top, right - left, bottom - top)
    }

    /**
     * Builds a centered bottom frame when Angular has sent none. The CSS width comes from
     * DesktopViewport.cssWidthFor, or failing that from root width over density, and the height
     * keeps the root's aspect ratio. Example: width 800 on a 1600x900 root gives height 450, toast
     * width min(416, 768) = 416, x 192, bottom 426 and maxHeight 410.
     */
    private fun defaultToastFrame(): ToastFrame? {
        if (root.width <= 0 || root.height <= 0) return null
        val metrics = root.resources.displayMetrics
        // Derive a CSS viewport from the root size when Angular has not reported a frame.
        val viewportWidth = DesktopViewport.cssWidthFor(
            root.width,
            metrics.density,
            DesktopViewport.APP_TARGET_CSS_WIDTH
        )?.toDouble() ?: (root.width.toDouble() / metrics.density).coerceAtLeast(1.0)
        val viewportHeight = root.height / (root.width / viewportWidth)
        val margin = DEFAULT_TOAST_VIEWPORT_MARGIN_CSS
        val width = min(
            DEFAULT_TOAST_WIDTH_CSS,
            viewportWidth - margin * 2
        ).coerceAtLeast(1.0)
        return ToastFrame(
            max((viewportWidth - width) / 2.0, 0.0),
            width,
            (viewportHeight - DEFAULT_TOAST_BOTTOM_MARGIN_CSS).coerceAtLeast(1.0),
            (viewportHeight - margin - DEFAULT_TOAST_BOTTOM_MARGIN_CSS).coerceAtLeast(1.0),
            viewportWidth,
            viewportHeight
        )
    }

    /**
     * Estimated height of a collapsed stack before any measurement: one card of 48 plus 6 per
     * extra visible card, at most three cards. Counts 1, 2 and 5 give 48, 54 and 60; a count of 0
     * gives 1.
     */
    private fun estimateToastHeight(count: Int): Double {
        if (count <= 0) return 1.0
        val visibleCards = 1 + min(count - 1, MAX_COLLAPSED_TOASTS - 1)
        return ESTIMATED_TOAST_CARD_HEIGHT_CSS + (visibleCards - 1) * TOAST_COLLAPSED_PEEK_CSS
    }

    /**
     * Pins the toast page's CSS width to the rounded frame width, at least 1, once the page has
     * loaded.
     */
    internal fun applyToastViewport() {
        val view = toastView ?: return
        val frame = toastFrame ?: return
        if (!toastLoaded) return
        view.evaluateJavascript(
            DesktopViewport.pinScript(frame.width.roundToInt().coerceAtLeast(1)),
            null
        )
    }

    /**
     * Sends the full combined list to the page as one JSON string literal built with
     * JSONObject.quote, including an empty list when closing. Nothing is sent before toastLoaded
     * is true.
     */
    internal fun deliverToastPayload() {
        val view = toastView ?: return
        if (!toastLoaded) return
        val items = JSONArray().also { array ->
            combinedToasts().forEach { item ->
                array.put(
                    JSONObject()
                        .put("id", item.id)
                        .put("message", item.message)
                        .put("kind", item.kind)
                        .put("durationMs", item.durationMs)
                        .put("showCopy", item.showCopy)
                )
            }
        }
        val raw = JSONObject().put("toasts", items).toString()
        view.evaluateJavascript(
            "window.melredorRenderToast(${JSONObject.quote(raw)});",
            null
        )
    }

    /**
     * Wraps a toast action in a toastAction event for Angular. It is dropped silently when there
     * is no reply proxy or the host is destroyed.
     */
    private fun emitToastAction(action: JSONObject) {
        postMessage(
            latestReplyProxy,
            JSONObject()
                .put("type", "event")
                .put("event", "toastAction")
                .put("payload", action)
        )
    }

    /**
     * Shows a host-side info toast for 4 seconds with no copy button. It may be called from any
     * thread: off the main looper it re-posts itself to the root view. Blank messages are ignored,
     * and long ones are cut to 8 KiB.
     */
    fun showTransientToast(message: String) {
        if (Looper.myLooper() != Looper.getMainLooper()) {
            root.post { showTransientToast(message) }
            return
        }
        // Only the latest transient message is kept.
        if (destroyed || message.isBlank()) return
        transientToasts.clear()
        transientToasts += ToastItem(
            nextTransientToastId--,
            message.take(MAX_TOAST_MESSAGE_LENGTH),
            "info",
            4_000L,
            false
        )
        toastFrame = toastFrame ?: defaultToastFrame()
        syncToastOverlay()
    }

    /**
     * Back is consumed only while the overlay popup is showing. Dismissing the popup reports a
     * close to Angular through the dismiss listener.
     */
    fun handleBackPressed(): Boolean {
        if (popup?.isShowing == true) {
            popup?.dismiss()
            return true
        }
        return false
    }

    /**
     * Re-fits every popup to the current root size from the stored CSS bounds. When suppressed, it
     * closes the overlay and hides the toast instead. A wanted but hidden overlay is shown again;
     * a showing one is moved, its scrim stretched and its viewport re-pinned. Failures are logged
     * rather than thrown.
     */
    fun reapplyBounds() {
        if (panelSuppressed) {
            dismissOverlay()
            toastPopup?.dismiss()
            return
        }
        val overlay = popup
        if (overlay != null) {
            if (!overlay.isShowing) {
                if (overlayWanted) {
                    try {
                        presentOverlay()
                    } catch (e: Throwable) {
                        Log.w(TAG, "Could not restore overlay", e)
                    }
                }
            } else {
                pixelBounds()?.let { pixels ->
                    overlay.update(pixels.x, pixels.y, pixels.width, pixels.height)
                }
                scrimPopup?.takeIf { it.isShowing }?.update(0, 0, root.width, root.height)
                applyOverlayViewport()
            }
        }
        // Recompute the reported bottom anchor for the current viewport but
        // preserve the measured card height when already visible.
        if (toastWanted) {
            try {
                presentToast()
            } catch (e: Throwable) {
                Log.w(TAG, "Could not restore toast overlay", e)
            }
        }
    }

    /**
     * Acts only when the value changes. Suppressing closes the overlay with a report to Angular
     * and hides the toast popup but keeps toastWanted, so unsuppressing brings the toast back; the
     * overlay is not restored.
     */
    fun setPanelSuppressed(suppressed: Boolean) {
        if (panelSuppressed == suppressed) return
        panelSuppressed = suppressed
        if (suppressed) {
            dismissOverlay()
            toastPopup?.dismiss()
        } else if (toastWanted) {
            try {
                presentToast()
            } catch (e: Throwable) {
                Log.w(TAG, "Could not restore toast overlay", e)
            }
        }
    }

    /**
     * Hides the overlay quietly, so overlayWanted survives the pause, then pauses the overlay
     * WebView. The toast popup is left as it is.
     */
    fun onPause() {
        paused = true
        hideOverlayQuietly()
        overlayView?.onPause()
    }

    /**
     * Clears paused before showing anything again, so canPresentOverlay lets the overlay through.
     * Each restore failure is logged on its own.
     */
    fun onResume() {
        paused = false
        overlayView?.onResume()
        if (overlayWanted) {
            try {
                presentOverlay()
            } catch (e: Throwable) {
                Log.w(TAG, "Could not restore overlay on resume", e)
            }
        }
        if (toastWanted) {
            try {
                presentToast()
            } catch (e: Throwable) {
                Log.w(TAG, "Could not restore toast on resume", e)
            }
        }
    }

    /**
     * Runs only once. destroyed is set first, so every later post or event becomes a no-op. The
     * host listener is then removed and the toast and overlay WebViews are torn down.
     */
    fun destroy() {
        if (destroyed) return
        destroyed = true
        if (bridgeInstalled &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            WebViewCompat.removeWebMessageListener(angularView, BRIDGE_NAME)
        }
        bridgeInstalled = false
        latestReplyProxy = null
        destroyToastOverlay()
        destroyOverlay()
    }

    /**
     * Creates the overlay WebView, its action listener and its focusable popup on first use and
     * returns the cached view after that. Each action is parsed with the parser for the
     * overlayKind current when it arrives.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private fun ensureOverlayView(): WebView {
        overlayView?.let { return it }
        if (!WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)) {
            throw IllegalStateException("This Android WebView is too old to securely host native overlays")
        }
        val assetLoader = WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", WebViewAssetLoader.AssetsPathHandler(root.context))
            .build()
        val view = WebView(root.context).apply {
            setBackgroundColor(Color.TRANSPARENT)
            settings.apply {
                javaScriptEnabled = true
                domStorageEnabled = false
                databaseEnabled = false
                allowFileAccess = false
                allowContentAccess = false
                allowFileAccessFromFileURLs = false
                allowUniversalAccessFromFileURLs = false
                mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
                javaScriptCanOpenWindowsAutomatically = false
                setSupportMultipleWindows(false)
            }
            DesktopViewport.configure(settings)
            webViewClient = OverlayWebViewClient(assetLoader, this@AngularUiHost)
            // The popup is focusable, so key events reach this view. Back on key-up dismisses the
            // popup, which then reports the close.
            setOnKeyListener { _, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    popup?.dismiss()
                    true
                } else {
                    false
                }
            }
            val actionOrigins = hashSetOf(APP_ORIGIN)
            WebViewCompat.addWebMessageListener(this, ACTION_BRIDGE_NAME, actionOrigins) {
                    _,
                    message,
                    sourceOrigin,
                    isMainFrame,
                    _ ->
                if (!isMainFrame ||
                    !isTrustedAngularOrigin(sourceOrigin.scheme, sourceOrigin.host, sourceOrigin.port)
                ) {
                    Log.w(TAG, "Rejected overlay action from $sourceOrigin (mainFrame=$isMainFrame)")
                    return@addWebMessageListener
                }
                // Close actions are handled here by dismissing the popup, whose listener then
                // reports the dismissal; every other valid action is forwarded as an overlayAction
                // event. A null overlayKind matches no branch, and the message is ignored.
                when (overlayKind) {
                    "appMenu" -> {
                        val action = parseAppMenuAction(message.data)
                        if (action == null) {
                            Log.w(TAG, "Dropped malformed app-menu action")
                        } else if (action.type == "close") {
                            popup?.dismiss()
                        } else {
                            emitAction("appMenu", action.toJson())
                        }
                    }
                    "browseMenu" -> {
                        val action = parseBrowseMenuAction(message.data)
                        if (action == null) {
                            Log.w(TAG, "Dropped malformed browse-menu action")
                        } else if (action.type == "close") {
                            popup?.dismiss()
                        } else {
                            emitAction("browseMenu", action.toJson())
                        }
                    }
                    "auth" -> {
                        val action = parseAuthAction(message.data)
                        if (action == null) {
                            Log.w(TAG, "Dropped malformed auth action")
                        } else if (action.type == "close") {
                            popup?.dismiss()
                        } else {
                            emitAction("auth", action.toJson())
                        }
                    }
                    "deviceMenu" -> {
                        val action = parseDeviceMenuAction(message.data)
                        if (action == null) {
                            Log.w(TAG, "Dropped malformed device-menu action")
                        } else if (action.type == "close") {
                            popup?.dismiss()
                        } else {
                            emitAction("deviceMenu", action.toJson())
                        }
                    }
                    "sourceWarning" -> {
                        // Source-warning actions bypass the dismiss listener's cancel report and
                        // go through finishSourceWarning instead.
                        parseSourceWarningAction(message.data)?.let { action ->
                            finishSourceWarning(action)
                        } ?: Log.w(TAG, "Dropped malformed source-warning action")
                    }
                }
            }
            actionBridgeInstalled = true
        }
        // The third constructor argument makes the popup focusable. Outside touches dismiss it,
        // and the soft keyboard resizes it.
        popup = PopupWindow(view, 1, 1, true).apply {
            isOutsideTouchable = true
            isFocusable = true
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            inputMethodMode = PopupWindow.INPUT_METHOD_NEEDED
            softInputMode = WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
            elevation = 16f
            // Every dismissal hides the scrim. Unless quietDismiss is set, it also clears
            // overlayWanted and reports close to Angular, or cancel for a source warning.
            setOnDismissListener {
                hideScrim()
                if (!quietDismiss) {
                    overlayWanted = false
                    val kind = overlayKind
                    if (!destroyed && kind != null) {
                        emitAction(kind, JSONObject().put("type", dismissalActionType(kind)))
                    }
                }
            }
        }
        overlayView = view
        return view
    }

    private fun finishSourceWarning(action: SourceWarningAction) {
        // Dismiss quietly so only the chosen action is reported, not a cancel.
        overlayWanted = false
        hideScrim()
        popup?.takeIf { it.isShowing }?.let {
            quietDismiss = true
            try {
                it.dismiss()
            } finally {
                quietDismiss = false
            }
        }
        // The record's own type is sent, so a cancel or close from the page arrives as cancel, and
        // a confirm keeps its remember flag.
        if (!destroyed) emitAction("sourceWarning", action.toJson())
    }

    /**
     * Source warnings report a dismissal as cancel, matching validateSourceWarningAction; all
     * other kinds report close.
     */
    private fun dismissalActionType(kind: String): String =
        if (kind == "sourceWarning") "cancel" else "close"

    /**
     * Rejects bounds that start before the viewport, have no area, or end more than one CSS pixel
     * past its right or bottom edge. Example: in a 1000x600 viewport, y 400 with height 200.8
     * passes, while height 201.5 fails.
     */
    private fun parseBounds(value: JSONObject): CssBounds {
        val bounds = CssBounds(
            value.requireFiniteDouble("x"),
            value.requireFiniteDouble("y"),
            value.requireFiniteDouble("width"),
            value.requireFiniteDouble("height"),
            value.requireFiniteDouble("viewportWidth"),
            value.requireFiniteDouble("viewportHeight")
        )
        if (bounds.x < 0 || bounds.y < 0) {
            throw IllegalArgumentException("Overlay bounds cannot start outside the viewport")
        }
        if (bounds.width <= 0 || bounds.height <= 0) {
            throw IllegalArgumentException("Overlay size must be positive")
        }
        if (bounds.viewportWidth <= 0 || bounds.viewportHeight <= 0) {
            throw IllegalArgumentException("Viewport size must be positive")
        }
        if (bounds.x + bounds.width > bounds.viewportWidth + 1) {
            throw IllegalArgumentException("Overlay exceeds viewport width")
        }
        if (bounds.y + bounds.height > bounds.viewportHeight + 1) {
            throw IllegalArgumentException("Overlay exceeds viewport height")
        }
        return bounds
    }

    /**
     * Scales CSS bounds to root pixels and clamps each edge into the root. Example: root
     * 2000x1000, viewport 1000x500 and bounds 10, 20, 300, 200 give left 20, top 40, right 620 and
     * bottom 440, a 600x400 rectangle at (20, 40). Returns null when the root is unsized, but
     * throws when clamping leaves no area.
     */
    private fun pixelBounds(): PixelBounds? {
        val bounds = cssBounds ?: return null
        if (root.width <= 0 || root.height <= 0) return null
        val scaleX = root.width / bounds.viewportWidth
        val scaleY = root.height / bounds.viewportHeight
        val left = (bounds.x * scaleX).roundToInt().coerceIn(0, root.width)
        val top = (bounds.y * scaleY).roundToInt().coerceIn(0, root.height)
        val right = ((bounds.x + bounds.width) * scaleX).roundToInt().coerceIn(left, root.width)
        val bottom = ((bounds.y + bounds.height) * scaleY).roundToInt().coerceIn(top, root.height)
        if (right <= left || bottom <= top) {
            throw IllegalArgumentException("Overlay does not occupy any screen pixels")
        }
        return PixelBounds(left, top, right - left, bottom - top)
    }

    /**
     * Each overlay payload except the source warning carries a strings table of 1 to 64 entries,
     * with valid keys and string values of at most 1024 characters.
     */
    private fun validateStrings(payload: JSONObject) {
        val strings = payload.requireObject("strings")
        if (strings.length() !in 1..MAX_OVERLAY_STRINGS) {
            throw IllegalArgumentException("Invalid overlay string table")
        }
        strings.keys().forEach { key ->
            if (!isValidOverlayStringKey(key)) throw IllegalArgumentException("Invalid overlay string key")
            val value = strings.get(key)
            if (value !is String || value.length > MAX_OVERLAY_STRING_LENGTH) {
                throw IllegalArgumentException("Invalid overlay string value")
            }
        }
    }

    /**
     * activeSerial must be present but may be JSON null. devices must be an array of at most 32
     * entries, each checked by validateDevice; a non-object entry makes getJSONObject throw.
     */
    private fun validateDeviceMenuPayload(payload: JSONObject) {
        validateStrings(payload)
        if (!payload.has("activeSerial")) {
            throw IllegalArgumentException("Device-menu payload is missing activeSerial")
        }
        val activeSerial = payload.opt("activeSerial")
        if (activeSerial != null &&
            activeSerial != JSONObject.NULL &&
            (activeSerial !is String || activeSerial.length > MAX_SERIAL_LENGTH)
        ) {
            throw IllegalArgumentException("Invalid active device serial")
        }
        val devices = payload.opt("devices") as? JSONArray
            ?: throw IllegalArgumentException("Invalid device list")
        if (devices.length() > MAX_DEVICES) throw IllegalArgumentException("Invalid device list")
        for (index in 0 until devices.length()) {
            validateDevice(devices.getJSONObject(index))
        }
    }

    /**
     * currentUrl must be an http or https URL. favorites holds at most 100 objects, each with a
     * non-empty path and a label of up to 120 characters, which may be empty.
     */
    private fun validateBrowseMenuPayload(payload: JSONObject) {
        validateStrings(payload)
        val current = payload.requireBoundedString("currentUrl", 1, MAX_URL_LENGTH)
        if (!isHttpUrl(current)) {
            throw IllegalArgumentException("Current Browse URL must use HTTP or HTTPS")
        }
        val favorites = payload.opt("favorites") as? JSONArray
            ?: throw IllegalArgumentException("Invalid favorites list")
        if (favorites.length() > MAX_FAVORITES) throw IllegalArgumentException("Invalid favorites list")
        for (index in 0 until favorites.length()) {
            val favorite = favorites.getJSONObject(index)
            favorite.requireBoundedString("path", 1, MAX_URL_LENGTH)
            favorite.requireBoundedString("label", 0, 120)
        }
    }

    /**
     * Checks the menu variant, environment and accent against fixed sets, and rejects
     * showEnvironment outside the app variant. Allows up to 50 notifications, each with an id,
     * title, body, action label and one of three tones.
     */
    private fun validateAppMenuPayload(payload: JSONObject) {
        validateStrings(payload)
        val kind = payload.requireString("kind")
        if (kind !in setOf("app", "debug", "notifications")) {
            throw IllegalArgumentException("Invalid app-menu kind")
        }
        val showEnvironment = payload.requireBoolean("showEnvironment")
        if (showEnvironment && kind != "app") {
            throw IllegalArgumentException("Environment selection is only available in the app menu")
        }
        if (payload.requireString("environment") !in setOf("development", "test", "production")) {
            throw IllegalArgumentException("Invalid environment label")
        }
        if (payload.requireString("accent") !in setOf("green", "pink")) {
            throw IllegalArgumentException("Invalid accent")
        }
        val notifications = payload.opt("notifications") as? JSONArray
            ?: throw IllegalArgumentException("Invalid notification list")
        if (notifications.length() > 50) throw IllegalArgumentException("Invalid notification list")
        for (index in 0 until notifications.length()) {
            val notification = notifications.getJSONObject(index)
            notification.requireBoundedString("id", 1, 128)
            notification.requireBoundedString("title", 1, 256)
            notification.requireBoundedString("body", 0, 2048)
            notification.requireBoundedString("actionLabel", 1, 120)
            if (notification.requireString("tone") !in setOf("primary", "success", "warn")) {
                throw IllegalArgumentException("Invalid notification tone")
            }
        }
    }

    /**
     * backdrop is required here, so showOverlay can read it without checking again. The state
     * object's kind decides the extra fields: awaiting needs a code, a verification URL that may
     * be empty and a nullable expiresAt; account needs a name, a non-negative userId, a nullable
     * email and a nullable http(s) avatarUrl.
     */
    private fun validateAuthPayload(payload: JSONObject) {
        validateStrings(payload)
        payload.requireBoolean("backdrop")
        val state = payload.requireObject("state")
        when (state.requireString("kind")) {
            "starting", "prompt", "expired" -> Unit
            "awaiting" -> {
                state.requireBoundedString("code", 1, 64)
                state.requireBoundedString("verificationUrl", 0, MAX_URL_LENGTH)
                state.requireNullableFiniteDouble("expiresAt", 0.0, MAX_SAFE_JAVASCRIPT_INTEGER.toDouble())
            }
            "account" -> {
                state.requireBoundedString("name", 1, 256)
                if (state.requireFiniteDouble("userId") < 0) {
                    throw IllegalArgumentException("Invalid account user id")
                }
                state.requireNullableBoundedString("email", 512)
                val avatar = state.requireNullableBoundedString("avatarUrl", MAX_URL_LENGTH)
                if (avatar != null && !isHttpUrl(avatar)) {
                    throw IllegalArgumentException("Avatar URL must use HTTP or HTTPS")
                }
            }
            else -> throw IllegalArgumentException("Invalid auth state")
        }
    }

    /**
     * Source warnings carry only host and fileName and, unlike the other kinds, no strings table.
     */
    private fun validateSourceWarningPayload(payload: JSONObject) {
        payload.requireBoundedString("host", 1, 512)
        payload.requireBoundedString("fileName", 1, MAX_URL_LENGTH)
    }

    /**
     * Each device needs its identity strings, a vendor and a transport from fixed sets, booleans
     * for active and idle, nullable battery and storage figures within 0..100, and 1 to 4
     * transport entries.
     */
    private fun validateDevice(device: JSONObject) {
        require(device.requireBoundedString("serial", 1, MAX_SERIAL_LENGTH).isNotEmpty())
        device.requireBoundedString("aliasKey", 1, MAX_SERIAL_LENGTH)
        device.requireNullableBoundedString("hardwareSerial", MAX_SERIAL_LENGTH)
        device.requireBoundedString("displayName", 0, MAX_SERIAL_LENGTH)
        device.requireBoundedString("manufacturer", 0, MAX_SERIAL_LENGTH)
        if (device.requireString("vendor") !in setOf("meta", "pico", "magic_leap", "unknown")) {
            throw IllegalArgumentException("Invalid device vendor")
        }
        device.requireBoundedString("model", 0, MAX_SERIAL_LENGTH)
        if (device.requireString("transport") !in setOf("usb", "tcp", "local")) {
            throw IllegalArgumentException("Invalid device transport")
        }
        device.requireBoolean("isActive")
        device.requireBoolean("isIdle")
        device.requireNullableFiniteDouble("batteryLevel", 0.0, 100.0)
        device.requireNullableBoolean("batteryCharging")
        device.requireNullableBoundedString("freeSpaceLabel", MAX_SERIAL_LENGTH)
        device.requireNullableFiniteDouble("storageUsedPercent", 0.0, 100.0)
        val transports = device.opt("transports") as? JSONArray
        if (transports == null || transports.length() !in 1..4) {
            throw IllegalArgumentException("Invalid device transports")
        }
        for (index in 0 until transports.length()) {
            val transport = transports.getJSONObject(index)
            transport.requireBoundedString("serial", 1, MAX_SERIAL_LENGTH)
            if (transport.requireString("transport") !in setOf("usb", "tcp", "local")) {
                throw IllegalArgumentException("Invalid transport kind")
            }
            transport.requireBoundedString("endpoint", 0, MAX_SERIAL_LENGTH)
        }
    }

    /**
     * Calls the page's render function for overlayKind, passing the pending payload as a quoted
     * JSON string, after re-pinning the viewport. Does nothing while the page is loading or before
     * any payload exists.
     */
    internal fun deliverPayload() {
        val view = overlayView ?: return
        val payload = pendingPayload ?: return
        if (!overlayLoaded) return
        val function = when (overlayKind) {
            "deviceMenu" -> "melredorRenderDeviceMenu"
            "browseMenu" -> "melredorRenderBrowseMenu"
            "appMenu" -> "melredorRenderAppMenu"
            "auth" -> "melredorRenderAuth"
            "sourceWarning" -> "melredorRenderSourceWarning"
            else -> return
        }
        applyOverlayViewport()
        view.evaluateJavascript(
            "window.$function(${JSONObject.quote(payload)});",
            null
        )
    }

    /**
     * Every overlay event carries the overlay kind and the action object and is sent to the latest
     * reply proxy.
     */
    private fun emitAction(kind: String, action: JSONObject) {
        val message = JSONObject()
            .put("type", "event")
            .put("event", "overlayAction")
            .put("payload", JSONObject().put("kind", kind).put("action", action))
        postMessage(latestReplyProxy, message)
    }

    /**
     * Maps each of the five kinds to its page under the app asset origin; any other kind throws.
     */
    internal fun overlayUrl(kind: String): String {
        return when (kind) {
            "deviceMenu" -> DEVICE_MENU_URL
            "browseMenu" -> BROWSE_MENU_URL
            "appMenu" -> APP_MENU_URL
            "auth" -> AUTH_URL
            "sourceWarning" -> SOURCE_WARNING_URL
            else -> throw IllegalArgumentException("Unsupported overlay kind")
        }
    }

    private fun sendResponse(replyProxy: JavaScriptReplyProxy, id: String) {
        postMessage(replyProxy, JSONObject().put("type", "response").put("id", id).put("ok", true))
    }

    private fun sendError(replyProxy: JavaScriptReplyProxy, id: String, error: String) {
        postMessage(
            replyProxy,
            JSONObject().put("type", "response").put("id", id).put("ok", false).put("error", error)
        )
    }

    /**
     * Used before the id is known, so the response's id field is JSON null.
     */
    private fun sendProtocolError(replyProxy: JavaScriptReplyProxy, id: String?, error: String) {
        postMessage(
            replyProxy,
            JSONObject().put("type", "response").put("id", id ?: JSONObject.NULL)
                .put("ok", false).put("error", error)
        )
    }

    /**
     * All outgoing traffic passes through here. A failed post clears latestReplyProxy only when
     * the failing proxy is the stored one, so later events are dropped until Angular sends another
     * command.
     */
    private fun postMessage(replyProxy: JavaScriptReplyProxy?, message: JSONObject) {
        if (replyProxy == null || destroyed) return
        try {
            replyProxy.postMessage(message.toString())
        } catch (e: Exception) {
            if (latestReplyProxy == replyProxy) latestReplyProxy = null
            Log.w(TAG, "Could not deliver UI-host message to Angular", e)
        }
    }

    /**
     * Clears the dismiss listener before dismissing, so teardown reports nothing to Angular, and
     * releases the scrim as well. The WebView's action listener is removed, then the view is
     * stopped, given a plain client, emptied and destroyed.
     */
    private fun destroyOverlay() {
        overlayWanted = false
        popup?.setOnDismissListener(null)
        popup?.dismiss()
        popup = null
        hideScrim()
        scrimPopup = null
        scrimView = null
        val view = overlayView ?: return
        overlayView = null
        overlayKind = null
        if (actionBridgeInstalled &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            WebViewCompat.removeWebMessageListener(view, ACTION_BRIDGE_NAME)
        }
        actionBridgeInstalled = false
        view.stopLoading()
        view.webViewClient = WebViewClientCompat()
        view.removeAllViews()
        view.destroy()
    }

    /**
     * Cancels the pending hide first so it cannot run after teardown, then clears both toast lists
     * and destroys the toast WebView the same way as the overlay.
     */
    private fun destroyToastOverlay() {
        root.removeCallbacks(toastHideRunnable)
        toastWanted = false
        rendererToasts = emptyList()
        transientToasts.clear()
        toastPopup?.dismiss()
        toastPopup = null
        val view = toastView ?: return
        toastView = null
        toastLoaded = false
        if (toastActionBridgeInstalled &&
            WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER)
        ) {
            WebViewCompat.removeWebMessageListener(view, TOAST_ACTION_BRIDGE_NAME)
        }
        toastActionBridgeInstalled = false
        view.stopLoading()
        view.webViewClient = WebViewClientCompat()
        view.removeAllViews()
        view.destroy()
    }

    /**
     * Strict lookup for host commands: throws unless the key holds a real JSON string. A number is
     * rejected even though getString would convert it.
     */
    private fun JSONObject.requireString(name: String): String {
        if (!has(name) || get(name) !is String) {
            throw IllegalArgumentException("$name must be a string")
        }
        return getString(name)
    }

    private fun JSONObject.requireBoundedString(name: String, min: Int, max: Int): String {
        val value = requireString(name)
        require(value.length in min..max) { "$name has an invalid length" }
        return value
    }

    /**
     * Requires a whole number within min..max: durationMs 4000 passes, while 4000.5 and 300001
     * throw.
     */
    private fun JSONObject.requireSafeInteger(name: String, min: Long, max: Long): Long {
        require(min <= max) { "Invalid integer range" }
        if (!has(name) || get(name) !is Number) throw IllegalArgumentException("$name must be a number")
        val number = (get(name) as Number).toDouble()
        if (number.isInfinite() || number.isNaN() || number % 1.0 != 0.0 ||
            number !in min.toDouble()..max.toDouble()
        ) {
            throw IllegalArgumentException("$name must be a safe integer in range")
        }
        return number.toLong()
    }

    /**
     * The key must exist. JSON null gives null; otherwise the value must be a string of at most
     * max characters, which may be empty.
     */
    private fun JSONObject.requireNullableBoundedString(name: String, max: Int): String? {
        if (!has(name)) throw IllegalArgumentException("$name is required")
        val value = opt(name)
        if (value != JSONObject.NULL && (value !is String || value.length > max)) {
            throw IllegalArgumentException("$name must be null or a string")
        }
        return value as? String
    }

    private fun JSONObject.requireNullableBoolean(name: String): Boolean? {
        if (!has(name)) throw IllegalArgumentException("$name is required")
        val value = opt(name)
        if (value != JSONObject.NULL && value !is Boolean) {
            throw IllegalArgumentException("$name must be null or a boolean")
        }
        return value as? Boolean
    }

    /**
     * The key must exist. JSON null gives null; otherwise the value must be a finite number within
     * min..max, so a batteryLevel of 101 throws.
     */
    private fun JSONObject.requireNullableFiniteDouble(
        name: String,
        min: Double,
        max: Double
    ): Double? {
        if (!has(name)) throw IllegalArgumentException("$name is required")
        val value = opt(name)
        if (value != JSONObject.NULL && value !is Number) {
            throw IllegalArgumentException("$name must be null or a number")
        }
        if (value == JSONObject.NULL) return null
        val number = (value as Number).toDouble()
        if (number.isInfinite() || number.isNaN() || number !in min..max) {
            throw IllegalArgumentException("$name is out of range")
        }
        return number
    }

    private fun JSONObject.requireBoolean(name: String): Boolean {
        if (!has(name) || get(name) !is Boolean) {
            throw IllegalArgumentException("$name must be a boolean")
        }
        return getBoolean(name)
    }

    private fun JSONObject.requireObject(name: String): JSONObject {
        if (!has(name) || get(name) !is JSONObject) {
            throw IllegalArgumentException("$name must be an object")
        }
        return getJSONObject(name)
    }

    /**
     * Accepts any JSON number that is neither infinite nor NaN, read as a Double through
     * getDouble.
     */
    private fun JSONObject.requireFiniteDouble(name: String): Double {
        if (!has(name) || get(name) !is Number) {
            throw IllegalArgumentException("$name must be a number")
        }
        val value = getDouble(name)
        if (value.isInfinite() || value.isNaN()) {
            throw IllegalArgumentException("$name must be finite")
        }
        return value
    }

}
