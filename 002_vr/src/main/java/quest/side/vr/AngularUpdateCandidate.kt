package quest.side.vr

/** Immutable candidate for a MelreDor app update. */
data class AngularUpdateCandidate(
    val versionName: String,
    val versionCode: Int,
    val apkName: String,
    val apkUrl: String,
    val sizeBytes: Long? = null
)
