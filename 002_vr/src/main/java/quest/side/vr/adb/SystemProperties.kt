package quest.side.vr.adb

/** Reads the device's system properties (android.os.SystemProperties, a hidden API). */
class SystemProperties {
    fun getString(key: String): String = getString(key, "")

    /** The property's value, or def when it is unset or empty. */
    fun getString(key: String, def: String): String = try {
        Class.forName("android.os.SystemProperties")
            .getMethod("get", String::class.java, String::class.java)
            .invoke(null, key, def) as String
    } catch (e: ReflectiveOperationException) {
        def
    }
}
