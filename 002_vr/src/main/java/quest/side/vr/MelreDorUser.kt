/*
 * User record mapped by Jackson; JSON fields not declared here are skipped instead of failing
 * parsing.
 */
package quest.side.vr

import com.fasterxml.jackson.annotation.JsonIgnoreProperties

@JsonIgnoreProperties(ignoreUnknown = true)
data class MelreDorUser(
  var users_id: String,
  var name: String,
  var preview_image: String,
  var profile_type: String
)
