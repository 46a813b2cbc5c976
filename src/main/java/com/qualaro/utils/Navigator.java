/*
 * Opens the app's shared destinations: the browser screen for web checkout and links, the
 * registration screen, and product details. Every start goes through one helper, which adds
 * FLAG_ACTIVITY_NEW_TASK when asked or when the context is not an Activity. handleUri sorts tapped
 * links into product pages, web pages and other schemes, in that order of preference.
 */
package com.qualaro.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.RegisterActivity;
import com.qualaro.robin.kotlin.MyApplicationKt;

import java.net.URI;

import app.core.model.Order;

/**
 * Opens the app's screens that several places lead to: checkout, registration, a product, and
 * links tapped inside web content.
 */
public class Navigator {

    /** The order's web checkout in the browser screen; newTask starts it in a new task. */
    public static void openCheckout(Order order, Context context, boolean newTask) {
        // Either argument being null makes the call do nothing, without an error.
        if (order == null || context == null) {
            return;
        }
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("url", order.shopifyWebCheckoutURL);
        intent.putExtra("screenName", "Checkout");
        start(context, intent, newTask);
    }

    /**
     * Null flags are passed to the screen as false.
     */
    public static void openRegister(Context context, Boolean isRegister, Boolean isGuest, String source) {
        if (context == null) {
            return;
        }
        Intent intent = new Intent(context, RegisterActivity.class);
        intent.putExtra("isRegister", Boolean.TRUE.equals(isRegister));
        intent.putExtra("isGuest", Boolean.TRUE.equals(isGuest));
        intent.putExtra("source", source);
        start(context, intent, false);
    }

    public static void openProduct(Activity activity, String productId, String source) {
        // A null or empty id opens nothing, so the product screen is never started without an id.
        if (activity == null || productId == null || productId.isEmpty()) {
            return;
        }
        Intent intent = new Intent(activity, ProductDetailsActivity.class);
        intent.putExtra("productID", productId);
        intent.putExtra("source", source);
        activity.startActivity(intent);
    }

    /**
     * A link tapped in web content: ".../products/<id>" opens the product, other http(s) links
     * open in the browser screen titled screenName, and any other scheme (mail, phone) goes to
     * the app that handles it.
     */
    public static void handleUri(URI uri, Context context, Activity activity, String screenName, String source) {
        // The context is used when given, and the activity otherwise. Only the product route
        // requires the activity itself.
        Context from = context != null ? context : activity;
        if (uri == null || from == null) {
            return;
        }
        // Lower-casing lets "HTTPS" or "Http" links take the browser route.
        String scheme = uri.getScheme() == null ? "" : uri.getScheme().toLowerCase();
        String path = uri.getPath() == null ? "" : uri.getPath();
        int products = path.indexOf("/products/");
        // Product links are recognised only when an activity is available. Without one, the link
        // falls through to the browser route.
        if (products >= 0 && activity != null) {
            // Takes the path segment right after "/products/". For example,
            // "/collections/x/products/red-shirt/reviews" gives "red-shirt".
            String productId = path.substring(products + "/products/".length()).split("/")[0];
            // A path ending in "/products/" yields an empty id and is opened as an ordinary link
            // instead.
            if (!productId.isEmpty()) {
                // An empty or null source is replaced by the screen name.
                openProduct(activity, productId, source == null || source.isEmpty() ? screenName : source);
                return;
            }
        }
        if (scheme.equals("http") || scheme.equals("https")) {
            Intent intent = new Intent(from, BrowserActivity.class);
            intent.putExtra("url", uri.toString());
            intent.putExtra("screenName", screenName);
            start(from, intent, false);
        } else {
            try {
                // ACTION_VIEW lets the system choose the app for schemes such as mailto or tel.
                // When no app can handle it, the error is logged instead of crashing.
                start(from, new Intent(Intent.ACTION_VIEW, Uri.parse(uri.toString())), false);
            } catch (ActivityNotFoundException e) {
                MyApplicationKt.logException(e, false);
            }
        }
    }

    private static void start(Context context, Intent intent, boolean newTask) {
        // Android needs FLAG_ACTIVITY_NEW_TASK to start an activity from a non-Activity context,
        // so this flag is added in that case even when newTask is false.
        if (newTask || !(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }
}
