package quest.side.vr

import android.content.Context
import android.os.Build
import android.view.View
import android.view.WindowManager
import android.webkit.WebSettings
import kotlin.math.ceil
import kotlin.math.max

/**
 * Configures Android WebView to fit desktop pages to the actual panel width while preserving their
 * CSS-pixel layouts.
 */
object DesktopViewport {
    const val TARGET_CSS_WIDTH: Int = 1366
    const val APP_TARGET_CSS_WIDTH: Int = 1200

    /**
     * @property widthCssPx Layout viewport width in CSS pixels.
     * @property initialScale Visual scale to apply after the WebView measures the viewport.
     */
    data class AppViewport(
        val widthCssPx: Int,
        val initialScale: Double,
    )

    /**
     * Chooses a layout width that never shrinks below [APP_TARGET_CSS_WIDTH], then derives the exact
     * zoom factor needed to fill the measured panel width.
     *
     * @param panelWidthPx Measured panel width in physical pixels.
     * @param density WebView CSS pixels per physical pixel.
     * @return The viewport geometry, or null before the panel or density is valid.
     */
    fun appViewportFor(
        panelWidthPx: Int,
        density: Float,
    ): AppViewport? {
        /**
         * Infinite density is rejected because the division would give 0 CSS px.
         */
        if (panelWidthPx <= 0 || density.isInfinite() || density.isNaN() || density <= 0f) return null
        /**
         * Example: 1000 px at density 1.0 gives a width of 1200 and a scale of 1000/1200 ≈ 0.833.
         * 2880 px at density 2 gives 1440 CSS px, so the width is 1440 at scale 1.0.
         */
        val panelWidthCssPx = panelWidthPx.toDouble() / density
        /**
         * ceil keeps the width at or above the panel width, so the scale never exceeds 1.0. For
         * example, 1500.4 CSS px gives a width of 1501 and a scale of about 0.9997.
         */
        val widthCssPx = max(APP_TARGET_CSS_WIDTH, ceil(panelWidthCssPx).toInt())
        return AppViewport(
            widthCssPx = widthCssPx,
            initialScale = panelWidthCssPx / widthCssPx,
        )
    }

    /**
     * Chooses a desktop CSS layout width for mobile-panel browsing.
     *
     * @param panelWidthPx Measured panel width in physical pixels.
     * @param density WebView CSS pixels per physical pixel.
     * @param targetCssWidth Minimum CSS width required for a desktop page to keep its layout.
     * @return [targetCssWidth] when this panel is still a mobile viewport; otherwise null.
     */
    fun cssWidthFor(
        panelWidthPx: Int,
        density: Float,
        targetCssWidth: Int = TARGET_CSS_WIDTH,
    ): Int? {
        require(targetCssWidth > 0) { "Target width must be positive" }
        if (panelWidthPx <= 0 || density.isNaN() || density <= 0f) return null
        val panelWidthCssPx = panelWidthPx / density
        // The comparison is strict. 1080 px at density 1.0 gives 1366, but 2732 px at density 2 is
        // exactly 1366 CSS px and gives null.
        return targetCssWidth.takeIf { panelWidthCssPx < it }
    }

    /** Returns the browser panel's measured width in physical pixels. */
    fun panelWidthPx(view: View): Int {
        // Width is 0 before layout. The fallback is the window bounds on API 30+, otherwise the
        // display width, and either can be wider than the panel itself.
        if (view.width > 0) return view.width
        val context = view.context
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            context.getSystemService(WindowManager::class.java)?.let { windowManager ->
                return windowManager.currentWindowMetrics.bounds.width()
            }
        }
        return context.resources.displayMetrics.widthPixels
    }

    /** Enables Android WebView's native virtual viewport instead of CSS media queries. */
    fun configure(settings: WebSettings) {
        settings.useWideViewPort = true
        settings.loadWithOverviewMode = true
    }

    /**
     * Returns JavaScript that pins `<meta name="viewport">` to [layoutWidthCssPx].
     *
     * @param initialScale Optional Android WebView visual scale. Leave null when zoom is applied
     *   after WebView has measured its native viewport.
     */
    fun pinScript(
        layoutWidthCssPx: Int,
        initialScale: Double? = null,
    ): String {
        require(layoutWidthCssPx > 0) { "Viewport width must be positive" }
        // Applies once and does not watch for later meta tags.
        return "(() => {\n${applyFunctionSource(layoutWidthCssPx, initialScale)}\napply();\n})();"
    }

    /**
     * Returns the same pin but inserted before page scripts run. A MutationObserver keeps the meta
     * tag pinned until the document has loaded.
     */
    fun documentStartScript(
        layoutWidthCssPx: Int,
        initialScale: Double? = null,
    ): String {
        require(layoutWidthCssPx > 0) { "Viewport width must be positive" }
        // The guard makes repeated injection with the same width a no-op, while a different width
        // pins again. Until DOMContentLoaded, every added node re-runs apply, which catches
        // viewport metas the page inserts while parsing. One final apply runs after that.
        return """
            (() => {
                if (window.__sqPinnedViewport === $layoutWidthCssPx) return;
                window.__sqPinnedViewport = $layoutWidthCssPx;
            ${applyFunctionSource(layoutWidthCssPx, initialScale)}
                const observer = new MutationObserver(apply);
                observer.observe(document, { childList: true, subtree: true });
                document.addEventListener('DOMContentLoaded', () => {
                    observer.disconnect();
                    apply();
                }, { once: true });
                apply();
            })();
        """.trimIndent()
    }

    private fun applyFunctionSource(layoutWidthCssPx: Int, initialScale: Double?): String {
        // The scale is inserted into the script text, so NaN or Infinity would produce invalid
        // viewport content.
        initialScale?.let { scale ->
            require(scale.isFinite() && scale > 0.0) { "Viewport scale must be positive and finite" }
        }
        val scaleContent = initialScale?.let { ", initial-scale=$it" }.orEmpty()
        val content = "width=$layoutWidthCssPx$scaleContent"
        // apply waits for <head>. With no viewport meta it adds one; otherwise it rewrites every
        // existing meta that differs from CONTENT.
        return """
                const CONTENT = "$content";
                const apply = () => {
                    const head = document.head;
                    if (!head) return;
                    const metas = head.querySelectorAll('meta[name="viewport"]');
                    if (metas.length === 0) {
                        const meta = document.createElement('meta');
                        meta.name = 'viewport';
                        meta.content = CONTENT;
                        head.appendChild(meta);
                        return;
                    }
                    for (const meta of metas) {
                        if (meta.content !== CONTENT) meta.content = CONTENT;
                    }
                };
        """.trimIndent()
    }
}
