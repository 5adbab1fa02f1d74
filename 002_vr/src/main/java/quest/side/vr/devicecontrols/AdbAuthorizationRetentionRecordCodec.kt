/*
 * Converts records to and from the newline-separated text of the state file. encode always writes
 * the v2 form with four newline-terminated lines. decode tries v2 first and then the older v1
 * form, which has no service line and so yields a null service name. Text that does not match
 * exactly, or that builds an invalid record, decodes to null.
 */
package quest.side.vr.devicecontrols

internal object AdbAuthorizationRetentionRecordCodec {

    private const val HEADER_V1 = "melredor-adb-authorization-retention-v1"
    private const val HEADER_V2 = "melredor-adb-authorization-retention-v2"
    /**
     * The prior value must be "default" or a positive integer without leading zeros, such as
     * "3600000", and every line must end with a newline.
     */
    private val v1Pattern = Regex(
        "^$HEADER_V1\\n" +
            "(pending|applied)\\n" +
            "(default|[1-9][0-9]*)\\n$"
    )
    private val v2Pattern = Regex(
        "^$HEADER_V2\\n" +
            "(pending|applied)\\n" +
            "(default|[1-9][0-9]*)\\n" +
            "([A-Za-z0-9._-]{1,80})\\n$"
    )

    fun encode(record: AdbAuthorizationRetentionRecord): String {
        // A record with a null service name, as decoded from v1, cannot be encoded and throws
        // instead.
        val enrollmentService = requireNotNull(record.serviceName) {
            "Legacy unbound retention state cannot be written"
        }
        val priorWindow = record.previousAllowedConnectionTimeMs
        return buildString(128) {
            append(HEADER_V2).append('\n')
            append(record.phase.serializedName).append('\n')
            append(priorWindow?.toString() ?: "default").append('\n')
            append(enrollmentService).append('\n')
        }
    }

    fun decode(value: String): AdbAuthorizationRetentionRecord? {
        return v2Pattern.matchEntire(value)?.let { match ->
            decodeMatch(match, match.groupValues[3])
        } ?: v1Pattern.matchEntire(value)?.let { decodeMatch(it, null) }
    }

    private fun decodeMatch(
        match: MatchResult,
        serviceName: String?
    ): AdbAuthorizationRetentionRecord? {
        val phase = AdbAuthorizationRetentionPhase.values()
            .firstOrNull { it.serializedName == match.groupValues[1] }
            ?: return null
        val priorWindowText = match.groupValues[2].takeUnless { it == "default" }
        val priorWindowMs = if (priorWindowText == null) {
            null
        } else {
            // toLongOrNull rejects digit strings too long for a Long, such as a 20-digit value, so
            // they decode to null instead of overflowing.
            priorWindowText.toLongOrNull()?.takeIf { it > 0L }
                ?: return null
        }
        // A record rejected by its own validation decodes as null.
        return runCatching {
            AdbAuthorizationRetentionRecord(
                phase = phase,
                previousAllowedConnectionTimeMs = priorWindowMs,
                serviceName = serviceName
            )
        }.getOrNull()
    }
}
