/*
 * Holds an immutable snapshot of one APK install operation, which is updated through copy and
 * persisted by the protocol helpers. toJson builds the object sent to the bridge, mapping phase
 * through bridgePhase and folding the error fields into one nested object.
 */
package quest.side.vr

import org.json.JSONObject

internal data class AngularApkInstallStatus(
    val operationId: String,
    val sourceId: String,
    val phase: String,
    val bytesTransferred: Long,
    val bytesTotal: Long,
    val packageName: String? = null,
    val sessionId: Int = AngularApkInstallProtocol.NO_SESSION,
    val errorCode: String? = null,
    val errorMessage: String? = null,
    val releaseSourceOnTerminal: Boolean = false
) {
    /**
     * Terminal means the phase is listed in TERMINAL_PHASES; once this is true, the receiver stops
     * applying callbacks.
     */
    val isTerminal: Boolean
        get() = phase in AngularApkInstallProtocol.TERMINAL_PHASES

    fun toJson(): JSONObject =
        JSONObject()
            .put("operationId", operationId)
            .put("sourceId", sourceId)
            .put("phase", AngularApkInstallProtocol.bridgePhase(phase))
            .put("bytesTransferred", bytesTransferred)
            .put("bytesTotal", bytesTotal)
            .put("packageName", packageName ?: JSONObject.NULL)
            .put(
                "error",
                if (errorCode == null) {
                    // errorCode alone decides whether an error object is emitted. A message
                    // without a code is dropped, and a code without a message gets the default
                    // text.
                    JSONObject.NULL
                } else {
                    JSONObject()
                        .put("code", errorCode)
                        .put("message", errorMessage ?: "APK installation failed.")
                }
            )
}
