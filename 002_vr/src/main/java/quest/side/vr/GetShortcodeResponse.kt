/*
 * Holds a shortcode and device id with its expiry, interval and verification URL.
 */
package quest.side.vr

import java.util.Date

data class GetShortcodeResponse(
    var code: String,
    var device_id: String,
    var expires_at: Date,
    var interval: Long,
    var verification_url: String
)
