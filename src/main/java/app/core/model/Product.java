/*
 * A product or cart line: many public fields with plain accessors, plus two pieces of logic.
 * toLineJson builds the line that ZapietOrder posts. updateHiddenProductInDB removes the hidden
 * companion lines tied to this product from both the cart database and the caller's list. Hidden
 * lines are linked by two custom attributes, one marking the line hidden and one holding its
 * parent's productID.
 */
package app.core.model;

import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.utils.SessionUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * A product of the store, or one line of the cart (a product with one chosen option, a quantity
 * and custom attributes).
 */
public class Product {

    /** A titled block of products shown together, e.g. a cross-sell row. */
    public static class Widget {
        public String title = "";
        public List<Product> products = new ArrayList<>();
    }

    /** What updateHiddenProductInDB does with the hidden lines that belong to this line. */
    public enum DbAction { DELETE }

    /** Attribute that marks a line the cart does not show as an item of its own. */
    public static final String HIDDEN_ATTRIBUTE = "vjr_hidden_product";
    /** Attribute of a hidden line naming the product it belongs to. */
    public static final String PARENT_ATTRIBUTE = "_parent_product_id";

    public String productID = "";
    public String name = "";
    /** Variant id of the chosen option. */
    public String optionString = "";
    public String optionTitle = "";
    public String imageUrl = "";
    public String campaignId = "";
    public String productType = "";
    public String vendor = "";
    public String tags = "";
    public String shippingTime = "";
    /**
     * Starts at 1, but the setter takes null as given, and CartValidator counts a null quantity as
     * 0.
     */
    public Integer quantity = 1;
    /**
     * To CartValidator, 0 or null means stock was not reported, and the quantity check is skipped.
     */
    public Integer availableQuantity = 0;
    /**
     * Read directly by CartValidator; false makes the line invalid whatever its quantity.
     */
    public boolean isStockAvailable = true;
    public Float weight = 0f;
    public float sellingPrice;
    public float originalSellingPrice;
    public float retailPrice;
    /**
     * Starts as an empty object; updateHiddenProductInDB reads the hidden and parent marks from
     * here.
     */
    public JSONObject customAttributes = new JSONObject();
    public ArrayList<Discount> discountArrayList = new ArrayList<>();
    public List<ProductVariant> variants = new ArrayList<>();
    public int currentDeliveryOption;
    public boolean zapietConditionalShipping;
    public boolean zapietConditionalPickup;
    public boolean zapietConditionalDelivery;
    /**
     * These four stay null until set, and their getters return null as is.
     */
    public Integer min_inventory_quantity;
    public Integer max_inventory_quantity;
    public Integer multiple;
    public Boolean combine;

    public String getProductID() { return productID; }

    /** The cart line as the backend reads it: product, variant and quantity. */
    public JSONObject toLineJson() throws JSONException {
        return new JSONObject()
                .put("productId", productID)
                .put("variantId", SessionUtils.normalizeVariantId(optionString))
                .put("quantity", quantity);
    }
    public String getName() { return name; }
    public String getOptionString() { return optionString; }
    public String getOptionTitle() { return optionTitle; }
    public String getCampaignId() { return campaignId; }
    public String getImageUrl() { return imageUrl; }
    public void setImageUrl(String imageUrl) { this.imageUrl = imageUrl == null ? "" : imageUrl; }
    public String getProductType() { return productType; }
    public void setProductType(String productType) { this.productType = productType; }
    public String getShippingTime() { return shippingTime; }
    public void setShippingTime(String shippingTime) { this.shippingTime = shippingTime; }
    public Integer getQuantity() { return quantity; }
    public void setQuantity(Integer quantity) { this.quantity = quantity; }
    public Integer getAvailableQuantity() { return availableQuantity; }
    public void setAvailableQuantity(Integer availableQuantity) { this.availableQuantity = availableQuantity; }
    public void setWeight(Float weight) { this.weight = weight; }
    public float getSellingPrice() { return sellingPrice; }
    public void setSellingPrice(float sellingPrice) { this.sellingPrice = sellingPrice; }
    public float getOriginalSellingPrice() { return originalSellingPrice; }
    public void setOriginalSellingPrice(float originalSellingPrice) { this.originalSellingPrice = originalSellingPrice; }
    public float getRetailPrice() { return retailPrice; }
    public void setRetailPrice(float retailPrice) { this.retailPrice = retailPrice; }
    public ArrayList<Discount> getDiscountArrayList() { return discountArrayList; }
    /**
     * Takes null as given, unlike the empty list the field starts with.
     */
    public void setDiscountArrayList(ArrayList<Discount> discounts) { this.discountArrayList = discounts; }
    public List<ProductVariant> getVariants() { return variants; }
    public int getCurrentDeliveryOption() { return currentDeliveryOption; }
    public void setCurrentDeliveryOption(int option) { this.currentDeliveryOption = option; }
    public boolean isZapietConditionalShipping() { return zapietConditionalShipping; }
    public void setZapietConditionalShipping(boolean value) { this.zapietConditionalShipping = value; }
    public boolean isZapietConditionalPickup() { return zapietConditionalPickup; }
    public void setZapietConditionalPickup(boolean value) { this.zapietConditionalPickup = value; }
    public boolean isZapietConditionalDelivery() { return zapietConditionalDelivery; }
    public void setZapietConditionalDelivery(boolean value) { this.zapietConditionalDelivery = value; }
    public Integer getMin_inventory_quantity() { return min_inventory_quantity; }
    public void setMin_inventory_quantity(Integer value) { this.min_inventory_quantity = value; }
    public Integer getMax_inventory_quantity() { return max_inventory_quantity; }
    public void setMax_inventory_quantity(Integer value) { this.max_inventory_quantity = value; }
    public Integer getMultiple() { return multiple; }
    public void setMultiple(Integer multiple) { this.multiple = multiple; }
    public Boolean getCombine() { return combine; }
    public void setCombine(Boolean combine) { this.combine = combine; }

    /**
     * Applies the action to the hidden lines of the cart that belong to this product (those
     * marked hidden whose parent attribute is this product's id): DELETE removes them from the
     * cart database and from the given list. Returns whether any line was removed.
     */
    public boolean updateHiddenProductInDB(List<Product> cartItems, DbAction action) {
        boolean changed = false;
        // A null list or a null action returns false without touching the database.
        if (cartItems == null || action != DbAction.DELETE) {
            return false;
        }
        // An explicit Iterator lets matched lines be removed during the walk; removing through the
        // list inside a for-each would throw ConcurrentModificationException.
        for (Iterator<Product> it = cartItems.iterator(); it.hasNext(); ) {
            Product line = it.next();
            JSONObject attributes = line.customAttributes;
            // optBoolean gives false for a missing mark, so only lines marked hidden are
            // considered, and their parent id must equal productID exactly.
            if (attributes != null && attributes.optBoolean(HIDDEN_ATTRIBUTE)
                    && productID.equals(attributes.optString(PARENT_ATTRIBUTE))) {
                // The database row is removed first and then the list entry, so the two stay in
                // step for every matched line.
                DatabaseHelper.removeCartItem(line);
                it.remove();
                changed = true;
            }
        }
        return changed;
    }
}
