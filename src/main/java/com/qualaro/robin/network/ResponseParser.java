/*
 * Builds Product objects, and widgets of products, from the backend's JSON answers. parseProducts
 * walks a "products" array and hands each object to parseProduct. parseWidgets reuses
 * parseProducts on each widget object, so a widget's products come from that widget's own
 * "products" key. parseProduct fills the plain fields, the variants and the quantity discounts. It
 * keeps the inventory rule fields null when their keys are absent, which is how validateMinMaxify
 * tells an unset rule from a set one. Missing keys fall back to defaults rather than failing, so a
 * partial object still gives a usable Product.
 */
package com.qualaro.robin.network;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.core.model.Discount;
import app.core.model.Product;
import app.core.model.ProductVariant;

/**
 * Turns the backend's product JSON into Product objects.
 */
public class ResponseParser {

    /** The products of a "products" array, or null when the answer has none. */
    public static List<Product> parseProducts(JSONObject response) {
        // A null response and a missing or non-array "products" key both give null, so callers can
        // tell "no list" apart from an empty list.
        JSONArray array = response == null ? null : response.optJSONArray("products");
        if (array == null) {
            return null;
        }
        List<Product> products = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            // Entries that are not JSON objects are skipped, so the result can be shorter than the
            // array.
            if (item != null) {
                products.add(parseProduct(item));
            }
        }
        return products;
    }

    /** The widgets ({"title", "products"}) of a "widgets" array, or null when the answer has none. */
    public static ArrayList<Product.Widget> parseWidgets(JSONObject response) {
        JSONArray array = response == null ? null : response.optJSONArray("widgets");
        if (array == null) {
            return null;
        }
        ArrayList<Product.Widget> widgets = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Product.Widget widget = new Product.Widget();
            widget.title = item.optString("title");
            // Passing the widget object itself makes parseProducts read the widget's nested
            // "products" key. Without that key, the widget keeps the products value it was created
            // with.
            List<Product> products = parseProducts(item);
            if (products != null) {
                widget.products = products;
            }
            widgets.add(widget);
        }
        return widgets;
    }

    /** One product; the result's customAttributes is never null. */
    public static Product parseProduct(JSONObject json) {
        Product product = new Product();
        product.productID = json.optString("id");
        product.name = json.optString("title");
        product.optionString = json.optString("variant_id");
        product.optionTitle = json.optString("option_title");
        product.setImageUrl(json.optString("image"));
        product.productType = json.optString("product_type");
        product.vendor = json.optString("vendor");
        product.tags = json.optString("tags");
        // A missing price gives 0. The same value seeds both the selling price and the original
        // selling price.
        float price = (float) json.optDouble("price", 0);
        product.sellingPrice = price;
        product.originalSellingPrice = price;
        // With no compare_at_price, the retail price equals the selling price. For example, price
        // 12.5 alone gives retail 12.5.
        product.retailPrice = (float) json.optDouble("compare_at_price", price);
        // A missing quantity counts as one unit, not zero.
        product.quantity = json.optInt("quantity", 1);
        product.availableQuantity = json.optInt("available_quantity", 0);
        // When "in_stock" is absent, availability follows the stock count. For example,
        // available_quantity 3 gives true, and a missing count (0) gives false.
        product.isStockAvailable = json.optBoolean("in_stock", product.availableQuantity > 0);
        product.weight = (float) json.optDouble("weight", 0);
        // optInteger keeps an absent rule as null rather than 0. validateMinMaxify then skips the
        // rule.
        product.min_inventory_quantity = optInteger(json, "min_inventory_quantity");
        product.max_inventory_quantity = optInteger(json, "max_inventory_quantity");
        product.multiple = optInteger(json, "multiple");
        // A Boolean that stays null when the key is absent. validateMinMaxify combines quantities
        // only when it is TRUE.
        product.combine = json.has("combine") ? json.optBoolean("combine") : null;
        // A fresh empty object, so callers can call optBoolean on customAttributes without a null
        // check.
        product.customAttributes = new JSONObject();
        // The delivery methods the line allows (the zapiet cart's answer)
        product.zapietConditionalShipping = json.optBoolean("shipping_available");
        // optBoolean gives false for a missing key, so a product without these flags has all three
        // set to false.
        product.zapietConditionalDelivery = json.optBoolean("delivery_available");
        product.zapietConditionalPickup = json.optBoolean("pickup_available");

        // A variant without compare_at_price gets its own selling price as retail price, as the
        // product does.
        JSONArray variants = json.optJSONArray("variants");
        // The null check in the loop condition makes a missing "variants" array add no variants.
        for (int i = 0; variants != null && i < variants.length(); i++) {
            JSONObject item = variants.optJSONObject(i);
            if (item == null) {
                continue;
            }
            ProductVariant variant = new ProductVariant();
            variant.variantId = item.optString("id");
            variant.sellingPrice = (float) item.optDouble("price", 0);
            variant.retailPrice = (float) item.optDouble("compare_at_price", variant.sellingPrice);
            product.variants.add(variant);
        }

        JSONArray discounts = json.optJSONArray("discounts");
        for (int i = 0; discounts != null && i < discounts.length(); i++) {
            JSONObject item = discounts.optJSONObject(i);
            if (item == null) {
                continue;
            }
            Discount discount = new Discount();
            // A discount without "quantity" gets 0 and one without "price" gets 0.
            discount.discountQuantity = item.optInt("quantity");
            discount.discountPrice = (float) item.optDouble("price", 0);
            product.discountArrayList.add(discount);
        }
        return product;
    }

    /** The key's number, or null when the object has no such key. */
    private static Integer optInteger(JSONObject json, String key) {
        // A key that is present but not numeric yields 0 from optInt, not null.
        return json.has(key) ? json.optInt(key) : null;
    }
}
