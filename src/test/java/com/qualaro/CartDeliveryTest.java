package com.qualaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.hurgiofficial.R;
import com.qualaro.robin.fragment.CartFragmentNew;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.wdullaer.materialdatetimepicker.date.DatePickerDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import app.core.model.AppConfig;
import app.core.model.Order;
import app.core.model.Product;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The cart tab's delivery choices: the zip-code validator, delivery areas, dates and slots. */
@RunWith(RobolectricTestRunner.class)
public class CartDeliveryTest {

    private MockWebServer backend;

    @Before
    public void setUp() throws Exception {
        backend = AppDriver.startBackend();
    }

    @After
    public void tearDown() throws Exception {
        backend.shutdown();
    }

    static Product line(String productId, String variantId, float price, int quantity) {
        Product product = new Product();
        product.productID = productId;
        product.optionString = variantId;
        product.name = "Item " + variantId;
        product.sellingPrice = price;
        product.retailPrice = price;
        product.quantity = quantity;
        return product;
    }

    /** Taps the checkout button, which must be enabled. */
    static void checkout(View root) {
        Button button = root.findViewById(R.id.checkout_button);
        assertTrue(button.isEnabled());
        button.performClick();
        AppDriver.settle();
    }

    /** The next day from tomorrow on that falls on the weekday. */
    static Calendar next(int weekday) {
        Calendar day = Calendar.getInstance();
        do {
            day.add(Calendar.DAY_OF_MONTH, 1);
        } while (day.get(Calendar.DAY_OF_WEEK) != weekday);
        return day;
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private void clickZipcodeButton(View root) {
        root.findViewById(R.id.zipcode_validate_button).performClick();
        AppDriver.settle();
    }

    private int taken;

    /** How many of the requests since the last call went to the path. */
    private int requests(String path) throws InterruptedException {
        int count = 0;
        for (; taken < backend.getRequestCount(); taken++) {
            if (backend.takeRequest().getPath().startsWith(path)) count++;
        }
        return count;
    }

    @Test
    public void servedZipcodeIsSavedAndLockedAndLetsCheckoutOnUntilRemoved() {
        CartFragmentNew cart = AppDriver.openCart("demo-shop", line("p1", "101", 12.5f, 2));
        View root = cart.getView();
        EditText zipcode = root.findViewById(R.id.zipcode_validator_edittext);
        assertEquals(View.VISIBLE, root.findViewById(R.id.cart_zipcode_validator_parent).getVisibility());
        zipcode.setText(" 62701 ");
        clickZipcodeButton(root);

        assertEquals("We deliver to 62701", AppDriver.toast());
        assertEquals("62701", PreferenceStore.INSTANCE.get("ZIPCODE", ""));
        assertFalse(zipcode.isEnabled());
        assertEquals(cart.getString(R.string.remove_button_title), text(root, R.id.zipcode_validate_button));
        checkout(root);
        assertEquals(1, AppConfig.getCurrentOrder().orderedItems.size());

        AppConfig.setCurrentOrder(null);
        clickZipcodeButton(root);
        assertTrue(zipcode.isEnabled());
        assertEquals("", zipcode.getText().toString());
        assertEquals(cart.getString(R.string.cart_button_validate), text(root, R.id.zipcode_validate_button));
        checkout(root);
        assertEquals(cart.getString(R.string.cart_page_alert_validate_zipcode), AppDriver.toast());
        assertTrue(AppConfig.getCurrentOrder().orderedItems.isEmpty());
    }

    @Test
    public void emptyAndUnservedZipcodesAreRefusedAndOfflineRetryChecksAgain() throws Exception {
        PreferenceStore.INSTANCE.put("ZIPCODE", "60601");
        CartFragmentNew cart = AppDriver.openCart("demo-shop", line("p1", "101", 12.5f, 1));
        View root = cart.getView();
        EditText zipcode = root.findViewById(R.id.zipcode_validator_edittext);
        zipcode.setText("   ");
        clickZipcodeButton(root);
        assertEquals(cart.getString(R.string.cart_page_toast_enter_zipcode), AppDriver.toast());
        assertEquals(0, requests("/v1/zipcode/validate"));

        zipcode.setText("99999");
        clickZipcodeButton(root);
        assertEquals("Sorry, we do not deliver to 99999", AppDriver.toast());
        assertEquals(1, requests("/v1/zipcode/validate"));
        assertEquals("", PreferenceStore.INSTANCE.get("ZIPCODE", "x"));
        assertTrue(zipcode.isEnabled());
        checkout(root);
        assertEquals(cart.getString(R.string.cart_page_alert_invalid_zipcode), AppDriver.toast());

        AppDriver.setOnline(false);
        zipcode.setText("60602");
        clickZipcodeButton(root);
        assertEquals(0, requests("/v1/zipcode/validate"));
        AppDriver.setOnline(true);
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("We deliver to 60602", AppDriver.toast());
        assertFalse(zipcode.isEnabled());
    }

    /** Shows the cart's date picker and picks the day in it. */
    private static DatePickerDialog pickDate(CartFragmentNew cart, Calendar day) {
        cart.getView().findViewById(R.id.date_text).performClick();
        AppDriver.settle();
        DatePickerDialog picker = (DatePickerDialog) cart.requireActivity().getSupportFragmentManager()
                .findFragmentByTag("Datepickerdialog");
        assertNotNull(picker);
        picker.onDayOfMonthSelected(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getDialog().findViewById(com.wdullaer.materialdatetimepicker.R.id.mdtp_ok).performClick();
        AppDriver.settle();
        return picker;
    }

    private static void setNetworkCountry(String iso) {
        Context app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso(iso);
    }

    private static boolean closed(DatePickerDialog picker, Calendar day) {
        return picker.isOutOfRange(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
    }

    @Test
    public void chosenAreaDateAndSlotGoIntoTheOrderAndTheCartUrl() throws Exception {
        setNetworkCountry("ph");
        CartFragmentNew cart = AppDriver.openCart("delivery-shop", line("p1", "101", 12.5f, 2));
        View root = cart.getView();
        Spinner areas = root.findViewById(R.id.area_spinner);
        assertEquals(3, areas.getCount());
        assertEquals(cart.getString(R.string.choose_area_text), areas.getItemAtPosition(0));
        assertEquals("North Side", areas.getItemAtPosition(1));
        assertEquals("Harbour", areas.getItemAtPosition(2));
        assertEquals(View.GONE, root.findViewById(R.id.delivery_options_layout).getVisibility());

        areas.setSelection(1);
        AppDriver.settle();
        assertEquals(View.VISIBLE, root.findViewById(R.id.delivery_options_layout).getVisibility());
        Calendar monday = next(Calendar.MONDAY);
        DatePickerDialog picker = pickDate(cart, monday);
        // The calendar of North Side: from today (the opening date lies in the past) for 30 days,
        // closed on Sundays (the shop) and Saturdays (the area)
        Calendar today = Calendar.getInstance();
        String day = "yyyy/MM/dd";
        assertEquals(new SimpleDateFormat(day).format(today.getTime()),
                new SimpleDateFormat(day).format(picker.getMinDate().getTime()));
        today.add(Calendar.DAY_OF_MONTH, 30);
        assertEquals(new SimpleDateFormat(day).format(today.getTime()),
                new SimpleDateFormat(day).format(picker.getMaxDate().getTime()));
        assertTrue(closed(picker, next(Calendar.SUNDAY)));
        assertTrue(closed(picker, next(Calendar.SATURDAY)));
        assertFalse(closed(picker, next(Calendar.FRIDAY)));

        Spinner slots = root.findViewById(R.id.time_slot_spinner);
        assertEquals(View.VISIBLE, root.findViewById(R.id.time_slot_layout).getVisibility());
        assertEquals(2, slots.getCount());
        assertEquals("2pm - 4pm", slots.getSelectedItem());
        checkout(root);

        Intent next = shadowOf(cart.requireActivity()).getNextStartedActivity();
        assertEquals(LoginActivityKt.class.getName(), next.getComponent().getClassName());
        Order order = AppConfig.getCurrentOrder();
        String window = new SimpleDateFormat("EEE MMM dd yyyy", Locale.ENGLISH).format(monday.getTime())
                + " between 2pm and 4pm";
        assertEquals(window, order.customAttributes.getString("local_delivery_request"));
        assertTrue(order.shopifyWebCheckoutURL, order.shopifyWebCheckoutURL.startsWith(
                "https://fresh-market.example/cart/101:2,?&attributes[local_delivery_request]="
                        + window.replace(' ', '+') + "&attributes[language]=en&attributes[Delivery-Region]=North%20Side&"));
    }

    @Test
    public void checkoutNeedsAreaDateAndSlotAndAnUnknownCountryListsEveryArea() throws Exception {
        setNetworkCountry("fr");
        CartFragmentNew cart = AppDriver.openCart("delivery-shop", line("p1", "101", 12.5f, 1));
        View root = cart.getView();
        Spinner areas = root.findViewById(R.id.area_spinner);
        assertEquals(4, areas.getCount());
        assertEquals("Orchard", areas.getItemAtPosition(3));
        int areaRequests = 0;
        for (int i = backend.getRequestCount(); i > 0; i--) {
            RecordedRequest request = backend.takeRequest();
            if (request.getPath().startsWith("/v1/delivery/areas")) {
                assertEquals(areaRequests++ == 0 ? "fr" : "", request.getRequestUrl().queryParameter("country"));
            }
        }
        assertEquals(2, areaRequests);

        checkout(root);
        assertEquals(cart.getString(R.string.invalid_delivery_area_message), AppDriver.alertText());
        areas.setSelection(2);
        AppDriver.settle();
        checkout(root);
        assertEquals(cart.getString(R.string.invalid_delivery_date_message), AppDriver.alertText());

        // Harbour has no slots on Tuesdays
        pickDate(cart, next(Calendar.TUESDAY));
        assertEquals("Nothing left on that day, please pick another", AppDriver.alertText());
        assertEquals(View.GONE, root.findViewById(R.id.time_slot_layout).getVisibility());
        checkout(root);
        assertEquals(cart.getString(R.string.invalid_delivery_slot_message), AppDriver.alertText());
        assertEquals(null, shadowOf(cart.requireActivity()).getNextStartedActivity());
    }
}
