/*
 * Static switches and checkout state that the whole app reads, plus a reset. When the class loads,
 * snapshot records the starting value of every static non-final field, and clearInstance writes
 * those values back through reflection. A new field is covered only if it is declared above
 * DEFAULTS; one declared below it would be recorded before its initializer runs. currentOrder is
 * recorded as null, so a reset empties it.
 */
package app.core.model;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The shop's feature switches and checkout state, set from the app configuration. Every field
 * has a working default until a configuration is loaded; clearInstance restores those defaults.
 */
public class AppConfig {
    // Sign-in
    public static boolean fbLoginEnabled;
    public static boolean googleLoginEnabled;
    public static String google_client_id = "";
    public static boolean guestCheckoutEnabled;
    public static boolean clearCartOnLogoutEnabled;
    public static boolean onboardPageEnabled;
    public static boolean cleverTapEnabled;
    public static boolean developerModeEnabled;

    // Rewards and seasonal looks
    public static boolean rewardifyFlagEnabled;
    public static boolean flitsEnabled;
    public static boolean christmasEnabled;
    public static boolean valentineEnabled;
    public static boolean isPriceTestingEnabled;

    // Cart
    public static boolean crossSellEnabled;
    public static boolean orderNotesEnabled;
    public static boolean showLineItemPriceInCart;
    public static boolean swapClearCartButtonEnabled;
    public static boolean refreshCartEnabled;
    public static boolean zipcodeValidatorEnabled;
    public static boolean isShippingProtectionEnabled;
    public static boolean minMaxifyEnabled;
    public static boolean minMaxifyCombineProductValid;
    public static boolean stackDiscountEnabled;
    public static boolean customProductOptionsEnabled;
    public static List<Product> cartProducts = new ArrayList<>();

    // Delivery
    public static boolean deliverySlotEnabled;
    public static boolean deliveryRegionEnabled;
    public static boolean instorePickupLocalDeliveryEnabled;
    public static boolean zapietDeliveryOptionsEnabled;
    public static boolean customDeliveryEnabled;
    public static boolean privateDeliveryEnabled;

    // Checkout
    public static boolean nativeCheckoutEnabled;
    public static boolean multiVendorCheckoutEnabled;
    public static boolean shopifyMobileSalesChannelEnabled;
    public static boolean krMobileSalesChannelEnabled;
    public static boolean autoApplyCouponEnabled;
    public static JSONObject addonConfigJson = new JSONObject();

    // Prices: the format holds "{{amount}}" where the number goes, e.g. "${{amount}}"
    public static String priceFormat = "${{amount}}";
    public static boolean currencyCommaEnabled;
    public static boolean multiCurrencyEnabled;
    /** Fraction digits of a price; -1 keeps the formatter's own pattern. */
    public static int currencyDecimalPlaces = 2;

    private static Order currentOrder;

    // The value of every field above as first initialised; declared last so it sees them all
    private static final Map<Field, Object> DEFAULTS = snapshot();

    /** The order being checked out; an empty one is created on first use. */
    public static Order getCurrentOrder() {
        // Created lazily, so after clearInstance or setCurrentOrder(null) the next call returns a
        // new empty order.
        if (currentOrder == null) {
            currentOrder = new Order();
        }
        return currentOrder;
    }

    public static void setCurrentOrder(Order order) {
        currentOrder = order;
    }

    /** The text before the amount (the whole format when it has no "{{amount}}"). */
    public static String getPriceFormat() {
        // Example: "${{amount}} USD" gives "$" here and " USD" from getRightPriceFormat.
        int at = priceFormat.indexOf("{{amount}}");
        return at < 0 ? priceFormat : priceFormat.substring(0, at);
    }

    /** The text after the amount ("" when the format has no "{{amount}}"). */
    public static String getRightPriceFormat() {
        int at = priceFormat.indexOf("{{amount}}");
        // Adding the marker's length skips the ten characters of "{{amount}}".
        return at < 0 ? "" : priceFormat.substring(at + "{{amount}}".length());
    }

    public static void setPriceFormat(String format) {
        // null becomes "", so the two getters never see a null format.
        priceFormat = format == null ? "" : format;
    }

    public static boolean isCurrencyCommaEnabled() {
        return currencyCommaEnabled;
    }

    /**
     * Puts every switch back to its default and drops the current order. The Google client id
     * comes from the app's settings, not from a shop, so it is kept.
     */
    public static void clearInstance() {
        // Saved before the loop, which resets it along with the rest, and written back afterwards.
        String clientId = google_client_id;
        for (Map.Entry<Field, Object> entry : DEFAULTS.entrySet()) {
            Object value = entry.getValue();
            // The recorded JSON and list values are the objects the fields held at load and may
            // have been filled since, so fresh empty ones are used instead.
            if (value instanceof JSONObject) {
                value = new JSONObject();
            } else if (value instanceof List) {
                value = new ArrayList<>();
            }
            try {
                entry.getKey().set(null, value);
            } catch (IllegalAccessException e) {
                // An access failure stops the reset with an unchecked exception, and fields
                // handled before it stay reset.
                throw new IllegalStateException(e);
            }
        }
        google_client_id = clientId;
    }

    private static Map<Field, Object> snapshot() {
        Map<Field, Object> values = new LinkedHashMap<>();
        // The LinkedHashMap keeps the order in which getDeclaredFields returned the fields, and
        // that is the order the reset follows.
        for (Field field : AppConfig.class.getDeclaredFields()) {
            int modifiers = field.getModifiers();
            // Final fields such as DEFAULTS cannot be set and are skipped; synthetic fields are
            // left out as well.
            if (Modifier.isStatic(modifiers) && !Modifier.isFinal(modifiers) && !field.isSynthetic()) {
                try {
                    // get(null) reads the value because these fields are static.
                    values.put(field, field.get(null));
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
        return values;
    }
}
