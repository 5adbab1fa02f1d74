/*
 * Holds one API call's payload, HTTP status code and any Fuel error.
 */
package quest.side.vr

import com.github.kittinunf.fuel.core.FuelError

data class GenericAPIResponse<T>(
    var data: T?,
    var statusCode: Int,
    var error: FuelError?
)
