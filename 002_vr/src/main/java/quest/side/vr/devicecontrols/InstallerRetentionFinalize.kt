/*
 * Handles an Intent that asks to finalize ADB authorization retention for a named service.
 * finalizeIfRequested reads the two extras and the extra key set, clears the Intent's extras, and
 * then parseRequest sorts the input into not requested, invalid or valid. Only a valid request
 * reaches finalize. finalize takes the installer operation admission, runs
 * AdbAuthorizationRetentionPolicy.finalizeNeverExpire on the IO dispatcher and maps its outcome to
 * an InstallerRetentionFinalizeResult.
 */
package quest.side.vr.devicecontrols

import android.content.Context
import android.content.Intent

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal object InstallerRetentionFinalize {
    const val EXTRA_FINALIZE_REQUEST =
        "quest.side.vr.extra.ADB_AUTHORIZATION_RETENTION_FINALIZE_REQUEST"
    const val EXTRA_FINALIZE_SERVICE =
        "quest.side.vr.extra.ADB_AUTHORIZATION_RETENTION_FINALIZE_SERVICE"

    /**
     * Accepts 1 to 80 characters drawn from letters, digits, dot, underscore and hyphen. "req_1.a"
     * passes, but an empty string or an 81-character id does not.
     */
    private val requestIdPattern = Regex("^[A-Za-z0-9._-]{1,80}$")
    /**
     * parseRequest requires the Intent's extra keys to equal this set exactly, so a missing key or
     * any additional key makes the request invalid.
     */
    private val allowedExtras = setOf(EXTRA_FINALIZE_REQUEST, EXTRA_FINALIZE_SERVICE)

    /**
     * Returns true when either key is present, even if its value is null or malformed, because
     * validation happens later.
     */
    fun isRequested(intent: Intent?): Boolean {
        return intent?.hasExtra(EXTRA_FINALIZE_REQUEST) == true ||
            intent?.hasExtra(EXTRA_FINALIZE_SERVICE) == true
    }

    suspend fun finalizeIfRequested(
        context: Context,
        intent: Intent?,
    ): InstallerRetentionFinalizeResult {
        val requested = isRequested(intent)
        val requestId = intent?.getStringExtra(EXTRA_FINALIZE_REQUEST)
        val serviceName = intent?.getStringExtra(EXTRA_FINALIZE_SERVICE)
        val intentExtraKeys = intent?.extras?.keySet()?.toSet().orEmpty()
        // Values and keys are read above, before this removal. It clears every extra, not just the
        // two finalize keys, so isRequested on this same Intent afterwards returns false.
        if (requested) intentExtraKeys.forEach { intent?.removeExtra(it) }

        val request = parseRequest(
            isPresent = requested,
            requestId = requestId,
            serviceName = serviceName,
            extraKeys = intentExtraKeys,
        )
        return when (request) {
            InstallerRetentionFinalizeRequest.NotRequested -> InstallerRetentionFinalizeResult.NotRequested
            is InstallerRetentionFinalizeRequest.Invalid -> InstallerRetentionFinalizeResult.Failed(
                requestId = request.requestId,
                serviceName = request.serviceName,
                reason = "invalid_request",
            )
            is InstallerRetentionFinalizeRequest.Valid -> finalize(context, request)
        }
    }

    private suspend fun finalize(
        context: Context,
        request: InstallerRetentionFinalizeRequest.Valid,
    ): InstallerRetentionFinalizeResult {
        // A null admission fails the request as operation_in_progress without calling the policy.
        val admission = InstallerOperationAdmission.tryAcquire()
            ?: return InstallerRetentionFinalizeResult.Failed(
                requestId = request.requestId,
                serviceName = request.serviceName,
                reason = "operation_in_progress",
            )
        return try {
            val result = withContext(Dispatchers.IO) {
                AdbAuthorizationRetentionPolicy.finalizeNeverExpire(
                    context.applicationContext,
                    request.serviceName,
                )
            }
            // A policy failure is reported by its reason's name in lower case.
            when (result) {
                AdbAuthorizationRetentionResult.Applied ->
                    InstallerRetentionFinalizeResult.Applied(request.requestId, request.serviceName)
                is AdbAuthorizationRetentionResult.Failed ->
                    InstallerRetentionFinalizeResult.Failed(
                        requestId = request.requestId,
                        serviceName = request.serviceName,
                        reason = result.reason.name.lowercase(),
                    )
            }
        } finally {
            // Releases the admission whether the IO work succeeds, fails or is cancelled.
            admission.close()
        }
    }

    internal fun parseRequest(
        isPresent: Boolean,
        requestId: String?,
        serviceName: String?,
        extraKeys: Set<String>,
    ): InstallerRetentionFinalizeRequest {
        if (!isPresent) return InstallerRetentionFinalizeRequest.NotRequested

        // Any value that fails validation becomes null, so Invalid, and the Failed result built
        // from it, carry only values that passed.
        val safeRequestId = requestId?.takeIf { requestIdPattern.matches(it) }
        val safeServiceName = serviceName?.takeIf(DeviceControlRecoveryProofProtocol::isValidProofId)
        // For example, a valid id and service sent with an extra key "x" still yield Invalid, with
        // both values kept.
        return if (
            safeRequestId == null ||
            safeServiceName == null ||
            extraKeys != allowedExtras
        ) {
            InstallerRetentionFinalizeRequest.Invalid(
                requestId = safeRequestId,
                serviceName = safeServiceName,
            )
        } else {
            InstallerRetentionFinalizeRequest.Valid(safeRequestId, safeServiceName)
        }
    }
}
