/*
 * Stand-in for the store's CDN (cdn.vrstore.example; not the real service): serves the files in
 * stubs/remote/store-api/files and the packages that stubs/remote/apks.sh made in
 * target/stubs/store-api/files by name, with an ETag; a name it lacks is a 404.
 */
package stubs.remote

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

class StoreCdnSite(private val dirs: List<File> = listOf(File("stubs/remote/store-api"), File("target/stubs/store-api"))) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val file = dirs.firstNotNullOfOrNull { dir ->
            File(dir, exchange.requestURI.path.removePrefix("/"))
                .takeIf { it.isFile && it.canonicalPath.startsWith(dir.canonicalPath + File.separator) }
        }
        if (file == null) {
            exchange.reply(404, "not found")
            return
        }
        val etag = "\"${file.length()}-${file.lastModified()}\""
        exchange.responseHeaders.set("ETag", etag)
        if (exchange.requestHeaders.getFirst("If-None-Match") == etag) {
            exchange.reply(304, ByteArray(0))
            return
        }
        val type = when (file.extension) {
            "png" -> "image/png"
            "apk" -> "application/vnd.android.package-archive"
            "zip" -> "application/zip"
            else -> "application/octet-stream"
        }
        exchange.reply(200, file.readBytes(), type)
    }
}
