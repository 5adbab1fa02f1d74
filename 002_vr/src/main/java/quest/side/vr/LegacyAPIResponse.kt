/*
 * Pairs a response payload of any type T with a path string.
 */
package quest.side.vr

internal data class LegacyAPIResponse<T>(var data: T, var path: String)
