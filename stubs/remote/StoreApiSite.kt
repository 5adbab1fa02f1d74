/*
 * Stand-in for the store's API (api.vrstore.example; not the real service): the catalogue, its
 * categories, the signed-in user, the app's update, install keys and install-from-key, and
 * telemetry, answered from the data files in stubs/remote/store-api. Short-code sign-in is a plain
 * stand-in: a code is redeemed the second time it is checked.
 */
package stubs.remote

import com.fasterxml.jackson.databind.JsonNode
import com.fasterxml.jackson.databind.node.ArrayNode
import com.fasterxml.jackson.databind.node.ObjectNode
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import java.io.File
import java.net.URLDecoder
import java.time.Instant
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

class StoreApiSite(private val dir: File = File("stubs/remote/store-api")) : HttpHandler {
    private val json = jacksonObjectMapper()
    private val checks = ConcurrentHashMap<String, Int>()
    private val tokens = ConcurrentHashMap.newKeySet<String>()
    /** The telemetry events received, in order. */
    val telemetry: MutableList<JsonNode> = java.util.Collections.synchronizedList(ArrayList())

    private fun data(name: String): JsonNode = json.readTree(File(dir, name))

    private fun apps(): List<JsonNode> = data("apps.json").toList()

    override fun handle(exchange: HttpExchange) = try {
        route(exchange)
    } catch (e: Exception) {
        e.printStackTrace()
        exchange.reply(500, e.toString())
    }

    private fun route(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val query = (exchange.requestURI.rawQuery ?: "").split("&").filter { "=" in it }
            .associate { it.substringBefore("=") to URLDecoder.decode(it.substringAfter("="), "UTF-8") }
        val body = exchange.requestBody.readBytes().let { if (it.isEmpty()) json.createObjectNode() else json.readTree(it) }
        val signedIn = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ").let { it != null && it in tokens }
        when {
            path == "/v2/oauth/getshortcode" -> send(exchange, 200, json.createObjectNode()
                .put("code", UUID.randomUUID().toString().take(6).uppercase())
                .put("device_id", UUID.randomUUID().toString())
                .put("expires_at", Instant.now().plusSeconds(600).toString())
                .put("interval", 1)
                .put("verification_url", "https://vrstore.example/link"))
            path == "/v2/oauth/checkshortcode" -> {
                val code = body.path("code").asText()
                if (checks.merge(code, 1, Int::plus)!! < 2) {
                    send(exchange, 400, json.createObjectNode().put("error", "authorization_pending"))
                } else {
                    val token = UUID.randomUUID().toString().also { tokens.add(it) }
                    val expires = Instant.now().plusSeconds(3600).toString()
                    send(exchange, 200, json.createObjectNode().put("access_token", token)
                        .put("refresh_token", "refresh-$token").put("access_token_expires_at", expires)
                        .put("refresh_token_expires_at", expires).put("users_id", data("user.json")["users_id"].asText())
                        .put("client_id", body.path("client_id").asText()).also { it.putArray("scopes").add("user.basic") })
                }
            }
            path == "/v2/users/me" -> if (signedIn) send(exchange, 200, data("user.json")) else send(exchange, 401, error("not signed in"))
            path == "/v2/apps/categories" -> send(exchange, 200, data("categories.json"))
            path == "/v2/apps" -> send(exchange, 200, json.valueToTree<ArrayNode>(search(query)))
            path == "/v2/apps/check-update" -> {
                val app = apps().firstOrNull { it["package_name"]?.asText() == query["package_name"] }
                if (app == null) send(exchange, 404, error("no such app")) else send(exchange, 200, json.createObjectNode()
                    .put("apps_id", app["apps_id"].asText()).put("version_code", app["version_code"].asInt())
                    .put("version_name", app["version_name"].asText())
                    .put("has_update", app["version_code"].asInt() > (query["version_code"]?.toIntOrNull() ?: 0)))
            }
            path.matches(Regex("/v2/apps/[^/]+/install-key")) -> {
                val app = apps().firstOrNull { it["apps_id"].asText() == path.split("/")[3] }
                when {
                    !signedIn -> send(exchange, 401, error("not signed in"))
                    app == null -> send(exchange, 404, error("no such app"))
                    else -> send(exchange, 200, json.createObjectNode().put("key", app["token"].asText()))
                }
            }
            path == "/install-from-key" -> {
                val found = apps().filter { it["token"].asText() == body.path("token").asText() }
                val reply = json.createObjectNode().put("path", path)
                reply.putObject("data").set<JsonNode>("apps", json.valueToTree(found))
                send(exchange, 200, reply)
            }
            path == "/v2/telemetry" -> {
                body.forEach { event ->
                    telemetry.add(event)
                    println("telemetry: ${event["event"]?.asText()} $event")
                }
                send(exchange, 200, json.createObjectNode().put("received", body.size()))
            }
            else -> send(exchange, 404, error("no such path"))
        }
    }

    /** The catalogue filtered and sorted as the query asks (sortOn, descending, license, ...). */
    private fun search(query: Map<String, String>): List<JsonNode> {
        var found = apps()
        query["app_categories"]?.split(",")?.let { wanted ->
            found = found.filter { app -> app["app_categories"].any { it.asText() in wanted } }
        }
        query["license"]?.split(",")?.let { wanted -> found = found.filter { it["license"].asText() in wanted } }
        for (flag in listOf("supports_quest", "supports_pico", "supports_magic_leap", "is_webxr")) {
            if (query[flag] == "true") found = found.filter { it[flag].asBoolean() }
        }
        query["search"]?.let { text -> found = found.filter { it["name"].asText().contains(text, ignoreCase = true) } }
        query["sortOn"]?.split(",")?.reversed()?.forEach { field ->
            found = found.sortedBy { it[field]?.asText()?.let { v -> v.toLongOrNull()?.let { n -> "%020d".format(n) } ?: v } }
        }
        if (query["descending"] != "false") found = found.reversed()
        return found.take(query["limit"]?.toIntOrNull() ?: 200)
    }

    private fun error(text: String): ObjectNode = json.createObjectNode().put("error", text)

    private fun send(exchange: HttpExchange, status: Int, node: JsonNode) =
        exchange.reply(status, json.writeValueAsBytes(node), "application/json")
}
