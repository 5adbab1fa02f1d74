/*
 * Shows one InstallTask as a preference row with its name, status, progress bar and two buttons,
 * cancel/retry and skip/clear. onBindViewHolder captures the row's views and wires the buttons.
 * Update and SetupButton then restyle the row from the task's status. Until the row is bound,
 * Update does nothing, and SetupButton dereferences views that exist only after binding. The row
 * shares the prefItems, queue and installTasks collections of TransferQueueService. delete removes
 * the row and its task from those collections and from the category.
 */
package quest.side.vr

import android.content.Context
import android.graphics.Color
import android.view.View
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.PreferenceViewHolder
import quest.side.vr.models.InstallStatus
import quest.side.vr.models.InstallTask
import quest.side.vr.ui.downloads.DownloadsFragment

internal class InstallTaskPreference(context: Context?) :
    Preference(
        context!!
    ) {
    var cancelRetry: Button? = null
    var downloadsFragment: DownloadsFragment? = null
    var prefCategory: PreferenceCategory? = null
    var holder: PreferenceViewHolder? = null
    var preferenceScreen: PreferenceScreen? = null
    var skip: Button? = null
    var summary: TextView? = null
    var task: InstallTask? = null
    var title: TextView? = null
    var transfer: TransferQueueService? = null
    var progressBar: ProgressBar? = null
    /**
     * Hides the bound row first, then drops this row and its task from the service's collections;
     * transfer must already be set or this throws.
     */
    fun delete() {
        if (holder != null) holder!!.itemView.visibility =
            View.INVISIBLE
        transfer!!.prefItems.remove(this)
        if (prefCategory != null) prefCategory!!.removePreference(this)
        if (transfer!!.queue.contains(task)) {
            transfer!!.queue.remove(task)
        }
        if (transfer!!.installTasks.contains(task)) {
            transfer!!.installTasks.remove(task)
        }
    }

    /**
     * A progress of 0 switches the bar to indeterminate; Update(40, s) shows 40 out of the max of
     * 100 set on bind. Nothing happens while progressBar is null, that is, before the first bind.
     */
    fun Update(progress: Int, status: String?) {
        if (progressBar != null) {
            if (progress == 0) {
                progressBar!!.isIndeterminate = true
            } else {
                progressBar!!.isIndeterminate = false
            }
            progressBar!!.progress = progress
            summary!!.text = status
            // The summary is green for SUCCESS, red for FAIL and white for any other status.
            var color = Color.WHITE
            if (task!!.status == InstallStatus.SUCCESS) {
                color = Color.parseColor("#61B948")
            } else if (task!!.status == InstallStatus.FAIL) {
                color = Color.parseColor("#E51253")
            }
            summary!!.setTextColor(color)
            SetupButton()
        }
    }

    /**
     * The cancel/retry button is visible for every status except SUCCESS and WAITING.
     */
    fun SetupButton() {
        if (task == null) return
        if (task!!.status !== InstallStatus.SUCCESS) {
            if (task!!.status !== InstallStatus.WAITING) {
                cancelRetry!!.visibility = View.VISIBLE
            } else {
                cancelRetry!!.visibility = View.GONE
            }
        } else {
            cancelRetry!!.visibility = View.GONE
        }

        // Skip is visible for SUCCESS, FAIL and WAITING, and hidden for the rest, such as
        // CANCELLING.
        if (task!!.status !== InstallStatus.SUCCESS) {
            if (task!!.status !== InstallStatus.FAIL) {
                if (task!!.status !== InstallStatus.WAITING) {
                    skip!!.visibility = View.GONE
                } else {
                    skip!!.visibility = View.VISIBLE
                }
            } else {
                skip!!.visibility = View.VISIBLE
            }
        } else {
            skip!!.visibility = View.VISIBLE
        }

        // The labels follow what the click handlers do: a failed task is re-added, and a finished
        // task is only cleared from the list.
        if (task!!.status == InstallStatus.FAIL) {
            cancelRetry!!.text = "Retry"
        } else {
            cancelRetry!!.text = "Cancel"
        }
        if (task!!.status === InstallStatus.SUCCESS || task!!.status === InstallStatus.FAIL) {
            skip!!.text = "Clear"
        } else {
            skip!!.text = "skip"
        }
    }

    override fun onBindViewHolder(viewHolder: PreferenceViewHolder) {
        super.onBindViewHolder(viewHolder)
        holder = viewHolder
        holder!!.itemView.isClickable = false
        title = holder!!.findViewById(R.id.title) as TextView
        summary = holder!!.findViewById(R.id.summary) as TextView
        progressBar = holder!!.findViewById(R.id.progressBar) as ProgressBar
        cancelRetry = holder!!.findViewById(R.id.cancelRetry) as Button
        skip = holder!!.findViewById(R.id.skip) as Button
        // Removes the row and task, notifies the listener with queue size plus one, and leaves the
        // screen when no install tasks remain.
        skip!!.setOnClickListener {
            delete()
            if (transfer!!.queueChangedListener != null) {
                transfer!!.queueChangedListener?.changed(transfer!!.queue.size + 1)
            }
            if (Config.transfers!!.installTasks.size == 0) {
                downloadsFragment!!.activity!!.onBackPressed()
            }
            transfer!!.UpdateNumber()
        }
        cancelRetry!!.setOnClickListener {
            if (task == null) return@setOnClickListener
            // FAIL re-queues the task through Add. CANCELLING means a second press, which removes
            // the row like skip. Any other status cancels the unzip and download tasks with
            // interruption and marks the task CANCELLING.
            if (task!!.status == InstallStatus.FAIL) {
                transfer!!.Add(task)
                task!!.displayStatus = "Waiting to retry..."
            } else if (task!!.status == InstallStatus.CANCELLING) {
                delete()
                if (transfer!!.queueChangedListener != null) {
                    transfer!!.queueChangedListener?.changed(transfer!!.queue.size + 1)
                }
                if (Config.transfers!!.installTasks.size == 0) {
                    downloadsFragment!!.activity!!.onBackPressed()
                }
                transfer!!.UpdateNumber()
            } else {
                if (task!!.unzipTask != null) {
                    task!!.unzipTask!!.cancel(true)
                }
                if (task!!.downloadTask != null) {
                    task!!.downloadTask!!.cancel(true)
                }
                if (transfer!!.queueChangedListener != null) {
                    transfer!!.queueChangedListener?.changed(transfer!!.queue.size + 1)
                }
                task!!.status = InstallStatus.CANCELLING
                task!!.displayStatus = "Cancelling..."
            }
            // Passing 0 makes the bar indeterminate while the new status text shows.
            Update(0, task!!.displayStatus)
            transfer!!.UpdateNumber()
        }

        progressBar!!.max = 100
        if (task == null) return
        title!!.text = task!!.name
        // task.progress must be non-null here. The checks below override Update's bar: an empty
        // determinate bar for WAITING, and a full one for FAIL or SUCCESS.
        Update(task!!.progress!!, task!!.displayStatus)
        if (task!!.status == InstallStatus.WAITING) {
            progressBar!!.isIndeterminate = false
            progressBar!!.progress = 0
        }
        if (task!!.status == InstallStatus.FAIL || task!!.status == InstallStatus.SUCCESS) {
            progressBar!!.isIndeterminate = false
            progressBar!!.progress = 100
        }
        SetupButton()
    }

    init {
        // The layout must contain the title, summary, progressBar, cancelRetry and skip ids looked
        // up in onBindViewHolder.
        layoutResource = R.layout.install_task_preference
    }
}
