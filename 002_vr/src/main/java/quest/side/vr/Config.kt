/*
 * Holds process-wide settings and shared objects: server roots, link prefixes, cached preferences,
 * the API and transfer service, and transfer UI views. Everything sits in one mutable object, so a
 * value assigned here is seen by every caller until it is replaced. Preferences are created lazily
 * on first request.
 */
package quest.side.vr

import android.content.Context
import android.content.SharedPreferences
import android.os.Build
import android.view.MenuItem
import android.widget.TextView
import java.util.regex.Pattern
import quest.side.vr.models.Callback

object Config {
    /**
     * SSL is disabled by default only in localhost builds.
     */
    var disableSSL: Boolean = BuildConfig.IS_LOCALHOST

    var websiteRoot = "https://vrstore.example"
    var apiRoot = "https://api.vrstore.example"
    var cdnRoot = "https://cdn.vrstore.example"

    var clientId = "YOUR_CLIENT_ID"

    var protocol = "melredor://i/#"
    var webXRProtocol = "melredor://w/#"

    var sharedPref: SharedPreferences? = null
    var apiv2: APIv2? = null

    var transfers_menu_main: MenuItem? = null

    var transfer_number_main: TextView? = null

    var transferCallback: Callback? = null

    var transfers: TransferQueueService? = null

    /**
     * Returns the cached "auth" preferences, creating and storing them on the first call; the
     * context passed on later calls is ignored.
     */
    fun getSharedPrefs(ctx: Context): SharedPreferences {
        val current = sharedPref
        if (current != null) {
            return current
        }
        val newSharedPref = ctx.getSharedPreferences("auth", Context.MODE_PRIVATE)
        sharedPref = newSharedPref
        return newSharedPref
    }
    fun systemSupportsMultiWindow(): Boolean = Build.MANUFACTURER == "Oculus"
    fun systemSupportsCustomHomes(): Boolean = Build.MANUFACTURER == "Oculus"
    // Maps an OBB file name to its folder under /sdcard/Android/obb, named by the package part.
    fun parseObbPathFromFileName(filename: String): String? {
        // The whole name must match: "main.12.com.foo.bar.obb" yields
        // "/sdcard/Android/obb/com.foo.bar", and any other name returns null.
        val regex = Pattern.compile("[a-z]{4,5}.[0-9]{1,}.([A-z0-9.]{1,}).obb")
        val regexMatcher = regex.matcher(filename)

        return if (regexMatcher.matches()) {
            "/sdcard/Android/obb/" + regexMatcher.group(1)
        } else null
    }
}
