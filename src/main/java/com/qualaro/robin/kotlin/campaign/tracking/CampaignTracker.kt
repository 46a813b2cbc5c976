/*
 * Supplies the fixed strings for campaign types and the cart event. It also forwards a cart's
 * campaign lines to CampaignViewModel.track after dropping the empty slots.
 */
package com.qualaro.robin.kotlin.campaign.tracking

import com.qualaro.robin.kotlin.data.model.request.campaign.CampaignItem
import com.qualaro.robin.kotlin.data.viewmodel.CampaignViewModel

/**
 * Names of the campaign types and events, and the cart's campaign report.
 */
class CampaignTracker {

    /**
     * Callers pass these strings as trackCart's event and campaignType, and CampaignViewModel
     * sends them unchanged as event and campaign_type.
     */
    companion object {
        fun getLiveVideoType(): String = "live_video"

        fun getRewyndType(): String = "rewynd"

        fun getCartEvent(): String = "cart"

        /** [items] has one slot per cart line; lines from no campaign are null and skipped. */
        fun trackCart(
            viewModel: CampaignViewModel,
            items: Array<CampaignItem?>,
            event: String,
            campaignType: String
        ) = viewModel.track(campaignType, event, items.filterNotNull())
    }
}
