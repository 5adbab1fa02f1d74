/*
 * Carries one app's id, version code and name, and update flag.
 */
package quest.side.vr

data class AppUpdateInfo(var apps_id: String, var version_code: Int, var version_name: String, var has_update: Boolean)
