/*
 * Offers three sign-in calls that handle their answers differently. login posts e-mail and
 * password and makes the answer the current user through UserManager, while socialLogin and
 * loginEmail hand the raw body to the caller to parse. After sign-in, resetSession clears the
 * stored checkout state. loadRewards fills in points for the user who was current when it was
 * called.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import app.core.model.AppConfig
import app.core.model.Constants
import app.core.model.UserManager
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.remote.model.LoginRequest
import com.qualaro.robin.kotlin.data.remote.model.SocialLoginRequest
import com.qualaro.robin.kotlin.preferences.PreferenceStore
import com.qualaro.robin.network.ApiClient
import com.qualaro.robin.network.RawResponseCallback
import com.qualaro.robin.network.ResponseCallback
import okhttp3.ResponseBody
import org.json.JSONObject
import java.net.URLEncoder

/**
 * Customer sign-in for the login screen: password, e-mail and social login, then the session
 * state a signed-in customer starts with.
 */
class LoginViewModel(context: Context) : ViewModel() {

    /** Signs in with e-mail and password and makes the answer the current user. */
    fun login(
        username: String,
        password: String,
        onSuccess: (UserManager) -> Unit,
        onError: (Throwable) -> Unit
    ) {
        // Lower-case keys here differ from LoginRequest's capitalised ones, which go to another
        // endpoint.
        val body = JSONObject()
            .put("email", username)
            .put("password", password)
            .put("appId", Constants.APP_ID)
        // jsonCallback turns a null answer into an empty object, which then goes through the same
        // customer parse.
        ApiClient.post(ApiClient.url("/v1/customer/login"), body, jsonCallback({ customer ->
            val user = try {
                // A customer JSON that cannot be read throws and is logged; that case and a null
                // current user afterwards both reach onError as "Unreadable customer".
                UserManager.initCurrentUserForLogin(customer)
                UserManager.getCurrentUser()
            } catch (e: Exception) {
                MyApplicationKt.logException(e, true)
                null
            }
            if (user != null) onSuccess(user) else onError(Throwable("Unreadable customer"))
        }, { onError(Throwable(it)) }))
    }

    /** Answers {"data": password} for the social profile, or {"message": ...}. */
    fun socialLogin(req: SocialLoginRequest, onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) {
        val body = req.toJson().put("appId", Constants.APP_ID)
        ApiClient.postRaw(ApiClient.url("/v1/customer/social-login"), body, rawCallback(onSuccess, onError))
    }

    /** Answers the customer JSON; the caller makes it the current user. */
    fun loginEmail(req: LoginRequest, onSuccess: (ResponseBody) -> Unit, onError: (Throwable) -> Unit) {
        ApiClient.postRaw(ApiClient.url("/v1/customer/email-login"), req.toJson(), rawCallback(onSuccess, onError))
    }

    /**
     * Drops the checkout of the earlier (guest) session. The current order keeps its cart lines,
     * so a login started from the cart goes on to the order summary.
     */
    fun resetSession() {
        // Empty strings and false mean no checkout, so CheckoutRepository.applyCoupon sends an
        // empty checkoutId until a new create succeeds.
        PreferenceStore.put("CHECKOUT_ID", "")
        PreferenceStore.put("CHECKOUT_URL", "")
        PreferenceStore.put("COUPON_APPLIED", false)
        AppConfig.getCurrentOrder().shopifyCheckoutURL = ""
    }

    /** Loads the signed-in customer's reward points into the current user. */
    fun loadRewards() {
        // No current user means no request.
        val user = UserManager.getCurrentUser() ?: return
        // Both query values are URL-encoded, and a null id is sent as an empty customerId.
        val url = ApiClient.url(
            "/v1/customer/rewards?appId=" + encode(Constants.APP_ID) + "&customerId=" + encode(user.id)
        )
        // Points change only when the key is present. A non-numeric value falls back to 0.0, so
        // {"points":"12.5"} gives 12.5f and {"points":"x"} gives 0. Failures are only logged as
        // warnings.
        ApiClient.get(url, jsonCallback({ json ->
            if (json.has("points")) user.currentRewardPoints = json.optDouble("points", 0.0).toFloat()
        }, { MyApplicationKt.logException(Throwable(it), false) }))
    }

    /**
     * Form encoding in UTF-8, so spaces become "+".
     */
    private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")

    /**
     * Null answers become an empty object and null messages an empty string, so the lambdas never
     * see null.
     */
    private fun jsonCallback(ok: (JSONObject) -> Unit, fail: (String) -> Unit) =
        object : ResponseCallback<JSONObject> {
            override fun onSuccess(response: JSONObject?) = ok(response ?: JSONObject())
            override fun onError(message: String?) = fail(message ?: "")
        }

    private fun rawCallback(ok: (ResponseBody) -> Unit, fail: (Throwable) -> Unit) =
        object : RawResponseCallback {
            override fun onSuccess(body: ResponseBody) = ok(body)
            // A null message gives a Throwable whose message is null.
            override fun onError(message: String?) = fail(Throwable(message))
        }
}
