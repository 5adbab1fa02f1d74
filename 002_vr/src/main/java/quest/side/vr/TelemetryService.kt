/*
 * Collects app events in an in-memory queue and uploads them in batches every ten seconds through
 * Config.apiv2. init should run first: it loads or creates a persistent track id and starts the
 * upload loop once per process. Each event is stamped with a prefixed name, the track id, a lazily
 * created session id, a per-session counter and device build fields, then any extra metadata. The
 * queue and counters are plain fields shared by telemetry and the upload loop.
 */
package quest.side.vr

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.util.Pair
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object TelemetryService {
    /**
     * A var because uploadQueue replaces the list with a new one instead of clearing it.
     */
    private var telemQueue: MutableList<Map<String, String?>> = ArrayList()
    private const val TELEMETRY_PREFIX = "sqvrapp-"
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
    private const val TAG = "SqLogger"
    /**
     * 1000 * 10 gives 10,000 ms between uploads.
     */
    private const val UPLOAD_FREQ_MS = (1000 * 10).toLong()
    private var initialContext: Context? = null
    private var sid: String? = null
    private var tid: String? = null
    private var sessionEventCounter = 0
    private var sharedPref: SharedPreferences? = null
    /**
     * Stops later init calls, such as a second onCreate, from starting another upload loop or
     * replacing the stored context.
     */
    private var isInitted = false
    fun init(ctx: Context) {
        if (!isInitted) {
            initialContext = ctx
            getTid(ctx)
            isInitted = true
            coroutineScope.launch {
                uploadQueue()
            }
        }
    }

    fun getSessionId(): String? {
        return getSid()
    }

    fun getTrackId(): String {
        return if (tid == null) {
            ""
        } else tid.toString()
    }

    /**
     * Null or empty events are dropped. "launch" becomes "sqvrapp-launch", and a name that already
     * has the prefix is kept as it is.
     */
    fun telemetry(event: String?, vararg metadata: Pair<String?, String?>) {
        if (event == null || event.length < 1) {
            return;
        }
        val telemEvent = if (!event.startsWith(TELEMETRY_PREFIX)) {
            java.lang.String.format("%s%s", TELEMETRY_PREFIX, event)
        } else event
        val telemObj: MutableMap<String, String?> = HashMap()
        telemObj["event"] = telemEvent
        // tid stays null until init has run, and then the key is left out.
        if (tid != null) telemObj["tid"] = tid.toString()
        telemObj["sid"] = getSid()
        // Post-increment, so the first event of a session gets eidx "0" and the next gets "1".
        telemObj["eidx"] = (sessionEventCounter++).toString()
        telemObj["app_version"] = "1.31"
        telemObj["app_os_version"] = Build.VERSION.INCREMENTAL
        telemObj["build_manufacturer"] = Build.MANUFACTURER
        telemObj["build_model"] = Build.MODEL
        if (metadata.isNotEmpty()) {
            for (pair in metadata) {
                if (pair.first != null) {
                    // Metadata cannot overwrite built-in keys or an earlier metadata key with the
                    // same name, and empty keys are skipped.
                    if (pair.first!!.length > 0 && !telemObj.containsKey(pair.first!!)) {
                        // A null value is stored as an empty string.
                        telemObj[pair.first!!] = if (pair.second == null) "" else pair.second
                    }
                }
            }
        }
        telemQueue.add(telemObj)
    }

    private suspend fun uploadQueue() {
        while (true) {
            // The queue is swapped before sending, so events added during the send go into the new
            // list.
            val currentQueue = telemQueue
            telemQueue = ArrayList()
            // When Config.apiv2 is null, the swapped-out batch is not sent and is not kept.
            Config.apiv2?.SendTelemetryQueue(currentQueue)
            delay(UPLOAD_FREQ_MS)
        }
    }

    private fun getTid(ctx: Context): String? {
        if (sharedPref == null) {
            sharedPref = ctx.getSharedPreferences("telemetry", Context.MODE_PRIVATE)
        }
        // A stored id is reused. A missing or empty one is replaced by a random UUID, saved with
        // apply, which writes in the background.
        var retval = sharedPref!!.getString("tid", null)
        if (retval == null || retval.length < 1) {
            retval = UUID.randomUUID().toString()
            val editor = sharedPref!!.edit()
            editor.putString("tid", retval)
            editor.apply()
        }
        tid = retval
        return retval
    }

    /**
     * The session id is created on first use, so the first event starts a session; null and empty
     * ids are both replaced.
     */
    private fun getSid(): String? {
        if (sid == null) {
            resetSession()
        } else if (sid!!.length < 1) {
            resetSession()
        }
        return sid
    }

    /**
     * Starts a new session: a fresh id, with the event index counting from 0 again.
     */
    fun resetSession() {
        sid = UUID.randomUUID().toString()
        sessionEventCounter = 0
    }
}
