package quest.side.vr.devicecontrols

/** One allowed value of a Quest system property. */
data class DeviceSetting(
    val property: QuestProperty,
    val value: String,
) {
    init {
        // Any value outside the property's allowed set fails construction.
        require(property.allowedValues.contains(value)) {
            "Unsupported value for ${property.systemName}"
        }
    }

    /** Texture width changes call for an app restart hint. */
    val requiresAppRestartHint: Boolean
        get() = property == QuestProperty.TEXTURE_WIDTH
}
