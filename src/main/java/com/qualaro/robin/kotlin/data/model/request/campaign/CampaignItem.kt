/*
 * Holds one campaign cart line and turns it into the snake_case JSON object that
 * CampaignViewModel.track places in its items array.
 */
package com.qualaro.robin.kotlin.data.model.request.campaign

import org.json.JSONObject

/**
 * A cart line that came from a campaign (live video, rewynd), as reported to campaign tracking.
 */
data class CampaignItem(val productId: String, val name: String, val campaignId: String) {

    fun toJson(): JSONObject = JSONObject()
        .put("product_id", productId)
        .put("name", name)
        .put("campaign_id", campaignId)
}
