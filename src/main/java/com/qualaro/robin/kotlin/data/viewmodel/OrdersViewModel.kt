/*
 * Fetches the current customer's orders, with the app id and customer id in the query. Each entry
 * of the answer's orders array is mapped onto a new Order with its number, date, total, status and
 * status translation key. A missing orders array yields an empty list, and the list keeps the
 * answer's order.
 */
package com.qualaro.robin.kotlin.data.viewmodel

import android.content.Context
import androidx.lifecycle.ViewModel
import app.core.model.Constants
import app.core.model.Order
import app.core.model.UserManager
import com.qualaro.robin.network.ApiClient
import com.qualaro.robin.network.ResponseCallback
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.net.URLEncoder

/**
 * The signed-in customer's orders, newest first as the backend lists them.
 */
class OrdersViewModel(context: Context) : ViewModel() {

    fun fetchOrders(onSuccess: (List<Order>) -> Unit, onError: (String?) -> Unit) {
        val user = UserManager.getCurrentUser()
        // Without a signed-in customer the error path runs at once and no request is made.
        if (user == null) {
            onError("No signed-in customer")
            return
        }
        val url = ApiClient.url(
            "/v1/orders?appId=" + encode(Constants.APP_ID) + "&customerId=" + encode(user.id)
        )
        ApiClient.get(url, jsonCallback({ json ->
            val orders = try {
                // An entry that is not an object makes getJSONObject throw, so one bad entry turns
                // the whole answer into "Unreadable orders" rather than a partial list.
                parseOrders(json.optJSONArray("orders") ?: JSONArray())
            } catch (e: JSONException) {
                null
            }
            if (orders != null) onSuccess(orders) else onError("Unreadable orders")
        }, onError))
    }

    private fun parseOrders(array: JSONArray): List<Order> = (0 until array.length()).map { i ->
        val json = array.getJSONObject(i)
        Order().apply {
            // Missing text fields become empty strings.
            orderNumber = json.optString("order_number")
            orderDate = json.optString("created_at")
            // A missing or non-numeric total becomes 0, and the double is narrowed to float, so
            // "19.99" gives 19.99f.
            totalPrice = json.optDouble("total_price", 0.0).toFloat()
            orderStatus = json.optString("status")
            orderStatusTranslateKey = json.optString("status_translate_key")
        }
    }

    private fun encode(value: String?) = URLEncoder.encode(value ?: "", "UTF-8")

    /**
     * Unlike LoginViewModel's helper, this passes a null error message on as null, matching
     * onError's String? type.
     */
    private fun jsonCallback(ok: (JSONObject) -> Unit, fail: (String?) -> Unit) =
        object : ResponseCallback<JSONObject> {
            override fun onSuccess(response: JSONObject?) = ok(response ?: JSONObject())
            override fun onError(message: String?) = fail(message)
        }
}
