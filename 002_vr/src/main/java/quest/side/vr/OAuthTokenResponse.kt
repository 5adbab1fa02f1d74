/*
 * Jackson target for an OAuth token reply; only the refresh token, its expiry and apps_id have
 * defaults and may be null.
 */
package quest.side.vr

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

import java.util.Date

@JsonIgnoreProperties(ignoreUnknown = true)
data class OAuthTokenResponse(
  var refresh_token: String? = null,
  var access_token: String,
  var refresh_token_expires_at: Date? = null,
  var access_token_expires_at: Date,
  var scopes: Array<String>,
  var users_id: String,
  var apps_id: String? = null,
  var client_id: String
)
