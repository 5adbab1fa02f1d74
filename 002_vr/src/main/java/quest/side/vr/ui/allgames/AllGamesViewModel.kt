/*
 * Keeps the App list in LiveData; each setApps call replaces it and notifies observers, and must
 * run on the main thread.
 */
package quest.side.vr.ui.allgames

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import quest.side.vr.models.App

class AllGamesViewModel : ViewModel() {
    private val mApps = MutableLiveData<List<App>>()

    fun setApps(apps: List<App>) {
        mApps.value = apps
    }

    fun getApps(): LiveData<List<App>> = mApps
}
