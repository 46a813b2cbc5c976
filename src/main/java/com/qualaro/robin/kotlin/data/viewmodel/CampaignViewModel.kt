/*
 * Turns a campaign event into one POST carrying the app id, the current customer's id (empty for a
 * guest), the type, the event and the items' JSON. Success is ignored and failures are only logged
 * as warnings.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import app.core.model.Constants
import app.core.model.UserManager
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.model.request.campaign.CampaignItem
import com.qualaro.robin.network.ApiClient
import com.qualaro.robin.network.ResponseCallback
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reports campaign events (cart lines that came from a live video or rewynd) to the backend.
 */
class CampaignViewModel(context: Context) : ViewModel() {

    fun track(campaignType: String, event: String, items: List<CampaignItem>) {
        // With no campaign lines nothing is sent, so trackCart on a cart without campaign items
        // makes no request.
        if (items.isEmpty()) return
        val body = JSONObject()
            .put("appId", Constants.APP_ID)
            .put("customerId", UserManager.getCurrentUser()?.id ?: "")
            .put("campaign_type", campaignType)
            .put("event", event)
            .put("items", JSONArray(items.map { it.toJson() }))
        ApiClient.post(ApiClient.url("/v1/campaign/track"), body, object : ResponseCallback<JSONObject> {
            override fun onSuccess(response: JSONObject?) {}
            override fun onError(message: String?) =
                MyApplicationKt.logException(Exception("Campaign tracking: $message"), false)
        })
    }
}
