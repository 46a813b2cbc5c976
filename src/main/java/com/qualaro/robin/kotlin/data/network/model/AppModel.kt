/*
 * Holds one app entry whose fields all default to empty, so it can be built with no data. fromJson
 * fills it from an entry of the app details answer, and AppViewModel.saveAppDetails copies its
 * fields into preferences under upper-case keys.
 */
package com.qualaro.robin.kotlin.data.network.model

import org.json.JSONObject

/**
 * The store owner's app as the backend describes it: what the client profile screen shows and saves.
 */
data class AppModel(
    val logo: String = "",
    val name: String = "",
    val desc: String = "",
    val customer_name: String = "",
    val email: String = "",
    val website: String = "",
    val apcp_id: String = "",
    val play_store_link: String = ""
) {
    /**
     * With optString, a JSON null value comes back as the text "null" rather than "".
     */
    companion object {
        /** Reads one entry of the app details answer; a missing key gives "". */
        fun fromJson(json: JSONObject) = AppModel(
            logo = json.optString("logo"),
            name = json.optString("name"),
            desc = json.optString("desc"),
            customer_name = json.optString("customer_name"),
            email = json.optString("email"),
            website = json.optString("website"),
            apcp_id = json.optString("apcp_id"),
            play_store_link = json.optString("play_store_link")
        )
    }
}
