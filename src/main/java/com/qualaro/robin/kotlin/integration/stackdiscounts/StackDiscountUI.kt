/*
 * A vertical list that is refreshed on demand. init supplies the activity, the view model and the
 * database. refresh posts every cart line with its selling price, and the answer rebuilds the list
 * and forwards its checkout URL. Every outcome replaces what was shown before; a failed call
 * leaves the list empty and the URL blank.
 */
package com.qualaro.robin.kotlin.integration.stackdiscounts

import android.app.Activity
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.util.TypedValue
import android.widget.LinearLayout
import android.widget.TextView
import app.core.model.Constants
import com.qualaro.robin.database.DatabaseHelper
import com.qualaro.robin.database.LocalDatabase
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.robin.kotlin.data.viewmodel.CustomDeliveryViewModel
import com.qualaro.robin.network.ResponseCallback
import com.qualaro.utils.PriceFormatter
import org.json.JSONArray
import org.json.JSONObject

/**
 * Shows the discounts the server stacks on the current cart, one line each, and hands the
 * discounted checkout URL of the answer to its listener.
 */
class StackDiscountUI(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    /** Receives the checkout URL that carries the stacked discounts ("" when there is none). */
    fun interface StackDiscountListener {
        fun onCheckoutUrl(url: String)
    }

    private var activity: Activity? = null
    private var viewModel: CustomDeliveryViewModel? = null
    private var database: LocalDatabase? = null
    private var listener: StackDiscountListener? = null

    init {
        orientation = VERTICAL
    }

    /**
     * Must run before refresh, which does nothing while the view model or the database is missing.
     */
    fun init(activity: Activity, viewModel: CustomDeliveryViewModel, db: LocalDatabase) {
        this.activity = activity
        this.viewModel = viewModel
        this.database = db
    }

    fun setStackDiscountListener(listener: StackDiscountListener) {
        this.listener = listener
    }

    /** Sends the cart's lines and shows the discounts of the answer. */
    fun refresh() {
        val model = viewModel ?: return
        val db = database ?: return
        try {
            val items = JSONArray()
            for (product in DatabaseHelper.getCartItems(db, "")) {
                // Each line's own JSON gains a price field holding the selling price, replacing
                // any price it already had.
                items.put(product.toLineJson().put("price", product.getSellingPrice()))
            }
            val body = JSONObject().put("appId", Constants.APP_ID).put("items", items)
            model.fetchStackDiscounts(body, object : ResponseCallback<JSONObject> {
                override fun onSuccess(response: JSONObject) {
                    // Skips a screen that is closing; when no activity is set, the answer is still
                    // shown.
                    if (activity?.isFinishing == true) return
                    showDiscounts(response.optJSONArray("discounts"))
                    // A missing checkout_url gives the listener an empty string.
                    listener?.onCheckoutUrl(response.optString("checkout_url", ""))
                }

                override fun onError(message: String?) {
                    if (activity?.isFinishing == true) return
                    showDiscounts(null)
                    listener?.onCheckoutUrl("")
                }
            })
        } catch (e: Exception) {
            // A failure while reading the cart or building the body sends nothing, so neither the
            // list nor the listener changes.
            MyApplicationKt.logException(e, true)
        }
    }

    /** One line per discount: its title and the amount taken off. */
    private fun showDiscounts(discounts: JSONArray?) {
        // Clearing first stops lines from piling up across refreshes; a null list just leaves the
        // view empty.
        removeAllViews()
        if (discounts == null) return
        // A missing or unparseable configured color falls back to black.
        val color = try {
            Color.parseColor(Constants.DISCOUNT_TEXT_COLOR)
        } catch (e: Exception) {
            Color.BLACK
        }
        val padding = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, 4f, resources.displayMetrics
        ).toInt()
        for (i in 0 until discounts.length()) {
            // Entries that are not objects are skipped.
            val discount = discounts.optJSONObject(i) ?: continue
            addView(TextView(context).apply {
                // A missing amount counts as zero, so an entry titled "Promo" with no amount shows
                // "Promo: -" followed by the formatted zero.
                text = "${discount.optString("title")}: -" +
                        PriceFormatter.format(discount.optDouble("amount", 0.0).toFloat())
                setTextColor(color)
                setPadding(0, padding, 0, padding)
                Constants.TYPEFACE_DEFAULT?.let { typeface = it }
            })
        }
    }
}
