package com.qualaro.robin.kotlin.data.model.response.customdelivery.status

/**
 * The backend's verdict on a delivery request: "success" or an error status, with a message.
 */
data class StatusResponse(
    val status: String = "",
    val message: String = ""
)
