package com.qualaro.robin.kotlin.data.model.request

/**
 * What the customer filled in the cart's delivery form: service, barangay, date, pickup time,
 * out-of-stock note and order instruction.
 */
data class CustomDeliveryData(
    val serviceOption: String = "",
    val selectedBarangay: String = "",
    val date: String = "",
    val pickuptime: String = "",
    val outOfStockNote: String = "",
    val orderInstruction: String = ""
)
