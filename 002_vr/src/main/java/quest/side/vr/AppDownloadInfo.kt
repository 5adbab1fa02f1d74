/*
 * Wraps an array of apps as raw Jackson JSON nodes.
 */
package quest.side.vr

import com.fasterxml.jackson.databind.JsonNode

data class AppDownloadInfo(var apps: Array<JsonNode>)
