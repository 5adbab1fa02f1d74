/*
 * Builds single-line, space-separated key=value records for the pairing, retention reset and
 * retention finalize outcomes. Each record starts with a fixed result keyword. Any correlation
 * field that is null or missing is written as "uncorrelated". Every NotRequested case is reported
 * as status=failed with reason=invalid_request.
 */
package quest.side.vr.devicecontrols

import quest.side.vr.devicecontrols.recovery.InstallerAdbPairingResult

internal object InstallerBootstrapLog {
    /**
     * For a Paired result, the record includes host, port and the retention state's logCode. For a
     * Failed result, it includes the serviceName, or "uncorrelated" when that is null.
     */
    fun pairing(result: InstallerAdbPairingResult): String {
        return when (result) {
            InstallerAdbPairingResult.NotRequested ->
                "PAIRING_RESULT service=uncorrelated status=failed reason=invalid_request"

            is InstallerAdbPairingResult.Paired ->
                "PAIRING_RESULT service=${result.serviceName} status=paired host=${result.host} port=${result.port} retention=${result.retentionState.logCode}"

            is InstallerAdbPairingResult.Failed ->
                "PAIRING_RESULT service=${result.serviceName ?: "uncorrelated"} status=failed reason=${result.reason.logCode}"
        }
    }

    /**
     * The reason is written through its string form, unlike pairing, which writes the reason's
     * logCode.
     */
    fun reset(result: InstallerRetentionResetResult): String {
        return when (result) {
            InstallerRetentionResetResult.NotRequested ->
                "RETENTION_RESET_RESULT request=uncorrelated status=failed reason=invalid_request"

            is InstallerRetentionResetResult.Restored ->
                "RETENTION_RESET_RESULT request=${result.requestId} status=restored"

            is InstallerRetentionResetResult.Failed ->
                "RETENTION_RESET_RESULT request=${result.requestId ?: "uncorrelated"} status=failed reason=${result.reason}"
        }
    }

    /**
     * Finalize records carry both request and service fields, and each is filled in with
     * "uncorrelated" on its own when null.
     */
    fun finalize(result: InstallerRetentionFinalizeResult): String {
        return when (result) {
            InstallerRetentionFinalizeResult.NotRequested ->
                "RETENTION_FINALIZE_RESULT request=uncorrelated service=uncorrelated status=failed reason=invalid_request"

            is InstallerRetentionFinalizeResult.Applied ->
                "RETENTION_FINALIZE_RESULT request=${result.requestId} service=${result.serviceName} status=applied"

            is InstallerRetentionFinalizeResult.Failed ->
                "RETENTION_FINALIZE_RESULT request=${result.requestId ?: "uncorrelated"} service=${result.serviceName ?: "uncorrelated"} status=failed reason=${result.reason}"
        }
    }
}
