/*
 * Two public fields with getters; the quantity starts at 0 and the price at 0.0.
 */
package app.core.model;

/**
 * A quantity tier of a product: from discountQuantity items on, each costs discountPrice.
 */
public class Discount {
    public Integer discountQuantity = 0;
    public float discountPrice;

    public Integer getDiscountQuantity() { return discountQuantity; }
    public float getDiscountPrice() { return discountPrice; }
}
