/*
 * Holds the names and e-mail from a social provider's profile; toJson gives the camelCase body
 * that socialLogin adds appId to before posting.
 */
package com.qualaro.robin.kotlin.data.remote.model

import org.json.JSONObject

/**
 * Profile of a customer signed in with Facebook or Google, sent to the social login call.
 */
data class SocialLoginRequest(val firstName: String, val lastName: String, val email: String) {

    fun toJson(): JSONObject = JSONObject()
        .put("firstName", firstName)
        .put("lastName", lastName)
        .put("email", email)
}
