/*
 * Holds the user's mover preferences, checks them on construction, and stores or loads them
 * through SharedPreferences under fixed keys whose defaults match the constructor's.
 */
package quest.side.vr.mover

import android.content.SharedPreferences

internal data class MoverSettings(
    val lookMode: String = "right_thumbstick",
    val speed: Int = 2,
    val smooth: Boolean = true,
    val invert: Boolean = false,
) {
    init {
        require(lookMode == "right_thumbstick" || lookMode == "headset_calibration")
        require(speed in 1..10)
    }

    fun save(preferences: SharedPreferences) {
        preferences.edit()
            .putString("lookMode", lookMode)
            .putInt("speed", speed)
            .putBoolean("smooth", smooth)
            .putBoolean("invert", invert)
            .apply()
    }

    companion object {
        /**
         * If any stored value fails validation, such as speed 0 or an unknown look mode, or a key
         * holds another type, the whole read falls back to the defaults.
         */
        fun read(preferences: SharedPreferences): MoverSettings = runCatching {
            MoverSettings(
                lookMode = preferences.getString("lookMode", "right_thumbstick")!!,
                speed = preferences.getInt("speed", 2),
                smooth = preferences.getBoolean("smooth", true),
                invert = preferences.getBoolean("invert", false),
            )
        }.getOrElse { MoverSettings() }
    }
}
