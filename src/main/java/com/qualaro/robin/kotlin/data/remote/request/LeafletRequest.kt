/*
 * Wraps the city in the one-key JSON body that getPriceTestingSession posts.
 */
package com.qualaro.robin.kotlin.data.remote.request

import org.json.JSONObject

/**
 * Body of the price-testing session call: the customer's city.
 */
data class LeafletRequest(val city: String) {

    fun toJson(): JSONObject = JSONObject().put("city", city)
}
