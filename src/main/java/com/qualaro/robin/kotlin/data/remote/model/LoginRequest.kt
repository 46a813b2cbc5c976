/*
 * Carries the e-mail, password and app id for loginEmail and writes them with capitalised keys,
 * unlike the lower-case body that login builds itself.
 */
package com.qualaro.robin.kotlin.data.remote.model

import org.json.JSONObject

/**
 * Body of the e-mail login call; the JSON keys are the property names as written.
 */
data class LoginRequest(val Email: String, val Password: String, val AppId: String) {

    fun toJson(): JSONObject = JSONObject()
        .put("Email", Email)
        .put("Password", Password)
        .put("AppId", AppId)
}
