/*
 * Sends a ZapietHelper's customAttributes and the cart lines to the backend, and hands the
 * returned id to the caller's callback. Every path ends in that callback: success with the id, the
 * network error message, or the message of a JSON build error.
 */
package app.core.logic.zapiet;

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
 * Registers the cart's delivery choice with the backend before checkout and gets back the id
 * that ties the order to it.
 */
public class ZapietOrder {

    /** Posts the choice and the lines; onSuccess gets the answer's "id" ("" when it has none). */
    public static void createZapietId(ZapietHelper helper, List<Product> items, ResponseCallback<String> callback) {
        try {
            JSONArray lines = new JSONArray();
            // A null item list sends an empty items array.
            if (items != null) {
                for (Product item : items) {
                    lines.put(item.toLineJson());
                }
            }
            JSONObject body = new JSONObject()
                    .put("appId", Constants.APP_ID)
                    .put("attributes", helper == null || helper.customAttributes == null
                            ? new JSONObject() : helper.customAttributes)
                    .put("items", lines);
            ApiClient.post(ApiClient.url("/v1/zapiet/order-id"), body, new ResponseCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                    callback.onSuccess(response.optString("id", ""));
                }

                @Override
                public void onError(String message) {
                    callback.onError(message);
                }
            });
        } catch (JSONException e) {
            MyApplicationKt.logException(e, true);
            // This error reaches the caller synchronously, before any request is made, unlike
            // network errors.
            callback.onError(e.getMessage());
        }
    }
}
