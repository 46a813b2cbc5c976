/*
 * A single public name field that starts as "".
 */
package app.core.model;

/**
 * An area the store delivers to, chosen in the cart before delivery slots are fetched.
 */
public class DeliveryArea {
    public String name = "";
}
