/*
 * Sends JSON requests to the store API through Fuel on the IO dispatcher and maps each reply body
 * with Jackson into a GenericAPIResponse, whose parsed data is all that most callers keep. Sign-in
 * takes two steps: GetShortcode fetches a code, then CheckShortcodeUntilRedeemedOrExpired polls
 * until a token arrives, and the cachedToken setter writes that token to prefs. GetUser and
 * GetInstallKey then send the token as a bearer header. A missing body or one that does not parse
 * gives null data instead of an exception.
 */
package quest.side.vr

import android.content.SharedPreferences
import com.fasterxml.jackson.databind.DeserializationFeature
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.awaitResponseResult
import com.github.kittinunf.fuel.core.deserializers.StringDeserializer
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * The store API (Config.apiRoot): short-code sign-in, the signed-in user, update checks,
 * categories, telemetry and install keys. The token from a redeemed code is kept in prefs.
 */
class APIv2(private val prefs: SharedPreferences) {
    /**
     * Reply body of the install-key endpoint.
     */
    data class InstallKey(var key: String)

    /**
     * Unknown JSON fields are ignored, so replies with extra properties still map onto these
     * smaller types.
     */
    private val mapper: ObjectMapper = jacksonObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)

    /**
     * Read back from prefs once, at construction; a stored value that no longer parses counts as
     * signed out instead of failing the constructor.
     */
    var cachedToken: OAuthTokenResponse? = prefs.getString(TOKEN, null)?.let {
        try { mapper.readValue<OAuthTokenResponse>(it) } catch (e: Exception) { null }
    }
        /**
         * Each assignment is persisted with apply(), which writes in the background; a null value
         * removes the prefs key.
         */
        private set(value) {
            field = value
            prefs.edit().putString(TOKEN, value?.let { mapper.writeValueAsString(it) }).apply()
        }

    /**
     * Only checks that a token is held, not that the server still accepts it.
     */
    val isLoggedIn: Boolean
        get() = cachedToken != null

    /**
     * Null when the request fails or the reply does not parse as a GetShortcodeResponse.
     */
    suspend fun GetShortcode(): GetShortcodeResponse? =
        send<GetShortcodeResponse>(Fuel.post("${Config.apiRoot}/v2/oauth/getshortcode"), mapOf("client_id" to Config.clientId)).data

    /** Polls at the code's interval until it is redeemed (the token is then kept) or expires. */
    suspend fun CheckShortcodeUntilRedeemedOrExpired(code: GetShortcodeResponse) {
        // Expiry is checked before each wait, so the last poll can go out up to one interval after
        // expires_at.
        while (Date().before(code.expires_at)) {
            // interval is taken as seconds: an interval of 5 waits 5000 ms before every poll,
            // including the first.
            delay(code.interval * 1000)
            val token = send<OAuthTokenResponse>(
                Fuel.post("${Config.apiRoot}/v2/oauth/checkshortcode"),
                mapOf("code" to code.code, "device_id" to code.device_id, "client_id" to Config.clientId)
            ).data
            // A pending or failed check gives null data and the loop tries again; only a parsed
            // token ends it early.
            if (token != null) {
                cachedToken = token
                return
            }
        }
    }

    /**
     * The Authorization header is built from cachedToken at the moment of the call.
     */
    suspend fun GetUser(): MelreDorUser? = send<MelreDorUser>(authorized(Fuel.get("${Config.apiRoot}/v2/users/me"))).data

    /**
     * Sends this build's package name and version code as query parameters; null means no update
     * info could be read.
     */
    suspend fun CheckForUpdates(): AppUpdateInfo? = send<AppUpdateInfo>(
        Fuel.get(
            "${Config.apiRoot}/v2/apps/check-update",
            listOf("package_name" to BuildConfig.APPLICATION_ID, "version_code" to BuildConfig.VERSION_CODE)
        )
    ).data

    suspend fun GetAppCategories(): List<AppCategory>? =
        send<List<AppCategory>>(Fuel.get("${Config.apiRoot}/v2/apps/categories")).data

    /**
     * An empty queue sends nothing; the reply to a non-empty one is ignored, so the caller never
     * learns whether the upload worked.
     */
    suspend fun SendTelemetryQueue(queue: List<Map<String, String?>>) {
        if (queue.isEmpty()) return
        send<Any>(Fuel.post("${Config.apiRoot}/v2/telemetry"), queue)
    }

    /**
     * appsId is placed into the URL path as given.
     */
    suspend fun GetInstallKey(appsId: String?): InstallKey? =
        send<InstallKey>(authorized(Fuel.post("${Config.apiRoot}/v2/apps/$appsId/install-key"))).data

    /** The apps and their download links that an install key stands for. */
    suspend fun GetAppDownloadUrl(key: String?): AppDownloadInfo? =
        send<LegacyAPIResponse<AppDownloadInfo>>(Fuel.post("${Config.apiRoot}/install-from-key"), mapOf("token" to key)).data?.data

    /**
     * The header value is read from cachedToken each time this is called.
     */
    private fun authorized(request: Request): Request =
        request.header("Authorization", "Bearer " + cachedToken?.access_token)

    /**
     * Being inline with a reified T lets readValue<T> keep the full type, such as
     * List<AppCategory>, when it parses the body. Headers and the body are set on the passed
     * request, which is then sent on Dispatchers.IO.
     */
    private suspend inline fun <reified T> send(request: Request, body: Any? = null): GenericAPIResponse<T> =
        withContext(Dispatchers.IO) {
            request.header("Origin", Config.websiteRoot).header("Accept", "application/json")
            // Content-Type and a body are set only when there is something to send, so GET calls
            // go out without a body.
            if (body != null) {
                request.header("Content-Type", "application/json").body(mapper.writeValueAsString(body))
            }
            val (_, response, result) = request.awaitResponseResult(StringDeserializer())
            // On failure text is null and error holds the cause; on success error is null.
            val (text, error) = result
            // A parse failure leaves data null, while the status code and any Fuel error are still
            // returned.
            val data: T? = try {
                text?.let { mapper.readValue<T>(it) }
            } catch (e: Exception) {
                null
            }
            GenericAPIResponse(data, response.statusCode, error)
        }

    companion object {
        /**
         * Prefs key under which the token is stored as JSON.
         */
        private const val TOKEN = "oauth_token"
    }
}
