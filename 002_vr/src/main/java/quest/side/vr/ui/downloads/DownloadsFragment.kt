/*
 * Shows the transfer queue as a preference list, with one InstallTaskPreference per queued task,
 * or a placeholder while the queue is empty. onCreate attaches an OnQueueListener to
 * Config.transfers, or waits through Config.transferCallback until transfers exist. Every queue
 * event funnels into setProgress, which throttles updates and then, on the UI thread, updates the
 * matching row and calls AddItems when new rows may be needed. Rows are also registered in
 * transfers.prefItems, which GetCurrentItem searches by task id, caching the hit in currentItem.
 * onDestroy detaches the listener and any pending callback.
 */
package quest.side.vr.ui.downloads

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.PreferenceGroupAdapter
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import androidx.recyclerview.widget.RecyclerView
import quest.side.vr.Config
import quest.side.vr.InstallTaskPreference
import quest.side.vr.MainActivity
import quest.side.vr.NoTaskPreference
import quest.side.vr.R
import quest.side.vr.TelemetryService
import quest.side.vr.models.Callback
import quest.side.vr.models.OnQueueListener

class DownloadsFragment : PreferenceFragmentCompat() {
    /**
     * The downloadContainer category, looked up again on every AddItems call.
     */
    var category: PreferenceCategory? = null
    /**
     * Time in milliseconds of the last accepted setProgress call; starting at 0 lets the first
     * call through.
     */
    var lastUpdate: Long = 0
    /**
     * Status of the last accepted setProgress call; a change of status bypasses the five-second
     * throttle.
     */
    var lastStatus: String? = null

    /**
     * Returns the row for a task id, trying the cached currentItem first and otherwise the last
     * matching entry in transfers.prefItems. When nothing matches, the previously cached item is
     * returned unchanged, which may be null or belong to another task.
     */
    internal fun GetCurrentItem(id: String): InstallTaskPreference? {
        if (currentItem != null && currentItem!!.task != null && currentItem!!.task!!.id == id)
            return currentItem

        var itm = Config.transfers?.prefItems
            ?.lastOrNull { o -> o.task?.id == id }
        if (itm != null)
            currentItem = itm
        return currentItem
    }


    // always hide the divider between preferences
    override fun setDivider(divider: Drawable?) {
        super.setDivider(ColorDrawable(Color.TRANSPARENT))
    }

    override fun setDividerHeight(height: Int) {
        super.setDividerHeight(0)
    }

    fun setProgress(percentcomplete: Int, id: String, status: String?) {
        // only update when more than 5 seconds have passed, or when the status changes
        val now = System.currentTimeMillis()
        // Example: with lastUpdate 10000 and now 14000, the test 15000 < 14000 is false, so the
        // call is dropped unless the status differs; at now 15001 it passes.
        if (lastUpdate + 5000 < now || status != lastStatus) {
            lastStatus = status
            lastUpdate = now

            (activity as MainActivity).runOnUiThread {
                val cur = GetCurrentItem(id)
                cur?.Update(percentcomplete, status)

                // For intermediate progress, new rows are only added when the queue has more
                // install tasks than the container has preferences; at 0 or 100, AddItems always
                // runs.
                if (percentcomplete != 0 && percentcomplete != 100) {
                    if (Config.transfers == null) return@runOnUiThread
                    var pCount: Int = Config.transfers?.installTasks?.count() ?: 0
                    val container =
                        (findPreference("downloadContainer") as PreferenceGroup?)
                    if (pCount <= container!!.preferenceCount) return@runOnUiThread
                }
                AddItems()
            }

        }
    }

    /**
     * Receives queue events; it is created in onCreate and removed in onDestroy.
     */
    var listener: OnQueueListener? = null

    /**
     * Last row found by GetCurrentItem, so repeated updates for one task skip the search.
     */
    internal var currentItem: InstallTaskPreference? = null

    /**
     * Placeholder shown while the queue is empty; it is null whenever it is not in the category.
     */
    var noTaskPreference: NoTaskPreference? = null

    /**
     * The callback this fragment stored in Config.transferCallback, kept so onDestroy clears only
     * its own.
     */
    var transferCallback: Callback? = null

    override fun onCreate(saveInstance: Bundle?) {
        TelemetryService.telemetry("open-downloads")

        // Start and done events pass 0 or 100, so they always reach AddItems, while progress
        // events pass their value through; errors are reported as 100.
        this.listener = object : OnQueueListener {
            override fun startdownload(id: String, status: String, name: String): Unit {
                setProgress(0, id, status)
            }

            override fun progressdownload(progress: Int, id: String, status: String, name: String) {
                setProgress(progress, id, status)
            }

            override fun donedownload(result: String?, id: String, status: String, name: String ) {
                setProgress(0, id, status)
            }

            override fun startinstall(id: String, status: String, name: String ) {
                setProgress(0, id, status)
            }

            override fun progressinstall(progress: Int, id: String, status: String, name: String ) {
                setProgress(progress, id, status)
            }

            override fun donetransfer(result: String?, id: String, status: String, name: String ) {
                setProgress(100, id, status)
            }

            override fun doneinstall(result: String, id: String, status: String, allDone: Boolean, name: String ) {
                setProgress(100, id, status)
            }


            override fun error(error: String, id: String, status: String, name: String ) {
                setProgress(100, id, status)
            }

        }


        super.onCreate(saveInstance)


        // Runs after super.onCreate because AddItems needs the downloadContainer category, which
        // onCreatePreferences inflates there.
        if (Config.transfers != null) {
            Config.transfers?.AddListener(listener)
            this.AddItems()
        } else {
            // When transfers do not exist yet, a one-shot callback registers the listener and
            // builds the list later, then removes itself from Config.
            Config.transferCallback = Callback {

                Config.transfers?.AddListener(listener)
                Config.transferCallback = null
                AddItems()
            }
            transferCallback = Config.transferCallback
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Detaching the listener stops queue events from calling setProgress on a destroyed
        // fragment.
        if (listener != null)
            Config.transfers?.RemoveListener(listener)
        // Nor may a callback that still waits for the transfers call into it.
        if (Config.transferCallback === transferCallback) Config.transferCallback = null
    }


    /**
     * Marks each bound holder as non-recyclable, so the list never reuses one row's view for a
     * different preference.
     */
    override fun onCreateAdapter(preferenceScreen: PreferenceScreen): RecyclerView.Adapter<*> {
        return object : PreferenceGroupAdapter(preferenceScreen) {
            override fun onBindViewHolder(holder: PreferenceViewHolder, position: Int) {
                super.onBindViewHolder(holder, position)
                holder.setIsRecyclable(false)
            }
        }
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        // Inflates R.xml.transfers, which must contain the downloadContainer category that
        // AddItems and setProgress look up.
        setPreferencesFromResource(R.xml.transfers, rootKey)
    }

    /**
     * Adds a row for every queued task not yet present, keyed by task id, and shows or removes the
     * placeholder depending on whether the queue is empty.
     */
    public fun AddItems() {
        category = findPreference("downloadContainer") as PreferenceCategory?
        var transfers = Config.transfers

        var queue = transfers?.GetItemList()

        if (queue != null && queue.count() == 0) {
            // One placeholder, however often this runs (adding it again is a no-op).
            noTaskPreference = noTaskPreference ?: NoTaskPreference(activity!!)
            category!!.addPreference(noTaskPreference!!)
        } else if (noTaskPreference != null) {
            category!!.removePreference(noTaskPreference!!)
            noTaskPreference = null
        }

        // Walks the queue from the last index to the first; a null queue returns here without
        // adding rows.
        for (i in queue?.indices?.reversed() ?: return) {
            val task = queue!![i]
            // Tasks that already have a preference under their id are skipped, so repeated calls
            // add no duplicate rows.
            if (findPreference<Preference>(task.id) == null) {
                var pref = InstallTaskPreference(getActivity())

                pref.downloadsFragment = this
                pref.transfer = transfers
                pref.key = task.id
                pref.task = task
                pref.preferenceScreen = preferenceScreen
                pref.prefCategory = category

                // Registering the row in prefItems lets GetCurrentItem find it when progress for
                // its task arrives.
                transfers!!.prefItems.add(pref)
                category!!.addPreference(pref)
            }
        }
    }

    /**
     * Only defers to the base class; listener cleanup happens in onDestroy.
     */
    override fun onDestroyView() {
        super.onDestroyView()
    }


}
