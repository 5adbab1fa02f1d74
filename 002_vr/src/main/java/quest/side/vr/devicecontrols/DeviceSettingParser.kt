/*
 * Parses a comma-separated summary of "name value" records into DeviceSettings. It returns null
 * instead of a partial list when any record lacks a space, names an unknown or repeated property,
 * or has a disallowed value.
 */
package quest.side.vr.devicecontrols

object DeviceSettingParser {
    fun parse(summary: String?): List<DeviceSetting>? {
        if (summary.isNullOrBlank()) return null

        val records = mutableListOf<DeviceSetting>()
        val seenProperties = mutableSetOf<QuestProperty>()

        for (rawRecord in summary.split(',')) {
            val record = rawRecord.trim()
            val separator = record.indexOf(' ')
            if (separator <= 0) return null

            val systemName = record.substring(0, separator)
            val property = QuestProperty.fromSystemName(systemName) ?: return null
            if (!seenProperties.add(property)) return null

            val sanitizedValue = record.substring(separator + 1).trim()
            // The two-character text '' stands for an empty value, e.g. "prop ''" becomes "".
            val value = if (sanitizedValue == "''") "" else sanitizedValue
            if (value !in property.allowedValues) return null

            records += DeviceSetting(property, value)
        }

        return records.takeIf { it.isNotEmpty() }
    }
}
