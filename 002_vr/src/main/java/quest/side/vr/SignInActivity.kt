/*
 * Runs the sign-in screen: on creation it starts telemetry, passes the launch intent to ADB,
 * shares the API client through Config, and then either opens MainActivity at once when already
 * logged in or starts a shortcode flow. The flow fetches a shortcode, shows it, and waits until it
 * is redeemed or expires. On success it opens MainActivity; on expiry it requests a fresh code and
 * repeats. All of this runs on the main dispatcher in a scope cancelled in onDestroy, so the wait
 * stops when the activity goes away.
 */
package quest.side.vr

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.snackbar.Snackbar
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import org.json.JSONException
import quest.side.vr.adb.ADB

class SignInActivity : AppCompatActivity() {
    /**
     * Lazy so the client reads shared preferences only on first use in onCreate, when the activity
     * context is usable.
     */
    private val apiv2: APIv2 by lazy {
        APIv2(Config.getSharedPrefs(this))
    }
    /**
     * The main dispatcher lets the suspend functions update views directly, and the Job lets
     * onDestroy cancel everything launched here.
     */
    private val coroutineScope = CoroutineScope(Job() + Dispatchers.Main)
    /**
     * Holds the last fetched shortcode; it is null after a failed fetch, which makes
     * checkLoginCode return at once.
     */
    private var codeInfo: GetShortcodeResponse? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.login)
        findViewById<View>(R.id.site_title).visibility = View.GONE;
        if (Config.disableSSL) {
            // Certificate checks are switched off by configuration
            HttpsTrustManager.allowAllSSL()
        }
        TelemetryService.init(this)
        TelemetryService.telemetry("launch")
        ADB.getInstance().checkIntent(intent, this)
        // TelemetryService's upload loop sends its batches through this shared reference.
        Config.apiv2 = apiv2;

        if (!apiv2.isLoggedIn) {
            TelemetryService.telemetry("sign-in-start")
            coroutineScope.launch {
                getLoginCode()
            }
        } else {
            TelemetryService.telemetry("launch-signed-in")
            openMainActivity()
        }
        System.setProperty("sun.net.http.allowRestrictedHeaders", "true")
    }

    override fun onDestroy() {
        super.onDestroy()
        coroutineScope.cancel()
    }

    /**
     * Shows the code, or on a null response a placeholder and a snackbar. It then hands over to
     * checkLoginCode either way.
     */
    private suspend fun getLoginCode() {
        try {
            val response = apiv2.GetShortcode()
            println(response?.code)
            if (response == null) {
                codeInfo = null
                val txtCode = findViewById<TextView>(R.id.login_code)
                txtCode.text = "welp..."
                Snackbar.make(
                    findViewById(R.id.login),
                    "Something went wrong, please try again later.",
                    Snackbar.LENGTH_LONG
                )
                    .setAction("Close", null).show()
            } else {
                try {
                    codeInfo = response
                    val txtCode = findViewById<TextView>(R.id.login_code)
                    txtCode.text = response.code
                } catch (e1: JSONException) {
                    e1.printStackTrace()
                }
            }
            // Runs on both branches; after a failed fetch codeInfo is null, so the check returns
            // and no new code is requested.
            checkLoginCode()
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    private suspend fun checkLoginCode() {
        // Nothing to check without a code
        val code = codeInfo ?: return
        // Poll until the code is redeemed or expires
        apiv2.CheckShortcodeUntilRedeemedOrExpired(code)
        // Login state is read again after the wait ends, to tell a redeemed code from an expired
        // one.
        if (apiv2.isLoggedIn) {
            try {
                TelemetryService.telemetry("sign-in-success")
                openMainActivity()
            } catch (e: JSONException) {
                TelemetryService.telemetry("sign-in-fail")
                e.printStackTrace()
            }
        } else {
            println("Failed to login via shortcode! Code expired?")
            // An expired code leads to a fresh fetch, so fetch and check alternate until login
            // succeeds, a fetch fails or the scope is cancelled.
            getLoginCode()
        }
    }

    /**
     * finish removes the sign-in screen, so Back from MainActivity does not return here.
     */
    private fun openMainActivity() {
        startActivity(Intent(this, MainActivity::class.java))
        finish()
    }
}
