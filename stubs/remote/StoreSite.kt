/*
 * Stand-in for the store website that the app's store panel shows (not the real site): serves the
 * pages and downloads in stubs/remote/store/ for vrstore.example. A page sets a visitor cookie, as
 * a site's session would; .apk and .obb files are sent as attachments, so the panel downloads them.
 */
package stubs.remote

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

class StoreSite(private val dir: File = File("stubs/remote/store")) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path.trimEnd('/').ifEmpty { "/index.html" }
        val file = File(dir, path).canonicalFile
        if (!file.path.startsWith(dir.canonicalPath + File.separator) || !file.isFile) {
            return exchange.reply(404, "not found")
        }
        if (file.extension == "apk" || file.extension == "obb") {
            exchange.responseHeaders.set("Content-Disposition", "attachment; filename=\"${file.name}\"")
            val type = if (file.extension == "apk") "application/vnd.android.package-archive" else "application/octet-stream"
            return exchange.reply(200, file.readBytes(), type)
        }
        exchange.responseHeaders.add("Set-Cookie", "visitor=${exchange.remoteAddress.port}; Path=/; Secure")
        exchange.reply(200, file.readBytes(), "text/html; charset=utf-8")
    }
}
