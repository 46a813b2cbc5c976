/*
 * Drives the cart fragment under Robolectric against the mock backend from BackendTest, and checks
 * how each delivery feature decides whether the checkout button lets the user go on and what it
 * writes into the current order. Each test opens a cart through AppDriver, sometimes after
 * switching app_config flags for the delivery shop first. It then taps views and lets
 * AppDriver.settle finish pending work before reading toasts, dialogs, the next started activity
 * and AppConfig.getCurrentOrder(). The requests helper counts recorded backend requests by path
 * prefix and keeps its position in the taken field, so each call sees only the requests made since
 * the previous call in the same test.
 */
package com.qualaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;

import com.hurgiofficial.R;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.activity.StoreListActivity;
import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.robin.fragment.CartFragmentNew;
import com.qualaro.robin.fragment.MainFragment;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.data.model.request.CustomDeliveryData;
import com.qualaro.robin.kotlin.data.model.request.privatedelivery.PrivateDeliveryRequest;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.core.model.AppConfig;
import app.core.model.Order;
import app.core.model.Product;
import app.core.model.UserManager;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The cart tab's delivery choices: the zip-code validator, delivery areas, dates and slots, zapiet
 * methods and pickup stores, custom and private delivery, stacked discounts.
 */
@RunWith(RobolectricTestRunner.class)
public class CartDeliveryTest extends BackendTest {

    /**
     * Shop whose areas, dates and slots the area tests expect, and the shop openCartWith
     * configures.
     */
    private static final String SHOP = "delivery-shop";
    /**
     * Shared lines whose variant ids 101 and 202 reappear in the expected cart URLs and in the
     * order lines' zapiet ids.
     */
    private static final Product RICE = line("p1", "101", 12.5f, 1), PRAWNS = line("p2", "202", 18f, 1);
    /**
     * Number of recorded requests already consumed by requests(); starts at zero for each test,
     * because JUnit makes a new instance per test.
     */
    private int taken;

    /**
     * Selling and retail price are set equal, so the line carries no discount; optionString holds
     * the variant id that the cart URL writes as "variant:quantity", for example "101:2".
     */
    private static Product line(String productId, String variantId, float price, int quantity) {
        Product product = new Product();
        product.productID = productId;
        product.optionString = variantId;
        product.sellingPrice = price;
        product.retailPrice = price;
        product.quantity = quantity;
        return product;
    }

    /** Taps the checkout button, which must be enabled. */
    private static void checkout(View root) {
        Button button = root.findViewById(R.id.checkout_button);
        // Asserting first makes a checkout attempt on a disabled button fail the test at this
        // step.
        assertTrue(button.isEnabled());
        button.performClick();
        // Settling lets posted UI work and backend callbacks finish, so the caller's toast, dialog
        // and order checks see the outcome of the tap.
        AppDriver.settle();
    }

    private static String started(CartFragmentNew cart) {
        // getNextStartedActivity removes the intent from the shadow's queue, so each started
        // activity is reported once and null means the checkout went nowhere.
        Intent next = shadowOf(cart.requireActivity()).getNextStartedActivity();
        return next == null ? null : next.getComponent().getClassName();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
        AppDriver.settle();
    }

    /** How many of the requests since the last call went to the path. */
    private int requests(String path) throws InterruptedException {
        int count = 0;
        // Takes every request between taken and the server's current count exactly once; with
        // taken at 1 and 3 requests recorded, it takes two and leaves taken at 3. The count
        // guarantees that takeRequest has a request waiting.
        for (; taken < backend.getRequestCount(); taken++) {
            // A prefix match still counts paths that carry a query string after them.
            if (backend.takeRequest().getPath().startsWith(path)) count++;
        }
        return count;
    }

    @Test
    public void servedZipcodeIsSavedAndLockedAndLetsCheckoutOnUntilRemoved() {
        CartFragmentNew cart = AppDriver.openCart("demo-shop", line("p1", "101", 12.5f, 2));
        View root = cart.getView();
        EditText zipcode = root.findViewById(R.id.zipcode_validator_edittext);
        Button button = root.findViewById(R.id.zipcode_validate_button);
        // The surrounding spaces check that the saved and announced zipcode is trimmed to "62701".
        zipcode.setText(" 62701 ");
        click(root, R.id.zipcode_validate_button);
        assertEquals("We deliver to 62701", AppDriver.toast());
        assertEquals("62701", PreferenceStore.INSTANCE.get("ZIPCODE", ""));
        assertFalse(zipcode.isEnabled());
        assertEquals(cart.getString(R.string.remove_button_title), button.getText().toString());
        // With a served zipcode the checkout goes through and the single cart line lands in the
        // current order.
        checkout(root);
        assertEquals(1, AppConfig.getCurrentOrder().orderedItems.size());

        // Clearing the order makes the effect of the next checkout visible on its own.
        AppConfig.setCurrentOrder(null);
        // The same button now reads Remove, so this tap drops the zipcode, unlocks the field and
        // empties it.
        click(root, R.id.zipcode_validate_button);
        assertTrue(zipcode.isEnabled());
        assertEquals("", zipcode.getText().toString());
        assertEquals(cart.getString(R.string.cart_button_validate), button.getText().toString());
        // Without a zipcode the checkout is refused and the new current order has no lines.
        checkout(root);
        assertEquals(cart.getString(R.string.cart_page_alert_validate_zipcode), AppDriver.toast());
        assertTrue(AppConfig.getCurrentOrder().orderedItems.isEmpty());
    }

    @Test
    public void emptyAndUnservedZipcodesAreRefusedAndOfflineRetryChecksAgain() throws Exception {
        // A saved zipcode exists beforehand, so the failed validation below must overwrite it with
        // an empty value.
        PreferenceStore.INSTANCE.put("ZIPCODE", "60601");
        CartFragmentNew cart = AppDriver.openCart("demo-shop", line("p1", "101", 12.5f, 1));
        View root = cart.getView();
        EditText zipcode = root.findViewById(R.id.zipcode_validator_edittext);
        zipcode.setText("   ");
        click(root, R.id.zipcode_validate_button);
        assertEquals(cart.getString(R.string.cart_page_toast_enter_zipcode), AppDriver.toast());
        // A blank entry is refused locally, before any validation request is sent.
        assertEquals(0, requests("/v1/zipcode/validate"));

        zipcode.setText("99999");
        click(root, R.id.zipcode_validate_button);
        assertEquals("Sorry, we do not deliver to 99999", AppDriver.toast());
        assertEquals(1, requests("/v1/zipcode/validate"));
        // The default "x" tells an empty saved value apart from a missing key.
        assertEquals("", PreferenceStore.INSTANCE.get("ZIPCODE", "x"));
        assertTrue(zipcode.isEnabled());
        checkout(root);
        assertEquals(cart.getString(R.string.cart_page_alert_invalid_zipcode), AppDriver.toast());

        // Offline, no request is sent and the retry dialog appears; once back online, its positive
        // button runs the same validation again.
        AppDriver.setOnline(false);
        zipcode.setText("60602");
        click(root, R.id.zipcode_validate_button);
        assertEquals(0, requests("/v1/zipcode/validate"));
        AppDriver.setOnline(true);
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("We deliver to 60602", AppDriver.toast());
        assertFalse(zipcode.isEnabled());
    }

    /** The next day from tomorrow on that falls on the weekday. */
    private static Calendar next(int weekday) {
        // Counting starts at tomorrow, so the result lies one to seven days ahead and is never
        // today, even when today has the wanted weekday.
        Calendar day = Calendar.getInstance();
        do {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) != weekday);
        return day;
    }

    /** Opens the cart's date picker and picks the day in it. */
    private static DatePickerDialog pickDate(CartFragmentNew cart, Calendar day) {
        // Tapping the date field shows the material date picker fragment, which is then found by
        // its tag.
        click(cart.getView(), R.id.date_text);
        DatePickerDialog picker = (DatePickerDialog) cart.requireActivity().getSupportFragmentManager()
                .findFragmentByTag("Datepickerdialog");
        // Selecting the day and then pressing OK goes through the same path as a user's choice, so
        // the cart receives the date.
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        AppDriver.settle();
        return picker;
    }

    private static CartFragmentNew openCart(String networkCountry) {
        Context app = RuntimeEnvironment.getApplication();
        // The network country is set before the cart opens; the area request sends it as its
        // country parameter.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(networkCountry);
        return AppDriver.openCart(SHOP, line("p1", "101", 12.5f, 2));
    }

    private static boolean closed(DatePickerDialog picker, Calendar day) {
        // isOutOfRange is true for days the picker does not allow.
        return picker.isOutOfRange(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    private static String format(String pattern, Calendar day) {
        // English day and month names match the text the app writes into the delivery attribute.
        return new SimpleDateFormat(pattern, Locale.ENGLISH).format(day.getTime());
    }

    @Test
    public void chosenAreaDateAndSlotGoIntoTheOrderAndTheCartUrl() throws Exception {
        CartFragmentNew cart = openCart("ph");
        View root = cart.getView();
        Spinner areas = root.findViewById(R.id.area_spinner);
        // A placeholder entry followed by the two areas served in the "ph" country.
        assertEquals(3, areas.getCount());
        assertEquals(cart.getString(R.string.choose_area_text), areas.getItemAtPosition(0));
        assertEquals("North Side", areas.getItemAtPosition(1));
        assertEquals("Harbour", areas.getItemAtPosition(2));
        // Date and slot controls stay hidden until an area is chosen.
        assertEquals(View.GONE, root.findViewById(R.id.delivery_options_layout).getVisibility());

        areas.setSelection(1);
        AppDriver.settle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.delivery_options_layout).getVisibility());
        Calendar monday = next(Calendar.MONDAY);
        DatePickerDialog picker = pickDate(cart, monday);
        // North Side: from today (the opening date is past) for 30 days, closed on Sundays (the shop) and Saturdays
        Calendar day = Calendar.getInstance();
        // Only the formatted day is compared, so the picker's time of day does not matter.
        assertEquals(format("yyyy/MM/dd", day), format("yyyy/MM/dd", picker.getMinDate()));
        day.add(Calendar.DAY_OF_MONTH, 30);
        assertEquals(format("yyyy/MM/dd", day), format("yyyy/MM/dd", picker.getMaxDate()));
        assertTrue(closed(picker, next(Calendar.SUNDAY)));
        assertTrue(closed(picker, next(Calendar.SATURDAY)));
        assertFalse(closed(picker, next(Calendar.FRIDAY)));

        Spinner slots = root.findViewById(R.id.time_slot_spinner);
        assertEquals(View.VISIBLE, root.findViewById(R.id.time_slot_layout).getVisibility());
        // The chosen Monday offers two slots and the first one is preselected.
        assertEquals(2, slots.getCount());
        assertEquals("2pm - 4pm", slots.getSelectedItem());
        checkout(root);
        assertEquals(LoginActivityKt.class.getName(), started(cart));
        Order order = AppConfig.getCurrentOrder();
        // The expected attribute is the picked day as weekday, month, day and year, followed by
        // the slot's start and end.
        String window = format("EEE MMM dd yyyy", monday) + " between 2pm and 4pm";
        assertEquals(window, order.customAttributes.getString("local_delivery_request"));
        // Spaces in the delivery window are written as '+', while the region value uses %20.
        assertTrue(order.shopifyWebCheckoutURL, order.shopifyWebCheckoutURL.startsWith(
                "https://fresh-market.example/cart/101:2,?&attributes[local_delivery_request]="
                        + window.replace(' ', '+') + "&attributes[language]=en&attributes[Delivery-Region]=North%20Side&"));
    }

    @Test
    public void checkoutNeedsAreaDateAndSlotAndAnUnknownCountryListsEveryArea() throws Exception {
        CartFragmentNew cart = openCart("fr");
        View root = cart.getView();
        Spinner areas = root.findViewById(R.id.area_spinner);
        // A placeholder plus three areas, one more than the "ph" list.
        assertEquals(4, areas.getCount());
        assertEquals("Orchard", areas.getItemAtPosition(3));
        String countries = "";
        // Drains every recorded request, so the order of the area requests can be read off.
        for (int i = backend.getRequestCount(); i > 0; i--) {
            RecordedRequest request = backend.takeRequest();
            if (request.getPath().startsWith("/v1/delivery/areas")) {
                countries += "[" + request.getRequestUrl().queryParameter("country") + "]";
            }
        }
        // The areas were requested twice, first with the network country and then with an empty
        // country.
        assertEquals("[fr][]", countries);

        checkout(root);
        assertEquals(cart.getString(R.string.invalid_delivery_area_message), AppDriver.dialogMessage());
        AppConfig.minMaxifyEnabled = true;   // the area's calendar load still closes its loading popup
        areas.setSelection(2);
        AppDriver.settle();
        // The latest dialog is the loading popup; it must be closed once the area's calendar has
        // loaded.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // Switched off again so the remaining checkouts are not affected by it.
        AppConfig.minMaxifyEnabled = false;
        checkout(root);
        assertEquals(cart.getString(R.string.invalid_delivery_date_message), AppDriver.dialogMessage());
        // Harbour has no slots on Tuesdays
        pickDate(cart, next(Calendar.TUESDAY));
        // The empty day is reported and the slot section is hidden, which leaves no slot to check
        // out with.
        assertEquals("Nothing left on that day, please pick another", AppDriver.dialogMessage());
        assertEquals(View.GONE, root.findViewById(R.id.time_slot_layout).getVisibility());
        checkout(root);
        assertEquals(cart.getString(R.string.invalid_delivery_slot_message), AppDriver.dialogMessage());
        // None of the refused checkouts started an activity.
        assertNull(started(cart));
    }

    /** The delivery shop's cart with its areas and slots off and the flag on. */
    private CartFragmentNew openCartWith(String flag, Product... lines) throws Exception {
        // Area and slot features are switched off in the backend config before the cart opens, so
        // only the named flag shapes the cart.
        for (String off : new String[]{"deliveryRegionEnabled", "deliverySlotEnabled"}) {
            AppDriver.configure(backend, SHOP, "app_config", off, false);
        }
        AppDriver.configure(backend, SHOP, "app_config", flag, true);
        return AppDriver.openCart(SHOP, lines);
    }

    private static void click(View view) {
        view.performClick();
        AppDriver.settle();
    }

    @Test
    public void zapietMethodDecidesWhetherCheckoutGoesOnAndTagsTheOrder() throws Exception {
        CartFragmentNew cart = openCartWith("zapietDeliveryOptionsEnabled", RICE, PRAWNS);
        View root = cart.getView();
        // The method choices are found by tag; their texts show the order shipping, local
        // delivery, store pickup.
        RadioGroup methods = root.findViewWithTag("delivery_option_group");
        assertTrue(methods.isShown());
        assertEquals("Shipping\nLocal delivery\nStore pickup\n", AppDriver.texts(methods));

        // The prawns are not shipped
        checkout(root);
        assertEquals(cart.getString(R.string.cart_page_zapiet_alert_msg_shipping_unavailable), AppDriver.dialogMessage());
        assertNull(started(cart));

        // Child 1 is local delivery.
        click(methods.getChildAt(1));
        checkout(root);
        assertEquals(LoginActivityKt.class.getName(), started(cart));
        Order order = AppConfig.getCurrentOrder();
        assertEquals("delivery", order.customAttributes.getString("Checkout-Method"));
        // Only the prawns line, at index 1, gets the zapiet delivery id; the rice line gets none.
        assertEquals("ZAP-DELIVERY-1", order.orderedItems.get(1).customAttributes.getString("_ZapietId"));
        assertFalse(order.orderedItems.get(0).customAttributes.has("_ZapietId"));
        // Local delivery sets no shipping address on the order.
        assertNull(order.getShippingAddress());
    }

    @Test
    public void pickupNeedsAStoreWhoseAddressShipsTheOrderWithoutAddressEntry() throws Exception {
        // A user is signed in before the cart opens; this checkout ends at the order summary
        // rather than at the login screen the guest tests reach.
        UserManager.initCurrentUserForLogin(new JSONObject().put("id", "1002").put("email", "bob@example.com"));
        CartFragmentNew cart = openCartWith("zapietDeliveryOptionsEnabled", RICE, PRAWNS);
        Activity home = cart.requireActivity();
        View root = cart.getView();
        RadioGroup methods = root.findViewWithTag("delivery_option_group");
        click(methods.getChildAt(2));
        // Choosing pickup starts the store list; reading the intent here consumes it, so the list
        // never opens and no store is chosen.
        assertEquals(StoreListActivity.class.getName(), started(cart));
        // Back from the list without a store
        checkout(root);
        assertEquals("Please choose a store for pickup", AppDriver.toast());
        assertNull(started(cart));

        // Switching to shipping and back to pickup starts the list again, and follow launches it
        // this time.
        click(methods.getChildAt(0));
        click(methods.getChildAt(2));
        Activity stores = AppDriver.follow(home);
        // The store list is the first child of the activity's content view.
        ListView list = (ListView) ((ViewGroup) stores.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(2, list.getCount());
        assertEquals("Market Hall", list.getItemAtPosition(0));
        // Picking the second store closes the list and puts the store's name into the pickup
        // label.
        shadowOf(list).performItemClick(1);
        assertTrue(stores.isFinishing());
        AppDriver.backTo(home);
        assertEquals("Store pickup (Harbour Shop)", ((RadioButton) methods.getChildAt(2)).getText().toString());

        checkout(root);
        assertEquals(OrderSummaryActivity.class.getName(), started(cart));
        Order order = AppConfig.getCurrentOrder();
        // The chosen store's address becomes the shipping address, so the order skips address
        // entry and goes to the summary.
        assertEquals("8 Pier Road", order.getShippingAddress().getAddress1());
        assertEquals("Manila", order.getShippingAddress().getCity());
        assertTrue(order.skipShippingAddress);
        assertTrue(order.storePickup);
        assertEquals("st-2", order.customAttributes.getString("Pickup-Location-Id"));
        assertEquals("ZAP-PICKUP-1", order.orderedItems.get(1).customAttributes.getString("_ZapietId"));
    }

    /** The delivery form's fields: 0 service, 1 barangay, 2 date, 3 time, 4 out-of-stock note, 5 instruction. */
    private static View field(View root, int index) {
        // Indexes are positions inside customDeliveryUI, as listed in the comment above.
        return ((ViewGroup) root.findViewById(R.id.customDeliveryUI)).getChildAt(index);
    }

    private static void chooseService(View root, String tag) {
        // Service options are found by tag inside field 0, for example "delivery" or "pickup".
        click(field(root, 0).findViewWithTag(tag));
    }

    /** Picks tomorrow in the form's date dialog; returns it as the form writes it. */
    private static String pickTomorrow(View root) {
        // Tapping the date field shows the platform date dialog, which is then the latest dialog.
        click(field(root, 2));
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, 1);
        android.app.DatePickerDialog dialog = (android.app.DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The returned day uses the form's yyyy/MM/dd pattern, so tests can compare it with the
        // stored date.
        return new SimpleDateFormat("yyyy/MM/dd", Locale.US).format(day.getTime());
    }

    private static void pickTime(View root, int hour, int minute) {
        click(field(root, 3));
        TimePickerDialog dialog = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // The hour is on a 24-hour clock.
        dialog.updateTime(hour, minute);
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    @Test
    public void customDeliveryNeedsEachFieldThenTheBackendsYesAndGoesWithAGuestsCheckout() throws Exception {
        CartFragmentNew cart = openCartWith("customDeliveryEnabled", RICE, PRAWNS);
        View root = cart.getView();
        assertEquals(View.VISIBLE, root.findViewById(R.id.customDeliveryUI).getVisibility());
        checkout(root);
        // The toasts in this test show the order of the checks: service, then barangay, then date,
        // then the backend's answer.
        assertEquals(cart.getString(R.string.cart_page_alert_select_service_option), AppDriver.toast());
        chooseService(root, "delivery");
        checkout(root);
        assertEquals(cart.getString(R.string.cart_page_alert_select_your_barangay), AppDriver.toast());
        ((EditText) field(root, 1)).setText("Makati");
        checkout(root);
        assertEquals(cart.getString(R.string.cart_page_alert_select_delivery_date), AppDriver.toast());
        String date = pickTomorrow(root);
        checkout(root);
        // The backend refuses this barangay, so checkout stops.
        assertEquals("We do not deliver to Makati yet", AppDriver.toast());
        assertNull(started(cart));

        ((EditText) field(root, 1)).setText("San Roque");
        ((EditText) field(root, 4)).setText("Call me");
        ((EditText) field(root, 5)).setText("Leave it at the gate");
        checkout(root);
        assertEquals(LoginActivityKt.class.getName(), started(cart));
        Order order = AppConfig.getCurrentOrder();
        // Delivery leaves the pickup time empty; the two text fields fill the out-of-stock answer
        // and the note.
        assertEquals(new CustomDeliveryData("delivery", "San Roque", date, "", "Call me", "Leave it at the gate"),
                order.getCustomDeliveryCheckoutData());
        // Attribute names keep their spaces while the values are percent-encoded, and the
        // instruction goes to cart[note] instead of an attribute.
        assertTrue(order.shopifyWebCheckoutURL, order.shopifyWebCheckoutURL.contains("&attributes[serviceoption]=delivery"
                + "&attributes[Select your Barangay]=San Roque&attributes[date]=" + date + "&attributes[pickuptime]="
                + "&attributes[In case there is out of stock]=Call%20me&cart[note]=Leave%20it%20at%20the%20gate&"));
        // With guest checkout on, the checkout is created through the backend, whose sent bodies
        // AppDriver.sent returns in order.
        AppConfig.guestCheckoutEnabled = true;
        checkout(root);
        assertEquals(LoginActivityKt.class.getName(), started(cart));
        JSONObject created = AppDriver.sent(backend, "/v1/checkout/create").get(0);
        // The objects are compared as strings, so the keys and their order must match; the note is
        // not among the custom attributes.
        assertEquals(new JSONObject().put("serviceoption", "delivery").put("Select your Barangay", "San Roque")
                        .put("date", date).put("pickuptime", "").put("In case there is out of stock", "Call me").toString(),
                created.getJSONObject("custom_attributes").toString());
        assertEquals("Leave it at the gate", created.getString("note"));
    }

    @Test
    public void customPickupNeedsADateAndATimeWithinThePickupHours() throws Exception {
        CartFragmentNew cart = openCartWith("customDeliveryEnabled", RICE, PRAWNS);
        View root = cart.getView();
        chooseService(root, "pickup");
        checkout(root);
        assertEquals(cart.getString(R.string.cart_page_alert_select_pickup_date), AppDriver.toast());
        pickTomorrow(root);
        checkout(root);
        assertEquals(cart.getString(R.string.cart_page_alert_select_pickup_time), AppDriver.toast());
        // 20:00 falls outside the pickup hours named in the toast.
        pickTime(root, 20, 0);
        checkout(root);
        assertEquals("Pickup is possible from 09:00 to 18:00", AppDriver.toast());
        assertNull(started(cart));

        // 09:30 lies inside the hours, and the order stores it zero-padded.
        pickTime(root, 9, 30);
        checkout(root);
        assertEquals(LoginActivityKt.class.getName(), started(cart));
        assertEquals("09:30", AppConfig.getCurrentOrder().getCustomDeliveryCheckoutData().getPickuptime());
    }

    @Test
    public void privateDeliveryNeedsAnOptionAndASlotDateAndGoesWithTheWebCheckout() throws Exception {
        // With native checkout off, private delivery ends in the browser instead of the login
        // screen.
        AppDriver.configure(backend, SHOP, "app_config", "nativeCheckoutEnabled", false);
        CartFragmentNew cart = openCartWith("privateDeliveryEnabled", RICE, PRAWNS);
        View root = cart.getView();
        checkout(root);
        assertEquals("Please choose a service", AppDriver.toast());
        chooseService(root, "pickup");
        checkout(root);
        assertEquals("Please choose the date & time of pickup", AppDriver.toast());
        assertNull(started(cart));

        // Picking only a date is enough for private pickup; no time is chosen.
        String date = pickTomorrow(root);
        ((EditText) field(root, 5)).setText("Ring twice");
        checkout(root);
        assertEquals(BrowserActivity.class.getName(), started(cart));
        Order order = AppConfig.getCurrentOrder();
        PrivateDeliveryRequest request = order.getPrivateDeliveryCheckoutRequest();
        assertTrue(request.isOptionSelected());
        assertEquals(date, request.getSelectedSlotDate());
        assertEquals("Ring twice", order.note);
        JSONObject created = AppDriver.sent(backend, "/v1/checkout/create").get(0);
        // The slot date is sent as the local_delivery_request attribute, and the note is sent at
        // the top level.
        assertEquals(date, created.getJSONObject("custom_attributes").getString("local_delivery_request"));
        assertEquals("Ring twice", created.getString("note"));
    }

    @Test
    public void stackedDiscountsFollowTheCartAndOpenTheirCheckout() throws Exception {
        CartFragmentNew cart = openCartWith("stackDiscountEnabled", RICE);
        View root = cart.getView();
        View widget = root.findViewById(R.id.stack_discount_widget);
        assertTrue(widget.isShown());
        // With only one rice line, no discount applies and the widget shows no text.
        assertEquals("", AppDriver.texts(widget));
        // No discount: the usual checkout
        checkout(root);
        assertEquals(LoginActivityKt.class.getName(), started(cart));

        // The cart keeps this variant as its base64 global id
        String prawns = Base64.encodeToString("gid://shopify/ProductVariant/202".getBytes(), Base64.NO_WRAP);
        // The line is written straight into the cart database, so the fragment only sees it after
        // it reloads.
        DatabaseHelper.addToCart(line("p2", prawns, 18f, 2),
                MyApplicationKt.application.getSessionManager().getCartId(), cart.requireContext());
        MainFragment tabs = (MainFragment) cart.requireParentFragment();
        // Leaving the cart tab and coming back makes the cart read the database again.
        tabs.selectTab(MainFragment.TAB_HOME);
        tabs.selectTab(MainFragment.TAB_CART);
        AppDriver.settle();
        // Rice at 12.50 plus two prawns at 18 makes 48.50 for 3 items: 10% is 4.85, and the 40
        // minimum gives a further 5 off.
        assertEquals("3 or more items: 10% off: -$4.85\nOrders from $40: $5 off: -$5.00\n", AppDriver.texts(widget));
        checkout(root);
        Intent browser = shadowOf(cart.requireActivity()).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), browser.getComponent().getClassName());
        // The global id is sent as variant 202 in the cart path, and both discount codes are
        // joined by a comma.
        assertEquals("https://fresh-market.example/cart/101:1,202:2?discount=BULK10,BIG5", browser.getStringExtra("url"));
    }
}
