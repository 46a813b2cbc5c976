/*
 * Plain holder for one product variant's id and its two prices.
 */
package app.core.model;

/**
 * One variant of a product with its own prices.
 */
public class ProductVariant {
    public String variantId = "";
    public float sellingPrice;
    public float retailPrice;
}
