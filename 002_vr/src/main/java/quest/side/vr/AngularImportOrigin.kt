/*
 * Names where an import came from, each with a lowercase wire name.
 */
package quest.side.vr

enum class AngularImportOrigin(
    val wireName: String
) {
    Share("share"),
    Picker("picker"),
    Internal("internal")
}
