/*
 * Handles a reset request for the ADB authorization retention policy that arrives as an intent
 * extra. restoreIfRequested reads the request id and extra keys, then strips the intent's extras.
 * parseRequest sorts the request into not requested, invalid or valid. Only a valid request
 * reaches restore, which takes an admission lease, runs the policy reset on the IO dispatcher,
 * maps the outcome and then closes the lease.
 */
package quest.side.vr.devicecontrols

import android.content.Context
import android.content.Intent
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object InstallerRetentionReset {
    const val EXTRA_RESET_REQUEST = "quest.side.vr.extra.ADB_AUTHORIZATION_RETENTION_RESET_REQUEST"

    /**
     * Accepts ids of 1 to 80 letters, digits, dots, underscores or hyphens; "req-1.a" matches, "a
     * b" does not.
     */
    private val requestIdPattern = Regex("^[A-Za-z0-9._-]{1,80}$")
    /**
     * The request extra must be the only extra on the intent, so any extra key makes the request
     * invalid.
     */
    private val allowedExtras = setOf(EXTRA_RESET_REQUEST)

    fun isRequested(intent: Intent?): Boolean = intent != null && intent.hasExtra(EXTRA_RESET_REQUEST)

    suspend fun restoreIfRequested(context: Context, intent: Intent?): InstallerRetentionResetResult {
        val requested = isRequested(intent)
        // The id and keys are read first because the next step removes every extra from the
        // intent.
        val requestId = intent?.getStringExtra(EXTRA_RESET_REQUEST)
        val extraKeys = intent?.extras?.keySet()?.toSet().orEmpty()
        if (requested) {
            // Every extra is cleared, not just the reset key, so a later isRequested on this
            // intent returns false.
            extraKeys.forEach { intent?.removeExtra(it) }
        }

        return when (val request = parseRequest(isPresent = requested, requestId = requestId, extraKeys = extraKeys)) {
            InstallerRetentionResetRequest.NotRequested -> InstallerRetentionResetResult.NotRequested
            is InstallerRetentionResetRequest.Invalid -> InstallerRetentionResetResult.Failed(
                requestId = request.requestId,
                reason = "invalid_request",
            )
            is InstallerRetentionResetRequest.Valid -> restore(context, request)
        }
    }

    private suspend fun restore(
        context: Context,
        request: InstallerRetentionResetRequest.Valid,
    ): InstallerRetentionResetResult {
        // A null lease means another operation holds admission, so the reset is refused without
        // running.
        val lease = InstallerOperationAdmission.tryAcquire()
            ?: return InstallerRetentionResetResult.Failed(request.requestId, "operation_in_progress")
        try {
            return when (val result = withContext(Dispatchers.IO) { AdbAuthorizationRetentionPolicy.reset(context.applicationContext) }) {
                AdbAuthorizationRetentionResult.Applied -> InstallerRetentionResetResult.Restored(request.requestId)
                is AdbAuthorizationRetentionResult.Failed -> InstallerRetentionResetResult.Failed(
                    requestId = request.requestId,
                    reason = result.reason.name.lowercase(),
                )
            }
        } finally {
            // Runs in finally, so the lease is released even if reset throws or the coroutine is
            // cancelled.
            lease.close()
        }
    }

    internal fun parseRequest(
        isPresent: Boolean,
        requestId: String?,
        extraKeys: Set<String>,
    ): InstallerRetentionResetRequest = when {
        !isPresent -> InstallerRetentionResetRequest.NotRequested
        // An extra that is present but not a string also yields null here, giving an Invalid
        // request with no id.
        requestId == null -> InstallerRetentionResetRequest.Invalid()
        // For example, id "abc" with one more extra key fails this check and falls to
        // Invalid("abc").
        requestIdPattern.matches(requestId) && extraKeys == allowedExtras -> {
            InstallerRetentionResetRequest.Valid(requestId)
        }
        else -> InstallerRetentionResetRequest.Invalid(requestId.takeIf { requestIdPattern.matches(it) })
    }
}
