/*
 * Posts the registration body to a fixed endpoint and the session body to a URL supplied by the
 * caller, with a bearer Authorization header built from the token. One callback parses both
 * answers into PriceTestingResponse, so the caller gets empty strings for whatever an answer
 * omits. The caller keeps the token and session URL between calls, since nothing is stored here.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import com.qualaro.robin.kotlin.data.remote.request.LeafletRequest
import com.qualaro.robin.kotlin.data.remote.request.PriceTestingRequest
import com.qualaro.robin.kotlin.data.remote.response.PriceTestingResponse
import com.qualaro.robin.network.ApiClient
import com.qualaro.robin.network.ResponseCallback
import org.json.JSONObject

/**
 * Price testing: registers this device once, then opens a session for it.
 */
class LeafletViewModel(context: Context) : ViewModel() {

    fun registerDevice(
        req: PriceTestingRequest,
        onSuccess: (PriceTestingResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        ApiClient.post(ApiClient.url("/v4/priceTesting/register"), req.toJson(), callback(onSuccess, onError))
    }

    /** [url] is the device's session address; [token] is the stored session token. */
    fun getPriceTestingSession(
        token: String,
        url: String,
        req: LeafletRequest,
        onSuccess: (PriceTestingResponse) -> Unit,
        onError: (String) -> Unit
    ) {
        // An empty token still sends the header, as "Bearer " with nothing after it.
        val headers = JSONObject().put("Authorization", "Bearer $token")
        ApiClient.postWithHeaders(url, headers, req.toJson(), callback(onSuccess, onError))
    }

    private fun callback(ok: (PriceTestingResponse) -> Unit, fail: (String) -> Unit) =
        object : ResponseCallback<JSONObject> {
            // A null answer parses as an empty object, giving empty sessionToken and deviceId
            // instead of an error.
            override fun onSuccess(response: JSONObject?) = ok(PriceTestingResponse.fromJson(response ?: JSONObject()))
            // A null failure message reaches onError as "".
            override fun onError(message: String?) = fail(message ?: "")
        }
}
