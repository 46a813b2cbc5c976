/*
 * Reads either price-testing answer. Missing keys become empty strings, so a session answer
 * without deviceId gives "" rather than failing.
 */
package com.qualaro.robin.kotlin.data.remote.response

import org.json.JSONObject

/**
 * Answer of the price-testing calls: the session token and, on registration, the device id.
 */
data class PriceTestingResponse(val sessionToken: String, val deviceId: String) {

    companion object {
        fun fromJson(json: JSONObject) =
            PriceTestingResponse(json.optString("sessionToken"), json.optString("deviceId"))
    }
}
