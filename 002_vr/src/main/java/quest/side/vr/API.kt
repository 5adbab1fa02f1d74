/*
 * Lazily builds a single Volley request queue on the application context and hands that same queue
 * to every later caller.
 */
package quest.side.vr

import android.content.Context
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley

/** The app's one Volley request queue. */
object API {
    private var requestQueue: RequestQueue? = null

    @JvmStatic
    fun getRequestQueue(context: Context): RequestQueue =
        requestQueue ?: Volley.newRequestQueue(context.applicationContext).also { requestQueue = it }
}
