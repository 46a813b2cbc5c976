/*
 * Three fixed key strings, held as read-only properties of one object.
 */
package com.qualaro.robin.kotlin.translations

/**
 * Translation keys of order and checkout texts.
 */
object OrderTranslations {
    val priceDetailsText = "price_details_text"
    val removeButtonTitle = "remove_button_title"
    val genericOrderError = "generic_order_error"
}
