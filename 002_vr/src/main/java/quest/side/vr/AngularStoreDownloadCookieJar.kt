/*
 * Supplies the cookies to send for a URL and accepts Set-Cookie values received from it.
 */
package quest.side.vr

interface AngularStoreDownloadCookieJar {
    fun cookiesFor(url: String): String?
    fun receive(url: String, setCookie: String)
    fun flush()
}
