/*
 * Turns an Order and the current user into a checkout body and posts it to the create, update or
 * coupon endpoint. Every answer goes through one callback, which stores the returned checkout id
 * and URL and writes the URL onto the order. applyCoupon reads the checkout id stored by an
 * earlier create or update, so it needs one of those to have succeeded first. Callers always get
 * back either the same Order or a non-empty error string.
 */
package com.qualaro.robin.kotlin.checkout

import app.core.model.Address
import app.core.model.Constants
import app.core.model.Order
import app.core.model.UserManager
import com.qualaro.robin.kotlin.preferences.PreferenceStore
import com.qualaro.robin.network.ApiClient
import com.qualaro.robin.network.ResponseCallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * The store's web checkout for an order: creates or updates it and applies coupons. The
 * checkout id and URL are kept in PreferenceStore ("CHECKOUT_ID", "CHECKOUT_URL"). Errors are
 * the backend's message, or "generic" when it gives none.
 */
object CheckoutRepository {

    private const val GENERIC_ERROR = "generic"

    fun createCheckout(order: Order, callback: ResponseCallback<Order>) {
        ApiClient.post(ApiClient.url("/v1/checkout/create"), orderJson(order), checkoutCallback(order, callback))
    }

    fun updateCheckout(order: Order, checkoutId: String, callback: ResponseCallback<Order>) {
        // The create body plus the stored or known checkoutId, which names the checkout to change.
        val body = orderJson(order).put("checkoutId", checkoutId)
        ApiClient.post(ApiClient.url("/v1/checkout/update"), body, checkoutCallback(order, callback))
    }

    fun applyCoupon(couponCode: String, order: Order, callback: ResponseCallback<Order>) {
        // An empty checkoutId is sent when none was stored yet, for example after
        // LoginViewModel.resetSession; the answer then decides success or error.
        val body = JSONObject()
            .put("appId", Constants.APP_ID)
            .put("checkoutId", PreferenceStore.get("CHECKOUT_ID", "").toString())
            .put("code", couponCode)
        // COUPON_APPLIED is set only after a valid id and URL came back and were stored, so a
        // failed apply leaves it as it was.
        ApiClient.post(ApiClient.url("/v1/checkout/coupon"), body, checkoutCallback(order, callback) {
            PreferenceStore.put("COUPON_APPLIED", true)
        })
    }

    /** Answers {"id", "web_url"} are stored and set on the order; anything else is an error. */
    private fun checkoutCallback(
        order: Order,
        callback: ResponseCallback<Order>,
        onStored: () -> Unit = {}
    ) = object : ResponseCallback<JSONObject> {
        override fun onSuccess(response: JSONObject?) {
            // A missing key gives "" from optString and a null response gives "" through orEmpty,
            // so both reach the error branch.
            val id = response?.optString("id").orEmpty()
            val url = response?.optString("web_url").orEmpty()
            if (id.isEmpty() || url.isEmpty()) {
                // An answer like {"message":"Invalid code"} reports Invalid code, while {} reports
                // generic.
                callback.onError(response?.optString("message").orEmpty().ifEmpty { GENERIC_ERROR })
                return
            }
            // Stored before the callback runs, so a following applyCoupon or any reader of
            // CHECKOUT_URL sees the new checkout.
            PreferenceStore.put("CHECKOUT_ID", id)
            PreferenceStore.put("CHECKOUT_URL", url)
            // The Order passed in is changed and handed back, so callers holding it also see the
            // URL.
            order.shopifyCheckoutURL = url
            onStored()
            callback.onSuccess(order)
        }

        override fun onError(message: String?) =
            callback.onError(if (message.isNullOrEmpty()) GENERIC_ERROR else message)
    }

    private fun orderJson(order: Order): JSONObject {
        val user = UserManager.getCurrentUser()
        val lines = JSONArray()
        // A null orderedItems gives an empty line_items array; a line without quantity goes out as
        // 1, and null custom attributes go out as an empty object.
        order.orderedItems?.forEach { product ->
            lines.put(
                JSONObject()
                    .put("variant_id", product.optionString)
                    .put("quantity", product.quantity ?: 1)
                    .put("custom_attributes", product.customAttributes ?: JSONObject())
            )
        }
        // The delivery choices go under the names the cart URL gives them
        val attributes = JSONObject((order.customAttributes ?: JSONObject()).toString())
        // The attributes above are a copy made through toString, so the keys added below never
        // land in order.customAttributes and repeated calls start from the order's own values.
        val custom = order.customDeliveryCheckoutData
        // Without delivery form data none of these keys are added, and same-named keys already in
        // the order's attributes are kept.
        if (custom != null) {
            attributes.put("serviceoption", custom.serviceOption)
                .put("Select your Barangay", custom.selectedBarangay)
                .put("date", custom.date)
                .put("pickuptime", custom.pickuptime)
                .put("In case there is out of stock", custom.outOfStockNote)
        }
        val privateDelivery = order.privateDeliveryCheckoutRequest
        // The slot date and locale are added only when a private delivery option was picked;
        // otherwise the order's attributes stay as copied.
        if (privateDelivery.isOptionSelected) {
            attributes.put("local_delivery_request", privateDelivery.selectedSlotDate)
                .put("language", privateDelivery.locale)
        }
        // The note joins the order note and the form's order instruction with a newline, dropping
        // null and empty parts, so "Ring twice" and "" give "Ring twice". A missing user sends
        // empty customerId and email, and a missing shipping address is sent as an explicit JSON
        // null rather than left out.
        return JSONObject()
            .put("appId", Constants.APP_ID)
            .put("customerId", user?.id ?: "")
            .put("email", user?.email ?: "")
            .put("line_items", lines)
            .put("note", listOfNotNull(order.note, custom?.orderInstruction).filter { it.isNotEmpty() }.joinToString("\n"))
            .put("custom_attributes", attributes)
            .put("shipping_address", order.shippingAddress?.let { addressJson(it) } ?: JSONObject.NULL)
    }

    /**
     * Copies the address fields under snake_case keys; zipcode goes out as zip.
     */
    private fun addressJson(address: Address): JSONObject = JSONObject()
        .put("first_name", address.firstName)
        .put("last_name", address.lastName)
        .put("address1", address.address1)
        .put("address2", address.address2)
        .put("city", address.city)
        .put("state", address.state)
        .put("country", address.country)
        .put("zip", address.zipcode)
        .put("phone", address.phone)
        .put("email", address.email)
}
