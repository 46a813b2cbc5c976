/*
 * Holds the cart lines in a static list, loaded lazily from the local cart database, and writes
 * their count and comma-joined product ids to the preferences. remove always reloads the list
 * before dropping lines, so it starts from the database's current contents. persist reuses
 * whatever list is in memory, so calling it after remove stores the reduced cart.
 */
package com.qualaro.utils;

import android.content.Context;

import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.robin.database.LocalDatabase;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;

import java.util.List;
import java.util.Objects;

import app.core.model.Product;

/**
 * The cart lines held in memory (re-read from the cart database on each removal), and their count
 * and product ids as kept in the preferences ("CART_COUNT", "CART_PRODUCT_IDS").
 */
public class CartCache {
    /**
     * null means "not loaded yet". items() fills the field on first use.
     */
    private static List<Product> items;

    /** Drops the lines of the same product and option from the cache. */
    public static void remove(Product product) {
        // Clearing the field forces items() to read the database again. Only this in-memory list
        // is changed afterwards; nothing is written back to the database here.
        items = null;
        List<Product> lines = items();
        // Iterating from the end keeps the remaining indexes valid after lines.remove(i). Going
        // forward would skip the line after each removal.
        for (int i = lines.size() - 1; i >= 0; i--) {
            Product line = lines.get(i);
            // Objects.equals makes two null ids or two null options count as a match. A line is
            // removed only when both the product id and the option match.
            if (Objects.equals(line.productID, product.productID)
                    && Objects.equals(line.optionString, product.optionString)) {
                lines.remove(i);
            }
        }
    }

    /** Writes the number of lines and their product ids to the preferences. */
    public static void persist(Context context) {
        List<Product> lines = items();
        StringBuilder ids = new StringBuilder();
        for (Product line : lines) {
            // Joins the ids with commas and no trailing separator. For example, ids "7" and "9"
            // give "7,9", and an empty cart gives "".
            ids.append(ids.length() == 0 ? "" : ",").append(line.productID);
        }
        PreferenceStore.INSTANCE.put("CART_COUNT", lines.size());
        PreferenceStore.INSTANCE.put("CART_PRODUCT_IDS", ids.toString());
    }

    private static List<Product> items() {
        if (items == null) {
            // Uses the application context, so loading does not depend on any screen.
            LocalDatabase database = new LocalDatabase(MyApplicationKt.application);
            try {
                items = DatabaseHelper.getCartItems(database, "");
            } finally {
                database.close();
            }
        }
        return items;
    }
}
