/*
 * Builds a radio group of three delivery options just above the cart's delivery-slots view, and
 * keeps customAttributes in step with the chosen option and pickup store. The constructor computes
 * the attributes first and adds the group only when the feature switch is on and the slots view
 * has a ViewGroup parent. Choosing an option updates deliveryOption and the attributes, opens
 * StoreListActivity when pickup has no store, then tells the listener. The chosen store arrives
 * through updateSelectedStore, and validate or isCheckoutBlocked gates checkout.
 */
package app.core.logic.zapiet;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.hurgiofficial.R;
import com.qualaro.robin.activity.StoreListActivity;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.utils.SessionUtils;
import com.qualaro.utils.TranslationUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.core.model.Address;
import app.core.model.AppConfig;

/**
 * The cart's choice between shipping, local delivery and store pickup: three radio buttons next
 * to the cart's delivery options block, the chosen store for pickup, and the checkout attributes
 * that describe the choice.
 */
public class ZapietHelper {
    /**
     * These values double as the child indexes of the radio buttons and as indexes into METHODS,
     * so their order must match the label order in addOptions.
     */
    public static final int SHIPPING = 0;
    public static final int DELIVERY = 1;
    public static final int PICKUP = 2;
    private static final String[] METHODS = {"shipping", "delivery", "pickup"};
    /**
     * Lets addOptions find and remove a group added earlier to the same parent, so a second helper
     * on the same view does not show two groups.
     */
    private static final String GROUP_TAG = "delivery_option_group";

    /** Told the option (0 shipping, 1 delivery, 2 pickup) each time the customer changes it. */
    public interface DeliveryOptionListener {
        void onDeliveryOptionChanged(int currentDeliveryOption);
    }

    /** 0 shipping, 1 delivery, 2 pickup. */
    public int deliveryOption = SHIPPING;
    /** "Checkout-Method", and for pickup the store and the pickup date. */
    public JSONObject customAttributes;

    private final Activity activity;
    private final Context context;
    private DeliveryOptionListener listener;
    private RadioButton pickupButton;
    private String storeId = "";
    private String storeName = "";
    private Address storeAddress;

    public ZapietHelper(Activity activity, Context context, View rootView) {
        this.activity = activity;
        this.context = context != null ? context : activity;
        // Runs before any view exists, so customAttributes is set even when the options are never
        // shown.
        updateAttributes();
        if (rootView != null && this.context != null && AppConfig.zapietDeliveryOptionsEnabled) {
            View slots = rootView.findViewById(R.id.deliveryslots_layout);
            // The group goes into the slots view's parent; without a ViewGroup parent no options
            // appear and deliveryOption stays SHIPPING.
            if (slots != null && slots.getParent() instanceof ViewGroup) {
                addOptions((ViewGroup) slots.getParent(), slots);
            }
        }
    }

    public void setDeliveryOptionListener(DeliveryOptionListener listener) {
        this.listener = listener;
    }

    /** The pickup store; an empty id means none is chosen. */
    public void updateSelectedStore(String id, String name) {
        storeId = id == null ? "" : id;
        storeName = name == null ? "" : name;
        // The address is read from StoreListActivity's static field at this moment, so that field
        // must already hold the chosen store.
        storeAddress = storeId.isEmpty() ? null : StoreListActivity.selectedStoreAddress;
        if (pickupButton != null) {
            String label = pickupLabel();
            // Example: store name "Main St" gives "Store pickup (Main St)"; an empty name gives
            // the bare label.
            pickupButton.setText(storeName.isEmpty() ? label : label + " (" + storeName + ")");
        }
        updateAttributes();
    }

    /** The chosen store's address (picked in StoreListActivity), or null when no store is chosen. */
    public Address getStoreAddress() {
        return storeAddress;
    }

    /** Whether checkout may go ahead; pickup without a store says so in a toast. */
    public boolean validate() {
        if (isCheckoutBlocked()) {
            SessionUtils.showErrorToast(context, TranslationUtils.getText("zapiet_choose_store_message",
                    "Please choose a store for pickup"));
            return false;
        }
        return true;
    }

    /** Pickup is chosen but no store is. */
    public boolean isCheckoutBlocked() {
        return deliveryOption == PICKUP && storeId.isEmpty();
    }

    /**
     * Puts the options right above the delivery slots block: the cart shows and hides that block
     * for its delivery slots, while these options stay visible.
     */
    private void addOptions(ViewGroup parent, View slots) {
        View old = parent.findViewWithTag(GROUP_TAG);
        if (old != null) {
            parent.removeView(old);
        }
        RadioGroup group = new RadioGroup(context);
        group.setTag(GROUP_TAG);
        group.setOrientation(RadioGroup.VERTICAL);
        String[] labels = {
                TranslationUtils.getText("zapiet_shipping_label", "Shipping"),
                TranslationUtils.getText("zapiet_delivery_label", "Local delivery"),
                pickupLabel()};
        for (int i = 0; i < labels.length; i++) {
            RadioButton button = new RadioButton(context);
            // Every button needs its own id, because the checked-change listener reports only the
            // id.
            button.setId(View.generateViewId());
            button.setText(labels[i]);
            group.addView(button);
        }
        pickupButton = (RadioButton) group.getChildAt(PICKUP);
        ((RadioButton) group.getChildAt(deliveryOption)).setChecked(true);
        group.setOnCheckedChangeListener((radioGroup, checkedId) ->
                onOptionChosen(radioGroup.indexOfChild(radioGroup.findViewById(checkedId))));
        parent.addView(group, parent.indexOfChild(slots));
    }

    private void onOptionChosen(int option) {
        // When checkedId matches no child, for example -1 after clearCheck, the index is -1 and
        // nothing changes.
        if (option < 0) {
            return;
        }
        deliveryOption = option;
        updateAttributes();
        // Choosing pickup without a store opens the store list at once; until a store is set,
        // isCheckoutBlocked stays true.
        if (option == PICKUP && storeId.isEmpty() && activity != null) {
            activity.startActivity(new Intent(activity, StoreListActivity.class));
        }
        if (listener != null) {
            listener.onDeliveryOptionChanged(option);
        }
    }

    private void updateAttributes() {
        try {
            // A new object is built and assigned only at the end, so a failed put leaves the
            // previous attributes in place.
            JSONObject attributes = new JSONObject().put("Checkout-Method", METHODS[deliveryOption]);
            if (deliveryOption == PICKUP && !storeId.isEmpty()) {
                attributes.put("Pickup-Location-Id", storeId);
                attributes.put("Pickup-Location-Company", storeName);
                // The pickup date is the day the attributes were last rebuilt, not a date the
                // customer picks.
                attributes.put("Pickup-Date", new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(new Date()));
            }
            customAttributes = attributes;
        } catch (JSONException e) {
            MyApplicationKt.logException(e, true);
        }
    }

    private String pickupLabel() {
        return TranslationUtils.getText("zapiet_pickup_label", "Store pickup");
    }
}
