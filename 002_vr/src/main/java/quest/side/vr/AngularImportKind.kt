/*
 * Lists the importable file kinds, each with a lowercase wire name.
 */
package quest.side.vr

enum class AngularImportKind(
    val wireName: String
) {
    Apk("apk"),
    Obb("obb")
}
