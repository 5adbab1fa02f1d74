/*
 * Stand-in for an APK download host (not a real server): serves the APKs that stubs/remote/apks.sh
 * made in target/stubs/apks/ (GET and HEAD /<name>.apk, with their length), and
 * /redirect/<n>/<name>.apk answers with a chain of n redirects that ends at the file.
 */
package stubs.remote

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

class ApkDownloadSite(private val dir: File = File("target/stubs/apks")) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val redirect = Regex("/redirect/(\\d+)(/[\\w.-]+\\.apk)").matchEntire(path)
        if (redirect != null) {
            val left = redirect.groupValues[1].toInt()
            val name = redirect.groupValues[2]
            exchange.responseHeaders.set("Location", if (left <= 1) name else "/redirect/${left - 1}$name")
            exchange.sendResponseHeaders(302, -1)
            exchange.close()
            return
        }
        val file = Regex("/([\\w.-]+\\.apk)").matchEntire(path)?.let { File(dir, it.groupValues[1]) }
        if (file == null || !file.isFile) return exchange.reply(404, "not found")
        val bytes = file.readBytes()
        exchange.responseHeaders.set("Content-Type", "application/vnd.android.package-archive")
        if (exchange.requestMethod == "HEAD") {
            exchange.responseHeaders.set("Content-Length", bytes.size.toString())
            exchange.sendResponseHeaders(200, -1)
            exchange.close()
        } else {
            exchange.sendResponseHeaders(200, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
    }
}
