/*
 * Builds a store item path and a web URL from one experience id.
 */
package quest.side.vr

internal data class MetaExperienceTarget(val experienceId: String) {
    val storeItemPath = "/item/$experienceId"
    val storeAppUrl = "https://www.meta.com/experiences/$experienceId"
}
