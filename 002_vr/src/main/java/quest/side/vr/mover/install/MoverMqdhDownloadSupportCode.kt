/*
 * Turns a rejected download decision into a short support code. Each reason has a fixed prefix,
 * followed by pass or fail bits for the policy checks or the URI comparison.
 */
package quest.side.vr.mover.install

/**
 * Each flag becomes 1 or 0. For example, "MQDH-DL-02-U1-F0-P1" means the URL passed but the file
 * name did not.
 */
fun MoverMqdhDownloadDecision.Rejected.supportCode(): String {
  return when (reason) {
    MoverMqdhDownloadRejectionReason.NO_PENDING_USER_NAVIGATION -> "MQDH-DL-01"
    MoverMqdhDownloadRejectionReason.CALLBACK_POLICY_REJECTED ->
        "MQDH-DL-02" +
            "-U${policy.urlAllowed.diagnosticBit()}" +
            "-F${policy.fileNameAllowed.diagnosticBit()}" +
            "-P${policy.pathFileNameConsistent.diagnosticBit()}"

    // Without a URI comparison the code is just MQDH-DL-03. With one where host and path match but
    // the query differs, it is MQDH-DL-03-H1-P1-Q0.
    MoverMqdhDownloadRejectionReason.CALLBACK_URI_MISMATCH ->
        uriComparison?.let { comparison ->
          "MQDH-DL-03" +
              "-H${comparison.sameHost.diagnosticBit()}" +
              "-P${comparison.samePath.diagnosticBit()}" +
              "-Q${comparison.sameQuery.diagnosticBit()}"
        } ?: "MQDH-DL-03"
  }
}

private fun Boolean.diagnosticBit(): Int = if (this) 1 else 0
