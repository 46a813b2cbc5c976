/*
 * Finds cart lines that cannot be ordered as they stand, and reports them either as a yes/no
 * answer or as a dialog that lists their names. Both public methods run the same private scan,
 * invalidItems, so the rules for a bad line live in one place.
 */
package app.core.logic;

import android.app.Activity;
import android.content.Context;

import androidx.appcompat.app.AlertDialog;

import com.qualaro.utils.TranslationUtils;

import java.util.ArrayList;
import java.util.List;

import app.core.model.Product;

/**
 * Checks the cart lines before checkout: every line must be in stock and ask for a quantity the
 * store has.
 */
public class CartValidator {

    /**
     * True when the scan finds at least one bad line; a null list gives false.
     */
    public static boolean hasInvalidItems(List<Product> items) {
        return !invalidItems(items).isEmpty();
    }

    /** A dialog naming the lines that cannot be ordered as they are. */
    public static void showInvalidItems(Context context, Activity activity, List<Product> items) {
        List<Product> invalid = invalidItems(items);
        // Nothing is shown when every line is fine, and no dialog is built unless there is a live
        // activity that is not finishing.
        if (invalid.isEmpty() || activity == null || activity.isFinishing()) {
            return;
        }
        StringBuilder message = new StringBuilder(TranslationUtils.getText("cart_invalid_items_message",
                "These items are not available in the quantity in your cart:"));
        // Each bad line adds a bulleted row with its product name, so two bad lines give the
        // heading plus two "• name" rows.
        for (Product item : invalid) {
            message.append("\n• ").append(item.getName());
        }
        new AlertDialog.Builder(activity)
                .setMessage(message.toString())
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /**
     * Lines out of stock, with a quantity below 1, or with more than the known available
     * quantity (an available quantity of 0 or less means the stock was not reported).
     */
    private static List<Product> invalidItems(List<Product> items) {
        List<Product> invalid = new ArrayList<>();
        if (items == null) {
            return invalid;
        }
        for (Product item : items) {
            // A null quantity counts as 0, so such a line is always caught by the quantity < 1
            // test.
            int quantity = item.getQuantity() == null ? 0 : item.getQuantity();
            Integer available = item.getAvailableQuantity();
            // Example: quantity 5 with 3 available is flagged; quantity 5 with 0 or null available
            // passes, because stock that was not reported is not compared.
            if (!item.isStockAvailable || quantity < 1
                    || (available != null && available > 0 && quantity > available)) {
                invalid.add(item);
            }
        }
        return invalid;
    }
}
