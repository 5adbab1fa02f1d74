/*
 * Stand-in for the app's update API (not the real server): answers POST /v2/apps/get-melredor-apk
 * for the app's package with the update that a small data file in stubs/remote/updates/ describes.
 * The setting stubs.update names the file (default get-melredor-apk.json).
 */
package stubs.remote

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File

class UpdateApiSite(
    private val answer: File = File("stubs/remote/updates", System.getProperty("stubs.update", "get-melredor-apk.json")),
) : HttpHandler {
    override fun handle(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.UTF_8)
        when {
            exchange.requestMethod != "POST" || exchange.requestURI.path != "/v2/apps/get-melredor-apk" ->
                exchange.reply(404, "not found")
            !body.contains("\"package_name\":\"quest.side.vr\"") -> exchange.reply(404, "{\"error\":\"unknown app\"}", JSON)
            else -> exchange.reply(200, answer.readText(), JSON)
        }
    }

    private companion object {
        const val JSON = "application/json"
    }
}
