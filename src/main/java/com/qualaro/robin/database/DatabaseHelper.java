/*
 * Stores the shopping cart as rows of the local SQLite cart table and turns them back into Product
 * objects. A row is identified by product id, option string and the attribute JSON that
 * serializeAttributes builds with sorted keys, so the same attributes given in any order match the
 * same row. lineKey supplies these three values to every SAME_LINE query. Methods that take a
 * LocalDatabase leave it open for the caller, while addToCart, removeCartItem and clearTables
 * without an argument open their own helper and close it.
 */
package com.qualaro.robin.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.qualaro.robin.kotlin.MyApplicationKt;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.TreeMap;

import app.core.model.Product;

import static com.qualaro.robin.database.LocalDatabase.TABLE_CART;

/**
 * Reads and writes the cart rows of the local database. A row is one product option with one set
 * of custom attributes; adding the same again raises its quantity.
 */
public class DatabaseHelper {
    /**
     * cart_id is not part of the match, so a line is found whatever cart id it was stored with.
     */
    private static final String SAME_LINE = "product_id = ? AND variant_id = ? AND attributes = ?";

    /** The custom attributes as stored in a cart row: a JSON object with its keys sorted. */
    public static String serializeAttributes(JSONObject attributes) {
        // A TreeMap orders keys alphabetically, so {"b":1,"a":2} and {"a":2,"b":1} both become
        // {"a":2,"b":1}; null attributes give {}.
        TreeMap<String, Object> sorted = new TreeMap<>();
        if (attributes != null) {
            for (Iterator<String> keys = attributes.keys(); keys.hasNext(); ) {
                String key = keys.next();
                sorted.put(key, attributes.opt(key));
            }
        }
        return new JSONObject(sorted).toString();
    }

    /** Adds the product's quantity to its row, or adds a row for it. */
    public static void addToCart(Product product, String cartId, Context context) {
        LocalDatabase database = new LocalDatabase(context);
        try {
            SQLiteDatabase db = database.getWritableDatabase();
            String attributes = serializeAttributes(product.customAttributes);
            // A missing quantity counts as 1, the same as the column's default.
            int quantity = product.quantity == null ? 1 : product.quantity;
            try (Cursor row = db.query(TABLE_CART, new String[]{"id", "quantity"}, SAME_LINE,
                    lineKey(product), null, null, null)) {
                // An existing line only gets more quantity: with 2 stored and 3 added the row
                // holds 5, and its other columns keep their first values.
                if (row.moveToFirst()) {
                    ContentValues values = new ContentValues();
                    values.put("quantity", row.getInt(1) + quantity);
                    db.update(TABLE_CART, values, "id = ?", new String[]{String.valueOf(row.getLong(0))});
                    // Returning here still runs the finally block, so the database is closed on
                    // both paths.
                    return;
                }
            }
            ContentValues values = new ContentValues();
            // The columns are NOT NULL, so nz turns null strings into empty ones before the
            // insert.
            values.put("cart_id", nz(cartId));
            values.put("product_id", nz(product.productID));
            values.put("variant_id", nz(product.optionString));
            values.put("name", nz(product.name));
            values.put("option_title", nz(product.optionTitle));
            values.put("image_url", nz(product.imageUrl));
            values.put("quantity", quantity);
            values.put("selling_price", product.sellingPrice);
            values.put("original_selling_price", product.originalSellingPrice);
            values.put("retail_price", product.retailPrice);
            // A null available quantity or weight is stored as 0.
            values.put("available_quantity", product.availableQuantity == null ? 0 : product.availableQuantity);
            values.put("is_stock_available", product.isStockAvailable ? 1 : 0);
            values.put("product_type", nz(product.productType));
            values.put("vendor", nz(product.vendor));
            values.put("tags", nz(product.tags));
            values.put("weight", product.weight == null ? 0f : product.weight);
            values.put("campaign_id", nz(product.campaignId));
            // The same sorted string used for matching is stored, so later SAME_LINE lookups find
            // this row.
            values.put("attributes", attributes);
            db.insert(TABLE_CART, null, values);
        } finally {
            database.close();
        }
    }

    /** The cart rows in the order they were added; all rows when cartId is "". */
    public static ArrayList<Product> getCartItems(LocalDatabase database, String cartId) {
        ArrayList<Product> items = new ArrayList<>();
        // A null cart id also selects every row.
        boolean all = cartId == null || cartId.isEmpty();
        try (Cursor row = database.getReadableDatabase().query(TABLE_CART, null,
                all ? null : "cart_id = ?", all ? null : new String[]{cartId}, null, null, "id")) {
            while (row.moveToNext()) {
                Product product = new Product();
                product.productID = text(row, "product_id");
                product.optionString = text(row, "variant_id");
                product.name = text(row, "name");
                product.optionTitle = text(row, "option_title");
                product.imageUrl = text(row, "image_url");
                product.quantity = row.getInt(row.getColumnIndexOrThrow("quantity"));
                product.sellingPrice = row.getFloat(row.getColumnIndexOrThrow("selling_price"));
                product.originalSellingPrice = row.getFloat(row.getColumnIndexOrThrow("original_selling_price"));
                product.retailPrice = row.getFloat(row.getColumnIndexOrThrow("retail_price"));
                product.availableQuantity = row.getInt(row.getColumnIndexOrThrow("available_quantity"));
                product.isStockAvailable = row.getInt(row.getColumnIndexOrThrow("is_stock_available")) != 0;
                product.productType = text(row, "product_type");
                product.vendor = text(row, "vendor");
                product.tags = text(row, "tags");
                product.weight = row.getFloat(row.getColumnIndexOrThrow("weight"));
                product.campaignId = text(row, "campaign_id");
                try {
                    // Stored attribute text that is not valid JSON yields an empty object, and the
                    // row is still returned.
                    product.customAttributes = new JSONObject(text(row, "attributes"));
                } catch (JSONException e) {
                    product.customAttributes = new JSONObject();
                }
                items.add(product);
            }
        }
        return items;
    }

    /** The cart's product ids, each once, joined by commas. */
    public static String getCartProductIds(LocalDatabase database) {
        // LinkedHashSet drops repeats but keeps first-seen order: rows p1, p2, p1 give "p1,p2"; an
        // empty cart gives "".
        LinkedHashSet<String> ids = new LinkedHashSet<>();
        try (Cursor row = database.getReadableDatabase().query(TABLE_CART, new String[]{"product_id"},
                null, null, null, null, "id")) {
            while (row.moveToNext()) {
                ids.add(row.getString(0));
            }
        }
        return String.join(",", ids);
    }

    /** Deletes the product's row (same product, option and attributes). */
    public static void removeCartItem(Product product) {
        // Uses the application context, so callers need no Context; it opens and closes its own
        // helper.
        LocalDatabase database = new LocalDatabase(MyApplicationKt.application);
        try {
            database.getWritableDatabase().delete(TABLE_CART, SAME_LINE, lineKey(product));
        } finally {
            database.close();
        }
    }

    /** Stores the product's quantity in its row. */
    public static void updateQuantity(LocalDatabase database, Product product) {
        ContentValues values = new ContentValues();
        // A null quantity is written as 1; a product with no matching row changes nothing.
        values.put("quantity", product.quantity == null ? 1 : product.quantity);
        database.getWritableDatabase().update(TABLE_CART, values, SAME_LINE, lineKey(product));
    }

    /** Whether a row has exactly these serialized attributes. */
    public static boolean containsAttributes(LocalDatabase database, String attributes) {
        try (Cursor row = database.getReadableDatabase().query(TABLE_CART, new String[]{"id"},
                "attributes = ?", new String[]{nz(attributes)}, null, null, null, "1")) {
            return row.moveToFirst();
        }
    }

    public static void deleteByAttributes(LocalDatabase database, String attributes) {
        // Removes every row with this attribute text, whatever product it belongs to.
        database.getWritableDatabase().delete(TABLE_CART, "attributes = ?", new String[]{nz(attributes)});
    }

    public static void deleteByName(LocalDatabase database, String name) {
        // Matches the stored name exactly; every row with that name is removed.
        database.getWritableDatabase().delete(TABLE_CART, "name = ?", new String[]{nz(name)});
    }

    public static void clearCart(LocalDatabase database) {
        database.getWritableDatabase().delete(TABLE_CART, null, null);
    }

    /** Empties every table; with no database given, the app's own. */
    public static void clearTables(LocalDatabase database) {
        // Only a helper created here is closed afterwards; one passed in stays open for its owner.
        LocalDatabase target = database != null ? database : new LocalDatabase(MyApplicationKt.application);
        SQLiteDatabase db = target.getWritableDatabase();
        for (String table : LocalDatabase.TABLES) {
            db.delete(table, null, null);
        }
        if (database == null) {
            target.close();
        }
    }

    /**
     * Null id or option become empty strings, as addToCart stored them, so null and empty find the
     * same row.
     */
    private static String[] lineKey(Product product) {
        return new String[]{nz(product.productID), nz(product.optionString),
                serializeAttributes(product.customAttributes)};
    }

    private static String text(Cursor row, String column) {
        // nz also covers SQL NULL, which getString returns as null.
        return nz(row.getString(row.getColumnIndexOrThrow(column)));
    }

    private static String nz(String value) {
        return value == null ? "" : value;
    }
}
