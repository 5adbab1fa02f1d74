package quest.side.vr

import android.app.Activity
import android.webkit.WebView
import android.widget.FrameLayout
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLooper
import quest.side.vr.host.HostWebView

/** The page side of the bridges in tests, played by the start command's HostWebView. */
internal object TestPage {
    /** An activity holding a laid-out root with the page's WebView, as AngularPocActivity makes it. */
    fun open(): Triple<Activity, FrameLayout, WebView> {
        HostWebView.PAGE.clear()
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val view = WebView(activity)
        val root = FrameLayout(activity).apply { addView(view) }
        activity.setContentView(root)
        ShadowLooper.idleMainLooper()
        return Triple(activity, root, view)
    }

    fun post(bridge: String, json: String) = check(HostWebView.post(bridge, null, json)) { "no bridge $bridge" }

    /** Posts a request and waits for its response. */
    fun call(bridge: String, json: String): JSONObject {
        post(bridge, json)
        return JSONObject(await("page <- $bridge: ", "\"response\"").substringAfter(": "))
    }

    /** Waits for what the page receives: the first line with that start holding that text. */
    fun await(start: String, holding: String = ""): String {
        val end = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper()
            synchronized(HostWebView.PAGE) {
                HostWebView.PAGE.firstOrNull { it.startsWith(start) && holding in it }
                    ?.let { HostWebView.PAGE.remove(it); return it }
            }
            Thread.sleep(10)
        }
        throw AssertionError("the page got no \"$start...$holding\" in ${HostWebView.PAGE}")
    }
}
