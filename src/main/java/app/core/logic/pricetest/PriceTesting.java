/*
 * Keeps the device's price test group in the preference store and sends it to the backend.
 * assignVariant should run before trackAssignedVariant, or the report carries an empty variant.
 * Once a group is stored it never changes, because assignVariant writes only when nothing is
 * stored yet.
 */
package app.core.logic.pricetest;

import android.content.Context;

import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;
import com.qualaro.robin.kotlin.utils.DeviceUtils;
import com.qualaro.robin.network.ApiClient;
import com.qualaro.robin.network.ResponseCallback;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Random;

import app.core.model.Constants;

/**
 * The price test group ("A" or "B") this device is in, chosen once and reported to the backend.
 */
public class PriceTesting {
    /**
     * Key shared by the getter and assignVariant; renaming it would make every device draw a group
     * again.
     */
    private static final String VARIANT_KEY = "PRICE_TEST_VARIANT";

    /** The assigned group, or "" before one is assigned. */
    public static String getAssignedVariant(Context context) {
        // The stored value is read with "" as the fallback and turned into text with toString.
        return PreferenceStore.INSTANCE.get(VARIANT_KEY, "").toString();
    }

    /** Puts the device into group "A" or "B" at random, unless it already has one. */
    public static void assignVariant(Context context) {
        if (getAssignedVariant(context).isEmpty()) {
            // nextBoolean puts about half of the devices in each group.
            PreferenceStore.INSTANCE.put(VARIANT_KEY, new Random().nextBoolean() ? "A" : "B");
        }
    }

    /** Reports the device's group; the answer is not used. */
    public static void trackAssignedVariant(Context context) {
        try {
            JSONObject body = new JSONObject()
                    .put("variant", getAssignedVariant(context))
                    .put("deviceId", DeviceUtils.getDeviceId(context))
                    .put("appId", Constants.APP_ID);
            // Network errors are dropped as well; the catch only covers building the JSON body.
            ApiClient.post(ApiClient.url("/v4/priceTesting/track"), body, new ResponseCallback<JSONObject>() {
                @Override
                public void onSuccess(JSONObject response) {
                }

                @Override
                public void onError(String message) {
                }
            });
        } catch (JSONException e) {
            MyApplicationKt.logException(e, false);
        }
    }
}
