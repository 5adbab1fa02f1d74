/*
 * Pairs a validated download URL with its resolved address keys so two resolutions can be
 * compared.
 */
package quest.side.vr

internal data class AngularApkDownloadTarget(val url: String, private val resolvedAddressKeys: Set<String>) {
    fun hasSameResolution(other: AngularApkDownloadTarget): Boolean =
        url == other.url && resolvedAddressKeys == other.resolvedAddressKeys
}
