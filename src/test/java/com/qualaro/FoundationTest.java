/*
 * Robolectric tests for the two stores the screens depend on: the PreferenceStore singleton, which
 * keeps values by type and returns the caller's default for missing keys, and the DatabaseHelper
 * cart table, in which products carrying the same attributes merge into one line while different
 * attributes make separate lines.
 */
package com.qualaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.robin.database.LocalDatabase;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;

import java.util.List;

import app.core.model.Product;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The stores every screen rests on: the preferences and the cart table. */
@RunWith(RobolectricTestRunner.class)
public class FoundationTest {

    @Test
    public void preferencesKeepEachValueInItsOwnType() {
        // Keeps each value in its own type, so a boolean or an int comes back as written rather
        // than as a string.
        PreferenceStore store = PreferenceStore.INSTANCE;
        store.put("text", "a");
        store.put("flag", true);
        store.put("index", 2);
        assertEquals("a", store.get("text", ""));
        assertEquals(true, store.get("flag", false));
        assertEquals(2, store.get("index", 0));
        assertEquals(7, store.get("absent", 7));
        store.remove("flag");
        // Once a key is removed, reads fall back to the caller's default.
        assertEquals("none", store.get("flag", "none"));
        // The singleton is backed by SharedPreferences, which hold the same string.
        assertEquals("a", store.getPreferences().getString("text", ""));
    }

    @Test
    public void cartTableKeepsAProductWithItsCustomAttributes() throws Exception {
        LocalDatabase db = new LocalDatabase(RuntimeEnvironment.getApplication());
        Product engraved = product("p1", "v1", new JSONObject().put("Engraving", "Ada"));
        DatabaseHelper.addToCart(engraved, "cart-1", RuntimeEnvironment.getApplication());
        // Adding the same engraved product twice merges into one line with quantity 2.
        DatabaseHelper.addToCart(engraved, "cart-1", RuntimeEnvironment.getApplication());
        // The same product with no attributes forms a second line, so three adds leave two lines.
        DatabaseHelper.addToCart(product("p1", "v1", new JSONObject()), "cart-1", RuntimeEnvironment.getApplication());

        List<Product> lines = DatabaseHelper.getCartItems(db, "");
        assertEquals(2, lines.size());
        Product first = lines.get(0);
        assertEquals("p1", first.getProductID());
        assertEquals("Ada", first.customAttributes.getString("Engraving"));
        assertEquals(2, first.getQuantity().intValue());
        // The serialized attributes act as the key for the lookup and the delete below.
        String attributes = DatabaseHelper.serializeAttributes(new JSONObject().put("Engraving", "Ada"));
        assertTrue(DatabaseHelper.containsAttributes(db, attributes));

        // Deleting by the engraving's attributes removes only that line and keeps the plain one.
        DatabaseHelper.deleteByAttributes(db, attributes);
        assertFalse(DatabaseHelper.containsAttributes(db, attributes));
        assertEquals(1, DatabaseHelper.getCartItems(db, "").size());
        DatabaseHelper.clearCart(db);
        assertTrue(DatabaseHelper.getCartItems(db, "").isEmpty());
    }

    /**
     * Builds a cart product from an id, a variant string and its custom attributes.
     */
    private static Product product(String id, String variant, JSONObject attributes) {
        Product p = new Product();
        p.productID = id;
        p.optionString = variant;
        p.name = "Ring";
        p.customAttributes = attributes;
        return p;
    }
}
