package com.qualaro.robin.kotlin.data.model.request.privatedelivery

import com.qualaro.utils.TranslationUtils

/**
 * The private delivery choice sent with a checkout: whether a service is chosen, the slot date,
 * the note and the language of the order.
 */
class PrivateDeliveryRequest(
    var note: String = "",
    var isOptionSelected: Boolean = false,
    var selectedSlotDate: String = "",
    var locale: String = TranslationUtils.getLanguageCode()
)
