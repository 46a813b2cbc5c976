/*
 * Writes the app's analytics events (screen views, session start, cart count, checkout steps, cart
 * clearing and line removal) as info lines under one log tag. The cart count event first refreshes
 * the home screen's cart badge through SessionUtils, and then logs the count kept in Constants.
 */
package com.qualaro.utils;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import app.core.model.Constants;
import app.core.model.Order;
import app.core.model.Product;

/**
 * Analytics events of the app. No analytics service is bundled, so each event is written to the
 * log under the tag "Analytics".
 */
public class AnalyticsUtils {
    private static final String TAG = "Analytics";

    public static void trackScreen(String screenName, Activity activity) {
        Log.i(TAG, "screen_view " + screenName);
    }

    public static void initSession(Activity activity) {
        Log.i(TAG, "session_start");
    }

    /** Re-reads the cart count from the database and reports it. */
    public static void refreshCartCount(Context context) {
        // The context is passed on as the activity only when it is one, because updateCartBadge
        // needs an activity to reach the home screen's fragments.
        SessionUtils.updateCartBadge(context, context instanceof Activity ? (Activity) context : null);
        Log.i(TAG, "cart_count " + Constants.previousCartItemsCount);
    }

    public static void trackCheckout(Order order, int step, Context context) {
        // A null order or a null item list is logged as 0 lines. A null order is logged with total
        // "null".
        int lines = order == null || order.orderedItems == null ? 0 : order.orderedItems.size();
        Float total = order == null ? null : order.totalPrice;
        Log.i(TAG, "checkout step=" + step + " lines=" + lines + " total=" + total);
    }

    public static void trackClearCart(Context context) {
        Log.i(TAG, "clear_cart");
    }

    public static void trackRemoveFromCart(Context context, Product product) {
        // A null product logs the event with an empty suffix instead of throwing.
        Log.i(TAG, "remove_from_cart " + (product == null ? "" : product.getProductID()
                + " " + product.getName() + " x" + product.getQuantity()));
    }
}
