/*
 * Builds one request body from the cart lines and posts it with the app id to the product-options
 * sync endpoint. Each line is that product's own line JSON plus an attributes object. The caller's
 * callback receives either the backend's answer or the message of a JSON build failure.
 */
package com.qualaro.robin.integration.productoptions;

import android.content.Context;

import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ResponseCallback;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.core.model.Constants;
import app.core.model.Product;

/**
 * Custom product options (engraving text, gift notes, ...) that customers enter per cart line;
 * before checkout they are sent to the backend so the store sees them on the order.
 */
public class CustomProductOptions {

    /** Posts each line's custom attributes; the callback gets the backend's answer. */
    public static void syncOptions(Context context, List<Product> items, ResponseCallback<JSONObject> callback) {
        try {
            JSONArray lines = new JSONArray();
            // A null list still makes the call, with an empty items array.
            if (items != null) {
                for (Product item : items) {
                    lines.put(item.toLineJson()
                            .put("attributes", item.customAttributes == null ? new JSONObject() : item.customAttributes));
                }
            }
            JSONObject body = new JSONObject().put("appId", Constants.APP_ID).put("items", lines);
            ApiClient.post(ApiClient.url("/v1/product-options/sync"), body, callback);
        } catch (JSONException e) {
            // Logged as an error before the callback hears of it, so the caller's error path runs
            // on any JSONException raised while building.
            MyApplicationKt.logException(e, true);
            callback.onError(e.getMessage());
        }
    }
}
