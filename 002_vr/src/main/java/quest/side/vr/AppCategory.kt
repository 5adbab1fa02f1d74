/*
 * Holds one app category's tag, images, description, display name and URL.
 */
package quest.side.vr

data class AppCategory(
        var app_cats_id: String,
        var tag: String,
        var image: String,
        var bg_image: String,
        var description: String,
        var display_name: String,
        var url: String)
