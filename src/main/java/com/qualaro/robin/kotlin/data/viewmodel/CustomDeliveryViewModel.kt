/*
 * Posts bodies built by the cart widgets to the delivery validation and stacked discount
 * endpoints, adding the app id when a body lacks one. Validation goes through postRaw, so the
 * caller parses the raw body itself.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import app.core.model.Constants
import com.qualaro.robin.network.ApiClient
import com.qualaro.robin.network.RawResponseCallback
import com.qualaro.robin.network.ResponseCallback
import org.json.JSONObject

/**
 * Backend calls of the cart's custom delivery and stacked discount widgets.
 */
class CustomDeliveryViewModel(context: Context) : ViewModel() {

    /** Answers {"status", "message"}; "success" lets checkout go on. */
    fun validateDelivery(data: JSONObject, callback: RawResponseCallback) {
        ApiClient.postRaw(ApiClient.url("/v1/custom-delivery/validate"), withAppId(data), callback)
    }

    fun fetchStackDiscounts(body: JSONObject, callback: ResponseCallback<JSONObject>) {
        ApiClient.post(ApiClient.url("/v1/stack-discounts"), withAppId(body), callback)
    }

    /**
     * An appId already in the body is kept. Otherwise it is put into the caller's own object,
     * which is changed in place.
     */
    private fun withAppId(json: JSONObject): JSONObject =
        if (json.has("appId")) json else json.put("appId", Constants.APP_ID)
}
