/*
 * Sets process-wide defaults for HttpsURLConnection: a trust manager whose checks return without
 * throwing for any chain, and a host name verifier that returns true. Connections that do not set
 * their own factory or verifier pick these up.
 */
package quest.side.vr

import java.security.cert.X509Certificate
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

/** Switches off certificate and host name checks for HttpsURLConnection (Config.disableSSL). */
object HttpsTrustManager : X509TrustManager {
    override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}

    override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}

    override fun getAcceptedIssuers(): Array<X509Certificate> = arrayOf()

    @JvmStatic
    fun allowAllSSL() {
        HttpsURLConnection.setDefaultHostnameVerifier { _, _ -> true }
        val context = SSLContext.getInstance("TLS")
        // The null key managers and random source leave SSLContext on its defaults, so this object
        // is its only trust manager.
        context.init(null, arrayOf(this), null)
        HttpsURLConnection.setDefaultSSLSocketFactory(context.socketFactory)
    }
}
