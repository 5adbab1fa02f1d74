/*
 * Retention modes; fromInstallerToken turns a token string back into its mode and returns null for
 * a null or unknown token.
 */
package quest.side.vr.devicecontrols

enum class AdbAuthorizationRetentionMode(val installerToken: String) {
    DEFAULT_EXPIRY_V1("DEFAULT_EXPIRY_V1"),
    NEVER_EXPIRE_V1("NEVER_EXPIRE_V1");

    companion object {

        fun fromInstallerToken(value: String?): AdbAuthorizationRetentionMode? =
            values().firstOrNull { it.installerToken == value }
    }
}
