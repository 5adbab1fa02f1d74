/*
 * Shows headset debug properties and changes them with shell commands over ADB. A tap in
 * onPreferenceTreeClick becomes one or more commands. runCommand puts them in a queue that one
 * background thread drains, and each entry is connected by internalQueueRunCommand and then run by
 * internalRunCommand. The worker waits for each entry's callback before polling the next, so
 * commands run strictly in the order they were queued. updateSettings rereads the properties into
 * settingsMap through getSystemProperties and uses them to show device-specific entries, label the
 * Wifi ADB status and mark the options that match current values. The LiveData from
 * watchEnableWifi calls updateSettings while the fragment is resumed.
 */
package quest.side.vr.ui.adbproperties

import android.content.Context
import android.os.Bundle
import android.util.Log
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.LiveData
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceManager
import java.util.concurrent.ConcurrentLinkedQueue
import java.util.concurrent.atomic.AtomicBoolean
import quest.side.vr.R
import quest.side.vr.TelemetryService
import quest.side.vr.adb.ADB
import quest.side.vr.adb.ADBQueue
import quest.side.vr.adb.SystemProperties
import quest.side.vr.models.OnResponseListener
import quest.side.vr.models.OnSuccessListener

class ADBPropertiesFragment : PreferenceFragmentCompat() {


    /**
     * Filled by getSystemProperties under the key "device" and under each known debug property
     * name; entries are overwritten on every refresh, never removed.
     */
    private val settingsMap: MutableMap<String, String> = mutableMapOf()
    /**
     * Raw manufacturer string from the last property read; updateSettings compares its uppercase
     * form to each top-level preference's dependency.
     */
    private var manufacturer: String? = null

    /**
     * Returns false so the preference framework still does its default click handling. The
     * updateSettings call at the end runs before the queued commands finish; internalRunCommand
     * refreshes again when each command completes.
     */
    override fun onPreferenceTreeClick(preference: Preference): Boolean {
        // Once setting are updated, lets update the displayed values immediately.
        if (preference !is PreferenceCategory) {
            when (preference.key) {
                "clear_caches" -> {
                    // The second clear is queued only from the first command's callback, so the
                    // two never overlap; the callback ignores its status, so the second is still
                    // attempted after a failure, and only it shows a result snackbar.
                    runCommand("pm clear com.oculus.vrshell", false) {
                        runCommand("pm clear com.oculus.vrshell.desktop", true) {

                        }
                    }
                }
                "proximity_sensor_enable" -> {
                    // The broadcast response is judged by internalRunCommand, where "Broadcast
                    // completed: result=0" counts as success.
                    runCommand("am broadcast -a com.oculus.vrpowermanager.automation_disable", true) { }
                }
                "proximity_sensor_disable" -> {
                    runCommand("am broadcast -a com.oculus.vrpowermanager.prox_close", true) { }
                }
                "wifi_adb_enable" -> {
                    // With no attached activity the tap does nothing.
                    activity?.let {
                        ADB.instance.handleADBWifi(it)
                    }
                }
                "permission_enable" -> {
                    // The result is handled in a runOnUiThread block because it touches
                    // preferences and shows a snackbar; updateSettings re-evaluates whether the
                    // add_permissions category stays visible.
                    ADB.instance.tryADBPermissions {
                        activity?.let { activity ->
                            activity.runOnUiThread {
                                updateSettings()
                                if (it) {
                                    ADB.instance.makeSnack(
                                        activity,
                                        "Permissions granted!",
                                    )
                                } else {
                                    ADB.instance.makeSnack(
                                        activity,
                                        "Please try again after running `adb tcpip 5555` from a connected device!",
                                        "#FF0000"
                                    )
                                }
                            }
                        }
                    }
                }
                "show_setup_adb" -> {
                    showSetupADBDialog()
                }
                // Options without a key keep their commands in the summary as comma-separated
                // "property value" pairs. For example, "debug.oculus.refreshRate
                // 90,debug.oculus.foveation.level 2" queues two setprop commands, and only the one
                // equal to the last pair shows a snackbar.
                null -> {
                    val settings = "${preference.summary}".split(",")
                    settings.forEach {
                        runCommand("setprop $it", it == settings.last()) {}
                    }
                    // Show they need to restart?
                    if ("${preference.summary}".contains("debug.oculus.textureWidth")) {
                        context?.let { context ->
                            ADB.instance.makeToast(
                                context,
                                "You will need to restart the MelreDorVR application"
                            )
                        }

                        // Drop the font scale, then set it back to 1.0.
                        runCommand("settings put system font_scale 0.85 && settings put system font_scale 1.0", false) {

                        }
                    }
                }
            }
        }
        updateSettings()

        return false
    }

    /**
     * Reads the device name and the known debug properties into settingsMap.
     */

    private fun getSystemProperties() {
        // Each call builds a new SystemProperties reader, so values are always current when
        // updateSettings runs.
        val props = SystemProperties()
        manufacturer = props.getString("ro.product.manufacturer")
        val model = props.getString("ro.product.model")
        settingsMap["device"] = "$manufacturer $model"

        // Only an exact "Oculus" manufacturer gets the model-dependent texture width; every other
        // device uses the second map.
        val keyValues = if (manufacturer == "Oculus") {
            // The order of the checks matters. A model containing "Quest 2" or "Quest Pro" gives
            // 2, "Quest 3" gives 3, and anything else gives 1. For example, "Quest 3" maps to 3
            // and a default textureWidth of "1680".
            val deviceId = when {
                model.contains("Quest 2") || model.contains("Quest Pro") -> {
                    2
                }
                model.contains("Quest 3") -> {
                    3
                }
                else -> {
                    1
                }
            }
            // Each value is passed to props.getString as the fallback for its key. An empty
            // fallback is what updateSettings matches against a summary value of "''".
            mapOf(
                "debug.oculus.forceChroma" to "-1",
                "debug.oculus.gpuLevel" to "",
                "debug.oculus.cpuLevel" to "",
                "debug.oculus.foveation.level" to "0",
                "debug.oculus.fullRateCapture" to "0",
                "debug.oculus.guardian_pause" to "0",
                "debug.oculus.capture.width" to "1024",
                "debug.oculus.textureWidth" to when (deviceId) {
                    1 -> "1216"
                    2 -> "1440"
                    else -> "1680" // Quest 3
                },
                "debug.oculus.refreshRate" to "72",
                "debug.oculus.screenCaptureEye" to "1",
                "debug.oculus.capture.bitrate" to "5000000",
                "debug.oculus.capture.fps" to "24",
                "debug.oculus.experimentalEnabled" to "0",
                "debug.oculus.handtracking.frequency" to "MEDIUM"
            )
        } else {
            // Identical to the Oculus map except that textureWidth always falls back to "1440".
            mapOf(
                "debug.oculus.forceChroma" to "-1",
                "debug.oculus.gpuLevel" to "",
                "debug.oculus.cpuLevel" to "",
                "debug.oculus.foveation.level" to "0",
                "debug.oculus.fullRateCapture" to "0",
                "debug.oculus.guardian_pause" to "0",
                "debug.oculus.capture.width" to "1024",
                "debug.oculus.textureWidth" to "1440",
                "debug.oculus.refreshRate" to "72",
                "debug.oculus.screenCaptureEye" to "1",
                "debug.oculus.capture.bitrate" to "5000000",
                "debug.oculus.capture.fps" to "24",
                "debug.oculus.experimentalEnabled" to "0",
                "debug.oculus.handtracking.frequency" to "MEDIUM"
            )
        }
        for ((key, value) in keyValues) {
            settingsMap[key] = props.getString(key, value)
        }
    }

    /**
     * Inflates the screen from R.xml.device_settings, then shows the setup dialog once, registers
     * the Wifi ADB observer and reports telemetry.
     */
    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        setPreferencesFromResource(R.xml.device_settings, rootKey)
        for (x in 0 until preferenceScreen.preferenceCount) {
            val element = preferenceScreen.getPreference(x)
            if (element is PreferenceCategory) {
                for (y in 0 until element.preferenceCount) {
                    val preference = element.getPreference(y)
                    if (preference.key != null) {
                    }
                }
            }
        }
        updateSettings()


        context?.let { context ->
            // Show a popup once saying we need adb over WiFi and to /always allow/ permissions!
            val prefs = PreferenceManager.getDefaultSharedPreferences(context)
            // The flag is written before the permission check, so the dialog is offered at most
            // once, and not at all if permissions already exist on that first run.
            if (!prefs.getBoolean("shown_adb_setup", false)) {
                prefs.edit().apply {
                    putBoolean("shown_adb_setup", true)
                    apply()
                }
                // Only show the setup dialog if ADB permissions are missing.
                if (!ADB.instance.checkPermissions(context)) {
                    showSetupADBDialog()
                }
            }
        }

        // onPause calls removeObservers(this), which drops every observer registered with this
        // fragment as owner, including this one. After the first pause, only the observer added in
        // onResume stays active.
        val enableWifiData: LiveData<Boolean> = ADB.instance.watchEnableWifi()
        enableWifiData.observe(this) {
            updateSettings()
        }
        // Telemetry
        TelemetryService.telemetry("adb-settings")
    }

    /**
     * Removes any observers still registered with this fragment as owner when it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        val enableWifiData: LiveData<Boolean> = ADB.instance.watchEnableWifi()
        enableWifiData.removeObservers(this)

    }


    /**
     * Registers a fresh observer on each resume and refreshes at once, so changes made while the
     * screen was hidden are shown.
     */
    override fun onResume() {
        super.onResume()
        val enableWifiData: LiveData<Boolean> = ADB.instance.watchEnableWifi()
        enableWifiData.observe(this) {
            updateSettings()
        }
        updateSettings()
    }

    /**
     * Pairs with onResume, so no refreshes arrive while the fragment is not in the foreground.
     */
    override fun onPause() {
        super.onPause()
        val enableWifiData: LiveData<Boolean> = ADB.instance.watchEnableWifi()
        enableWifiData.removeObservers(this)
    }


    /**
     * Builds a dialog with only a title and a message and no buttons; nothing is shown when the
     * fragment has no context.
     */
    private fun showSetupADBDialog() {
        context?.let {
            val builder: AlertDialog.Builder =
                AlertDialog.Builder(it, android.R.style.Theme_Material_Light_Dialog_Alert)
            builder.setMessage(
                """
                        |1. The VERY first time you want to change any of these settings you MUST use `adb tcpip 5555` from another device first!
                        |
                        |2. The VERY first time you try to change any of these settings the OS will attempt to bring up a dialog asking you if you want to allow ADB access.  Unfortunately, it glitches and just hides the app.  You need to TAP the Oculus button on the controller to continue. Then choose ALWAYS ALLOW and then finally hit the Oculus button again to reshow the app.
                    """.trimMargin()
            )
                .setTitle("Important Setup Information")
            val dialog: AlertDialog = builder.create()
            dialog.show()
        }
    }

    /**
     * Rereads all properties first, then walks only the top-level preferences. A hidden element is
     * skipped entirely, so its children keep whatever icons they had.
     */
    internal fun updateSettings() {
        getSystemProperties()
        val manufacturerUpper = manufacturer?.uppercase()
        val adb = ADB.instance
        val screen = preferenceScreen
        for (i in 0 until screen.preferenceCount) {
            val element = screen.getPreference(i)

            // Hide device-specific preferences that don't match this device
            if (element.dependency != null) {
                // The dependency attribute serves as a device marker. Showing requires it to equal
                // the uppercased manufacturer, such as "OCULUS", or to be "OTHER_DEVICE" on a
                // non-Oculus device.
                if (manufacturerUpper == element.dependency) {
                    element.isVisible = true
                    // Each branch clears the dependency, so visibility is decided on the first
                    // pass and later refreshes leave it as set.
                    element.dependency = null
                } else {
                    if (element.dependency == "OTHER_DEVICE" && manufacturerUpper != "OCULUS") {
                        element.isVisible = true
                        element.dependency = null
                    } else {
                        element.isVisible = false
                        element.dependency = null
                        continue
                    }
                }
            }
            // Categories with a key are status rows; categories without one hold the option rows
            // that get check marks.
            if (element is PreferenceCategory) {
                if (element.key != null) {
                    if (element.key == "wifi_adb") {
                        val wifiElement: Preference? = element.findPreference("wifi_adb_enable")
                        // The title, summary and icon follow the current Wifi ADB state, and the
                        // child's title switches between enable and disable.
                        if (adb.isWifiADBEnabled()) {
                            element.title = "Wifi ADB: Active"
                            element.summary = "Wifi ADB: " + adb.getWifiADBAddress()
                            if (wifiElement != null) {
                                element.setIcon(R.drawable.wifi)
                                wifiElement.title =
                                    "Disable Wifi ADB"
                            }
                        } else {
                            element.title = "Wifi ADB"
                            element.setIcon(R.drawable.wifi_slash)
                            element.summary = "This will activate ADB over Wifi which is REQUIRED to do any of the below settings."
                            if (wifiElement != null) {
                                element.setIcon(R.drawable.wifi_slash)
                                wifiElement.title =
                                    "Enable Wifi ADB"
                            }
                        }
                    } else if (element.key == "add_permissions") {
                        // The permissions prompt stays visible only while checkPermissions reports
                        // that permissions are missing.
                        element.isVisible = !ADB.instance.checkPermissions(context!!)
                    } else if (element.key == "device") {
                        element.title = "Device: ${settingsMap["device"]}"
                    } else if (element.key == "version") {
                        element.title =
                            "Application Version: 1.31"
                    }
                } else {
                    for (j in 0 until element.preferenceCount) {
                        val setting = element.getPreference(j)
                        // Make sure we are actual settings and not info text.
                        if (setting.key == null && setting.summary != null) {
                            // Only the first pair of a summary is checked. For example,
                            // "debug.oculus.textureWidth 1440,..." yields the property
                            // "debug.oculus.textureWidth" and the value "1440", and the row gets a
                            // check when settingsMap holds "1440" for it.
                            val propertyAndValue = "${setting.summary}".split(",")[0].split(" ")
                            if (settingsMap[propertyAndValue[0]] != null) {
                                // A summary value of "''" stands for an empty property, so it
                                // matches an empty stored value.
                                if (settingsMap[propertyAndValue[0]] == propertyAndValue[1] || (settingsMap[propertyAndValue[0]] == "" && propertyAndValue[1] == "''")) {
                                    setting.setIcon(R.drawable.check)
                                } else {
                                    setting.icon = null
                                }
                            } else {
                                // Unknown property, show no check mark.
                                setting.icon = null
                            }
                        }
                    }
                }
            }
        }
    }

    // Pending ADB commands, run one at a time on a background thread
    private var commandQueue: ConcurrentLinkedQueue<ADBQueue> = ConcurrentLinkedQueue<ADBQueue>()
    /**
     * True while a worker thread is draining commandQueue; the worker resets it only after it
     * finds the queue empty.
     */
    private var queueRunning = false

    /**
     * A null command, or Wifi ADB being off, fails the callback at once and queues nothing.
     * Otherwise the command is added, and a worker is started only if none is running.
     */
    private fun runCommand(command: String?, showResponse: Boolean, callback: OnSuccessListener) {
        if(command == null) {
            callback.done(false)
            return
        }
        val adb = ADB.instance
        if(!adb.isWifiADBEnabled()) {
            activity?.let {
                adb.makeSnack(
                    it,
                    "ADB Wifi appears to be off"
                )
            }
            callback.done(false)
            return
        }
        commandQueue.add(ADBQueue(command, showResponse, callback))
        if(!queueRunning) {
            queueRunning = true
            Thread {
                // Set from the command callback, which can run on another thread, and polled by
                // this worker.
                val completed = AtomicBoolean(false)
                while (commandQueue.size > 0) {
                    completed.set(false)
                    Log.d("ADBPropertiesFragment", "Queue size: ${commandQueue.size}")
                    val entry = commandQueue.poll()
                    entry?.let {
                        Log.d("ADBPropertiesFragment", "Running command: ${entry.command} $completed")
                        internalQueueRunCommand(entry.command, entry.showResponse) {
                            Log.d("ADBPropertiesFragment", "Command completed: ${entry.command}  Status: $it")
                            completed.set(true)
                            entry.callback.done(it)
                        }
                        // Blocks the worker, checking every 100 ms, until the callback fires, so
                        // each command finishes before the next is polled.
                        while(!completed.get()) {
                            Thread.sleep(100)
                        }
                    }
                }
                queueRunning = false
            }.start()
        }
    }

    /**
     * Connects first for every queued command; if the connection fails, the callback gets false
     * and the command is not sent.
     */
    private fun internalQueueRunCommand(command: String?, showResponse: Boolean, callback: OnSuccessListener) {
        val adb = ADB.instance
        adb.connectADB(
        ) { completed ->
            if (!completed) {
                activity?.let {
                    it.runOnUiThread {
                        adb.makeSnack(
                            it,
                            "Unable to connect to device, please try again..."
                        )
                    }
                }
                callback.done(false)
            } else {
                activity?.let {
                    it.runOnUiThread {
                        adb.makeSnack(
                            it,
                            "Device connected, running commands...",
                            null,
                            true
                        )
                        // The command is issued from the UI-thread runnable, after the connected
                        // snack is shown, or at once when no activity is attached.
                        internalRunCommand(command, showResponse, callback)
                    }
                } ?: internalRunCommand(command, showResponse, callback)

            }
        }

    }

    /**
     * Reduces the raw output to a status. Empty output, or output containing "Broadcast completed:
     * result=0", becomes "Success"; any other output must trim to exactly "Success". For example,
     * "Success\n" passes and "Error: unknown" fails.
     */
    private fun internalRunCommand(command: String?, showResponse: Boolean, callback: OnSuccessListener) {
        val adb = ADB.instance
        adb.runADBCommand(
            command,
            object : OnResponseListener {
                override fun done(inResponse: String) {
                    Log.d("ADBPropertiesFragment", "Done Command response: $inResponse")
                    // Empty output or a completed broadcast counts as success
                    var status = inResponse
                    if (status.isEmpty()) {
                        status = "Success"
                    } else if (status.contains("Broadcast completed: result=0")) {
                        status = "Success"
                    }
                    status = status.trim()
                    // The callback fires before the UI refresh is posted, which releases the
                    // worker in runCommand to start the next command.
                    callback.done((status == "Success"))
                    // Refresh the displayed values
                    activity?.let {activity ->
                        activity.runOnUiThread {
                            updateSettings()
                        }
                    }
                    if (showResponse) {
                        activity?.let {
                            it.runOnUiThread {
                                adb.makeSnack(
                                    it,
                                    if (status == "Success") {
                                        "Completed successfully!"
                                    } else {
                                        "Something went wrong, please try again... $status"
                                    }
                                )
                            }
                        }
                    }
                }

                // Any error reports false. The activity is looked up again inside the UI runnable
                // because the fragment may have detached after the runnable was posted.
                override fun error(reason: String) {
                    Log.d("ADBPropertiesFragment", "Error Command response: $reason")
                    activity?.let { activity ->
                        activity.runOnUiThread {
                            this@ADBPropertiesFragment.activity?.let { currentActivity ->
                                adb.makeSnack(
                                    currentActivity,
                                    reason,
                                    "#FF0000"
                                )
                            }
                        }
                    }
                    callback.done(false)
                }
            }
        )
    }

}
