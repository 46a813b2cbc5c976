/*
 * Collects the device, customer and location fields that registerDevice posts. Each key is a
 * literal string spelled like its property, so renaming a property keeps the old key until that
 * string is changed too.
 */
package com.qualaro.robin.kotlin.data.remote.request

import org.json.JSONObject

/**
 * Device registration for price testing.
 */
data class PriceTestingRequest(
    val userId: String,
    val deviceType: String,
    val customerId: String,
    val zipcode: String,
    val city: String,
    val country: String,
    val platform: String
) {

    fun toJson(): JSONObject = JSONObject()
        .put("userId", userId)
        .put("deviceType", deviceType)
        .put("customerId", customerId)
        .put("zipcode", zipcode)
        .put("city", city)
        .put("country", country)
        .put("platform", platform)
}
