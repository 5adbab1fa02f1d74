/*
 * A settings-list row with its own layout, whose back button closes the screen by calling the
 * hosting activity's onBackPressed.
 */
package quest.side.vr

import android.app.Activity
import android.content.Context
import android.widget.Button

import androidx.preference.Preference
import androidx.preference.PreferenceViewHolder

class NoTaskPreference(context: Context) : Preference(context) {

  var back : Button? = null
  /**
   * The cast throws if the preference is built with a context that is not an Activity.
   */
  var activity: Activity = context as Activity

  init {
    layoutResource = R.layout.no_task_preference
  }

  override fun onBindViewHolder(holder: PreferenceViewHolder) {
    super.onBindViewHolder(holder)
    // Only the back button reacts to taps, not the row.
    holder.itemView.isClickable = false

    back = holder.findViewById(R.id.back) as Button

    back!!.setOnClickListener {
      activity.onBackPressed()
    }
  }
}
