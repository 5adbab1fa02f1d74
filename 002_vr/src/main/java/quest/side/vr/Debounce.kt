/*
 * Delays a callback so rapid repeated calls fire it once, delay milliseconds after the last call.
 */
package quest.side.vr

import android.os.Handler
import quest.side.vr.models.Callback

class Debounce constructor() {
    var handler : Handler? = null
    var runnable : Runnable? = null
    @JvmOverloads
    fun it(callback: Callback, delay: Int = 400){
        if(handler == null) this.handler = Handler()
        // Cancels the pending run, restarting the wait.
        if(runnable != null && handler!!.hasCallbacks(runnable!!)) handler!!.removeCallbacks(runnable!!)

        this.runnable = Runnable {
            callback.done(null)
        }

        this.handler!!.postDelayed(runnable!!, delay.toLong())
    }
}
