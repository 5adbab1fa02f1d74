/*
 * Turns the offered update into a queued download by fetching an install key, looking up the app's
 * download links and choosing an APK link. It then registers an install task with the shared
 * transfer list. The prompt action only delegates to installUpdate.
 */
package quest.side.vr

import android.util.Pair
import android.view.View

import java.util.UUID

import kotlinx.coroutines.CoroutineScope

import org.json.JSONObject

import quest.side.vr.models.Callback
import quest.side.vr.models.InstallFile
import quest.side.vr.models.InstallFileType
import quest.side.vr.models.InstallStatus
import quest.side.vr.models.InstallTask

/** The update prompt's install action: queues the offered update. */
fun SetupUpdatePromptAction(activity: MainActivity): suspend CoroutineScope.() -> Unit = { activity.installUpdate() }

private suspend fun MainActivity.installUpdate() {
  popupwindow_obj_install?.dismiss()
  // If apiv2 is null, both lookups yield null and url stays empty, yet the task is still queued.
  val installKey = Config.apiv2?.GetInstallKey(updateInfo?.apps_id)
  val apiDownloadURL = Config.apiv2?.GetAppDownloadUrl(installKey?.key)
  var url = ""
  // The last APK link in the list wins
  apiDownloadURL?.apps?.first()?.get("urls")?.forEach {
    if (it["provider"].textValue() == "APK") {
      url = it["link_url"].textValue()
    }
  }

  val task = InstallTask()
  val install = InstallFile()

  task.name = "MelreDor Update"
  task.id = UUID.randomUUID().toString()
  task.data = JSONObject()
  task.status = InstallStatus.WAITING
  // When the callback fires, it reports the update-downloaded event with the offered version name.
  task.callback = Callback {
    TelemetryService.telemetry("update-downloaded", Pair("update_version", updateInfo?.version_name))
  }

  install.name = "sq.apk"
  install.url = url
  install.type = InstallFileType.APK

  task.files.add(
    install
  )

  // The task goes both to Add and to installTasks, and !! throws if transfers is null.
  Config.transfers!!.Add(task)
  Config.transfers!!.installTasks.add(task)
  updateContainer?.visibility = View.GONE
  TelemetryService.telemetry("download-update-click", Pair("update_version", updateInfo?.version_name))
}
