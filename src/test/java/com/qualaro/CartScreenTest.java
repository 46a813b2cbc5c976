/*
 * Checks the cart tab's contents: line rows and totals, quantity and removal buttons, refresh and
 * stock checks, cross-sell strips, page settings, and offline retries. Each test starts the app
 * for a shop through AppDriver, seeds lines with AppDriver.addToCart or DatabaseHelper, opens the
 * cart and reads view texts, the cart database, preferences or the next started activity. press
 * taps a row's button by its label, lines reads the database through a fresh LocalDatabase, and
 * count moves recorded request paths into the requests list, so its counts add up across a test.
 * pageFlags and pageConfig return the live default page JSON, so tests change it after the app
 * starts and before the cart opens.
 */
package com.qualaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.hurgiofficial.R;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.ProductDetailsActivity;
import com.qualaro.robin.activity.WishlistActivity;
import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.robin.database.LocalDatabase;
import com.qualaro.robin.fragment.MainFragment;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;
import com.qualaro.utils.TranslationUtils;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import app.core.model.AppConfig;
import app.core.model.Constants;
import app.core.model.Product;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The cart tab's contents: lines and totals, changes, refresh, cross-sell, page configuration, retry. */
@RunWith(RobolectricTestRunner.class)
public class CartScreenTest extends BackendTest {

    /**
     * Toast shown when a refresh or stock check drops lines from the cart.
     */
    private static final String SOLD_OUT_TOAST =
            "Some products are no longer available and were removed from your cart.";

    /**
     * Every request path taken from the backend so far in this test; count only ever appends to
     * it.
     */
    private final List<String> requests = new ArrayList<>();

    @Test
    public void cartShowsEveryLineWithItsTotals() {
        // Line i has quantity i, price 10 and retail price 12, so the 36 units total 360, retail
        // totals 432 and the discount is 72.
        for (int i = 1; i <= 8; i++) {
            AppDriver.addToCart("p" + i, "v" + i, "Item " + i, "Size " + i, i, 10, 12);
        }
        HomeActivity home = AppDriver.startApp("demo-shop");
        assertEquals("Cart (8)", AppDriver.cartTab(home));
        View cart = AppDriver.openCart(home).getView();
        ListView list = cart.findViewById(R.id.cartlist);
        assertEquals(8, list.getChildCount());
        // Row texts in order: title, option, line price (8 × 10), minus, quantity, plus, Remove.
        assertEquals("Item 8\nSize 8\n$80.00\n\u2212\n8\n+\nRemove\n", AppDriver.texts(list.getChildAt(7)));
        assertEquals("$360.00", text(cart, R.id.top_total_textview));
        assertEquals("$360.00", text(cart, R.id.bottom_total_textview));
        assertEquals("$432.00", text(cart, R.id.mrp_total_textview));
        assertEquals("-$72.00", text(cart, R.id.discount_total_textview));
        // The discount total is drawn in red.
        assertEquals(Color.parseColor("#C62828"),
                ((TextView) cart.findViewById(R.id.discount_total_textview)).getCurrentTextColor());
        assertEquals("Go to checkout", text(cart, R.id.checkout_button));
    }

    @Test
    public void emptyCartShowsItsStateAndStartShoppingOpensHome() {
        HomeActivity home = AppDriver.startApp("demo-shop");
        View cart = AppDriver.openCart(home).getView();
        assertEquals(View.GONE, cart.findViewById(R.id.cart_items_scrollview).getVisibility());
        assertEquals("Your cart is empty\nAdd products to your cart to see them here.\n",
                AppDriver.texts(cart.findViewById(R.id.empty_cart_layout)));
        // An image request is attached to the empty-cart image.
        assertNotNull(new DrawableImageViewTarget(cart.findViewById(R.id.empty_cart_imageview)).getRequest());
        // With an empty cart the checkout button reads Start shopping and switches to the home
        // tab.
        assertEquals("Start shopping", text(cart, R.id.checkout_button));
        cart.findViewById(R.id.checkout_button).performClick();
        AppDriver.settle();
        assertEquals(MainFragment.TAB_HOME, AppDriver.bottomBar(home).getSelectedTab());
    }

    @Test
    public void quantityAndRemovalFollowInTheDatabaseCacheAndBadge() {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 2, 20, 25);
        AppDriver.addToCart("1003", "40031", "Wool Socks", "", 1, 8, 10);
        View cart = AppDriver.openCart(home).getView();
        ListView list = cart.findViewById(R.id.cartlist);
        // Plus raises the tee from 2 to 3, while minus leaves the single socks line at 1; the
        // total is 3 × 20 + 8 = 68.
        press(list, 0, "+");
        press(list, 1, "\u2212");
        assertEquals("[3, 1]", quantities().toString());
        assertEquals("$68.00", text(cart, R.id.top_total_textview));

        press(list, 0, "Remove");
        assertTrue(dialogText().contains("remove Cotton Tee from your cart"));
        // Declining the confirmation keeps both lines.
        AppDriver.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, lines().size());
        press(list, 0, "Remove");
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1003", lines().get(0).productID);
        assertEquals(1, lines().size());
        assertEquals(1, list.getChildCount());
        assertEquals("$8.00", text(cart, R.id.top_total_textview));
        // The saved count and product id list follow the removal, and so does the tab label.
        assertEquals(1, PreferenceStore.INSTANCE.get("CART_COUNT", 0));
        assertEquals("1003", PreferenceStore.INSTANCE.get("CART_PRODUCT_IDS", ""));
        assertEquals("Cart (1)", AppDriver.cartTab(home));
    }

    @Test
    public void removalUsesTheLinesIndexAndTakesItsHiddenLinesAndALoneShippingProtectionAlong() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        // Shipping protection is on, so opening the cart offers a new protection line.
        AppConfig.isShippingProtectionEnabled = true;
        // A protection line from an earlier visit, which the offer on opening replaces at the end
        Product protection = new Product(), wrap = new Product();
        protection.productID = "route";
        protection.customAttributes.put(Product.HIDDEN_ATTRIBUTE, true).put("isRoute", true);
        wrap.productID = "wrap";
        wrap.customAttributes.put(Product.HIDDEN_ATTRIBUTE, true).put(Product.PARENT_ATTRIBUTE, "1001");
        // Both hidden lines are stored before the visible ones, yet the list shows only the two
        // visible lines.
        for (Product hidden : new Product[]{protection, wrap}) {
            DatabaseHelper.addToCart(hidden, MyApplicationKt.application.getSessionManager().getCartId(), home);
        }
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 1, 20, 25);
        AppDriver.addToCart("1003", "40031", "Wool Socks", "", 1, 8, 10);
        View cart = AppDriver.openCart(home).getView();
        ListView list = cart.findViewById(R.id.cartlist);
        assertEquals(2, list.getChildCount());

        // Row 1 is the socks line: the tee's wrap stays, and the old protection line has been
        // replaced by protect-1 at the end.
        press(list, 1, "Remove");
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("wrap", "1001", "protect-1"), lines().stream().map(p -> p.productID).collect(Collectors.toList()));
        assertEquals(1, list.getChildCount());
        // Removing the last visible line also removes its hidden wrap and the protection line that
        // no longer has anything to protect.
        press(list, 0, "Remove");
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lines().isEmpty());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.empty_cart_layout).getVisibility());
        // With no lines, the tab label drops its count.
        assertEquals("Cart", AppDriver.cartTab(home));
    }

    @Test
    public void clearCartCardEmptiesTheCartOnceConfirmed() {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 1, 20, 25);
        AppDriver.addToCart("1003", "40031", "Wool Socks", "", 1, 8, 10);
        View cart = AppDriver.openCart(home).getView();
        assertEquals("Start again with an empty basket?", text(cart, R.id.tv_clearcart));
        // The first tap is declined and keeps both lines; the second is confirmed and empties the
        // cart.
        cart.findViewById(R.id.empty_cart_button).performClick();
        AppDriver.click(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(2, lines().size());
        cart.findViewById(R.id.empty_cart_button).performClick();
        assertTrue(dialogText().contains("remove all items"));
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(lines().isEmpty());
        assertEquals(View.VISIBLE, cart.findViewById(R.id.empty_cart_layout).getVisibility());
    }

    @Test
    public void clearCartCardNeedsThePageFlag() {
        // This shop's page settings leave both clear-cart cards hidden.
        HomeActivity home = AppDriver.startApp("woo-shop");
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 1, 20, 25);
        View cart = AppDriver.openCart(home).getView();
        assertEquals(View.GONE, cart.findViewById(R.id.clear_cart_view).getVisibility());
        assertEquals(View.GONE, cart.findViewById(R.id.clear_cart_view_top).getVisibility());
    }

    @Test
    public void refreshOnResumeRepricesLinesAndDropsSoldOutProducts() throws Exception {
        HomeActivity home = AppDriver.startApp("woo-shop");
        // After the refresh the bag is dropped as sold out and the rest are repriced: 3 × 17 + 18
        // + 5 = 74.
        AppConfig.refreshCartEnabled = true;
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 3, 24, 26);
        AppDriver.addToCart("1001", "40012", "Cotton Tee", "M", 1, 22, 26);
        AppDriver.addToCart("1002", "40021", "Canvas Bag", "", 1, 30, 30);
        AppDriver.addToCart("1003", "40031", "Wool Socks", "", 1, 5, 10);
        View cart = AppDriver.openCart(home).getView();
        assertEquals(SOLD_OUT_TOAST, AppDriver.toast());
        assertEquals("Cotton Tee\nS\n$17.00\n\u2212\n3\n+\nRemove\nCotton Tee\nM\n$18.00\n\u2212\n1\n+\nRemove\n"
                        + "Wool Socks\n$5.00\n\u2212\n1\n+\nRemove\n",
                AppDriver.texts(cart.findViewById(R.id.cartlist)));
        assertEquals("$110.00", text(cart, R.id.mrp_total_textview));
        assertEquals("$74.00", text(cart, R.id.top_total_textview));
        assertEquals(3, lines().size());
        // One product request when the cart opens; a tab round trip brings a second one.
        assertEquals(1, count("/v1/products/by-ids"));

        AppDriver.bottomBar(home).selectTab(MainFragment.TAB_HOME);
        AppDriver.bottomBar(home).selectTab(MainFragment.TAB_CART);
        AppDriver.settle();
        assertEquals(2, count("/v1/products/by-ids"));
    }

    @Test
    public void shopifyStockCheckDropsSoldOutLinesCapsQuantitiesAndAppliesLimits() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppConfig.refreshCartEnabled = true;
        AppConfig.minMaxifyEnabled = true;
        // The tee is stored under a base64 global variant id, while the other lines use plain ids.
        String teeId = Base64.encodeToString("gid://shopify/ProductVariant/40011".getBytes(StandardCharsets.UTF_8),
                Base64.NO_WRAP);
        AppDriver.addToCart("1001", teeId, "Cotton Tee", "S", 7, 20, 25);
        AppDriver.addToCart("1002", "40021", "Canvas Bag", "", 1, 30, 30);
        AppDriver.addToCart("1003", "40031", "Wool Socks", "", 8, 8, 10);
        AppDriver.addToCart("1004", "40041", "Rain Hat", "", 1, 15, 15);
        View cart = AppDriver.openCart(home).getView();
        assertEquals(SOLD_OUT_TOAST, AppDriver.toast());
        // The tee is cut from 7 to 5 and the socks from 8 to 6, so their line prices are 100 and
        // 48; the bag is dropped.
        assertTrue(AppDriver.texts(cart.findViewById(R.id.cartlist)).startsWith(
                "Cotton Tee\nS\n$100.00\n\u2212\n5\n+\nRemove\nWool Socks\n$48.00\n\u2212\n6\n+\nRemove\n"));
        assertEquals(3, lines().size());
        assertFalse(AppDriver.dialog().isShowing());
        // The min/max rules are checked only on checkout, so no dialog is showing and the button
        // is still enabled.
        assertTrue(cart.findViewById(R.id.checkout_button).isEnabled());
        assertFalse(AppConfig.minMaxifyCombineProductValid);
        cart.findViewById(R.id.checkout_button).performClick();
        AppDriver.settle();
        assertEquals("Rain Hat: is sold in multiples of 2", AppDriver.dialogMessage());
        // The multiples rule for the hat stops the checkout, so no activity starts.
        assertEquals(null, shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void zapietOptionsTakeTheStockFromTheZapietCart() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppConfig.refreshCartEnabled = true;
        AppConfig.zapietDeliveryOptionsEnabled = true;
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 7, 20, 25);
        AppDriver.addToCart("1002", "40021", "Canvas Bag", "", 1, 30, 30);
        View cart = AppDriver.openCart(home).getView();
        // The stock comes from the zapiet cart request instead of the cart stock request: the bag
        // is dropped and the tee is cut to 5.
        assertEquals(1, lines().size());
        assertEquals("Cotton Tee\nS\n$100.00\n\u2212\n5\n+\nRemove\n", AppDriver.texts(cart.findViewById(R.id.cartlist)));
        assertEquals(0, count("/v1/cart/stock"));
        assertTrue(count("/v1/zapiet/cart") > 0);
    }

    @Test
    public void crossSellListsRelatedProductsAndOpensTheTappedOne() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppConfig.crossSellEnabled = true;
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 1, 20, 25);
        View cart = AppDriver.openCart(home).getView();
        RecyclerView strip = cart.findViewById(R.id.crosssell_listview);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.content_container).getVisibility());
        assertEquals(1, strip.getAdapter().getItemCount());
        // The first card in the strip is the related product; tapping it opens its details with
        // source "Cross Sell Cart".
        View card = strip.findViewHolderForAdapterPosition(0).itemView;
        assertEquals("Wool Socks\n$8.00\n", AppDriver.texts(card));
        card.performClick();
        assertOpensProduct(home, "1003", "Cross Sell Cart");
    }

    @Test
    public void crossSellWidgetsShowARowPerCartProduct() {
        HomeActivity home = AppDriver.startApp("woo-shop");
        AppConfig.crossSellEnabled = true;
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 1, 20, 25);
        AppDriver.addToCart("1002", "40021", "Canvas Bag", "", 1, 30, 30);
        View cart = AppDriver.openCart(home).getView();
        // The first child of recents_layout is a list with one row per cart product, each titled
        // "Goes with" and the product's name.
        RecyclerView widgets = (RecyclerView) ((LinearLayout) cart.findViewById(R.id.recents_layout)).getChildAt(0);
        assertEquals("Goes with Cotton Tee\nWool Socks\n$8.00\nGoes with Canvas Bag\nRain Hat\n$15.00\n",
                AppDriver.texts(widgets));
        // Child 1 of the second row is that row's product list; its first product opens with
        // source "cart".
        RecyclerView hats = (RecyclerView) ((ViewGroup) widgets.getChildAt(1)).getChildAt(1);
        hats.getChildAt(0).performClick();
        assertOpensProduct(home, "1004", "cart");
    }

    @Test
    public void crossSellWithNothingRelatedHidesTheSection() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppConfig.crossSellEnabled = true;
        AppDriver.addToCart("1004", "40041", "Rain Hat", "", 1, 15, 15);
        View cart = AppDriver.openCart(home).getView();
        // Cross-sell is requested once, and an empty answer hides the section.
        assertEquals(1, count("/v3/cross-sell"));
        assertEquals(View.GONE, cart.findViewById(R.id.linear_horrizontal_list).getVisibility());
    }

    @Test
    public void freeShippingBannerCountsTowardsTheNetworkCountrysMinimum() {
        HomeActivity home = AppDriver.startApp("demo-shop");
        // For the "us" network the banner counts 2 × 20 + 8 = 48 towards a 50 minimum, so 2 is
        // missing.
        shadowOf(home.getSystemService(TelephonyManager.class)).setNetworkCountryIso("us");
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 2, 20, 25);
        AppDriver.addToCart("1003", "40031", "Wool Socks", "", 1, 8, 10);
        View cart = AppDriver.openCart(home).getView();
        assertEquals("Add $2.00 to your $48.00 for free shipping from $50.00", text(cart, R.id.tv_cart_minimum_value));
        // The banner's text colour matches the checkout button's.
        assertEquals(((TextView) cart.findViewById(R.id.checkout_button)).getCurrentTextColor(),
                ((TextView) cart.findViewById(R.id.tv_cart_minimum_value)).getCurrentTextColor());
        // One more pair of socks brings the total to 56, above the minimum.
        press(cart.findViewById(R.id.cartlist), 1, "+");
        assertEquals("Free shipping on your $56.00", text(cart, R.id.tv_cart_minimum_value));
    }

    @Test
    public void freeShippingBannerConvertsTheRestOfTheWorldsMinimum() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        shadowOf(home.getSystemService(TelephonyManager.class)).setNetworkCountryIso("fr");
        // Four tees at 20 make 160, shown in the chosen euro format.
        AppConfig.multiCurrencyEnabled = true;
        PreferenceStore.INSTANCE.put("selected_currency_code", "EUR");
        PreferenceStore.INSTANCE.put("selected_currency_format", "\u20ac{{amount}}");
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 4, 20, 25);
        View cart = AppDriver.openCart(home).getView();
        assertEquals("Your \u20ac160.00 just reaches free shipping", text(cart, R.id.tv_cart_minimum_value));
    }

    @Test
    public void termsAndSpecialInstructionsShowTheConfiguredHtml() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        // The flags are set after the app starts, so the cart reads them when it opens.
        pageFlags().put("tc_checkbox_enabled", true).put("special_instruction_enabled", true);
        String link = "https://demo-shop.example/products/1004";
        // The quotes are backslash-escaped in the translation, and the web view receives plain
        // quotes; the '#' survives because the page is loaded as base64 data.
        TranslationUtils.setTranslations(new JSONObject()
                .put("terms_html", "<p>I accept the <a href=\\\"" + link + "\\\">terms</a> #1</p>")
                .put("special_instruction_html", "<b>Gift wrap #1</b>"));
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 1, 20, 25);
        View cart = AppDriver.openCart(home).getView();
        WebView terms = cart.findViewById(R.id.terms_webview);
        assertEquals("<p>I accept the <a href=\"" + link + "\">terms</a> #1</p>", new String(Base64.decode(
                shadowOf(terms).getLastLoadData().data, Base64.DEFAULT), StandardCharsets.UTF_8));
        CheckBox box = cart.findViewById(R.id.terms_conditions_check_box);
        assertEquals(View.VISIBLE, box.getVisibility());
        // Tapping the terms container ticks the check box.
        cart.findViewById(R.id.terms_webview_container).performClick();
        assertTrue(box.isChecked());
        // A link to a product page opens that product with source "Product Description".
        shadowOf(terms).getWebViewClient().shouldOverrideUrlLoading(terms, link);
        assertOpensProduct(home, "1004", "Product Description");

        WebView instructions = cart.findViewById(R.id.wv_cart_special_instruction);
        assertEquals("<b>Gift wrap #1</b>", new String(Base64.decode(shadowOf(instructions).getLastLoadData().data,
                Base64.DEFAULT), StandardCharsets.UTF_8));
        // The top total card is hidden in this configuration.
        assertEquals(View.GONE, cart.findViewById(R.id.fl_top_total_cart_view).getVisibility());
    }

    @Test
    public void notesWishlistAndUnitPricesFollowThePageConfiguration() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        // With line prices off, a row shows the unit price 20 instead of 2 × 20.
        pageFlags().put("show_line_price", false);
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 2, 20, 25);
        View cart = AppDriver.openCart(home).getView();
        assertEquals("Cotton Tee\nS\n$20.00\n\u2212\n2\n+\nRemove\n", AppDriver.texts(cart.findViewById(R.id.cartlist)));
        EditText notes = cart.findViewById(R.id.add_comments_edit);
        assertEquals(View.VISIBLE, cart.findViewById(R.id.notes_layout).getVisibility());
        // 250 characters are typed, but the notes field keeps only 200.
        notes.setText(new String(new char[250]).replace('\0', 'x'));
        assertEquals(200, notes.length());
        cart.findViewById(R.id.wishlist_layout).performClick();
        assertEquals(WishlistActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void checkoutShowsTheConfiguredMinimumOrderAndDisabledMessages() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        pageFlags().put("cartMinValuePopupEnabled", true);
        // The 40 cart is below the 100 minimum, and {{min_amount}} is shown as the formatted
        // minimum.
        pageConfig().put("min_order_value", 100).put("min_order_popup_text", "Orders start at {{min_amount}}");
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 2, 20, 25);
        View cart = AppDriver.openCart(home).getView();
        cart.findViewById(R.id.checkout_button).performClick();
        AppDriver.settle();
        assertTrue(dialogText().contains("Orders start at $100.00"));

        // A fresh start of the app, then the checkout-disabled flag and its text.
        home = AppDriver.startApp("demo-shop");
        pageFlags().put("checkout_disabled", true);
        pageConfig().put("checkout_disabled_text", "Checkout opens at nine");
        cart = AppDriver.openCart(home).getView();
        cart.findViewById(R.id.checkout_button).performClick();
        AppDriver.settle();
        assertTrue(dialogText().contains("Checkout opens at nine"));
    }

    @Test
    public void offlineRetriesReloadWhatTheirTagNames() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppConfig.crossSellEnabled = true;
        AppDriver.addToCart("1001", "40011", "Cotton Tee", "S", 1, 20, 25);
        // Opening the cart offline shows the retry dialog; after going online, its positive button
        // loads cross-sell once.
        AppDriver.setOnline(false);
        View cart = AppDriver.openCart(home).getView();
        assertTrue(dialogText().contains("No internet connection"));
        AppDriver.setOnline(true);
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(1, count("/v3/cross-sell"));
        assertEquals(1, ((RecyclerView) cart.findViewById(R.id.crosssell_listview)).getAdapter().getItemCount());

        // The cart is emptied and reopened, so the checkout button acts as Start shopping.
        DatabaseHelper.clearCart(new LocalDatabase(home));
        AppDriver.bottomBar(home).selectTab(MainFragment.TAB_HOME);
        cart = AppDriver.openCart(home).getView();
        AppDriver.setOnline(false);
        cart.findViewById(R.id.checkout_button).performClick();
        AppDriver.setOnline(true);
        // The retry repeats the tapped action, which switches to the home tab.
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals(MainFragment.TAB_HOME, AppDriver.bottomBar(home).getSelectedTab());
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Taps the button labelled `label` on the list's row `row`, then settles. */
    private static void press(ListView list, int row, String label) {
        // Only the row's direct children are searched for the labelled button.
        ViewGroup line = (ViewGroup) list.getChildAt(row);
        for (int i = 0; i < line.getChildCount(); i++) {
            View child = line.getChildAt(i);
            if (child instanceof Button && ((Button) child).getText().toString().equals(label)) {
                child.performClick();
                AppDriver.settle();
                return;
            }
        }
        // Fails the test when the row has no button with that label.
        throw new AssertionError("no " + label + " on row " + row);
    }

    private static String dialogText() {
        // Collects every text in the latest dialog's window.
        return AppDriver.texts(AppDriver.dialog().getWindow().getDecorView());
    }

    private static List<Product> lines() {
        // Opens a fresh database connection for each read and closes it even when the read throws.
        LocalDatabase database = new LocalDatabase(RuntimeEnvironment.getApplication());
        try {
            return DatabaseHelper.getCartItems(database, "");
        } finally {
            database.close();
        }
    }

    private static List<Integer> quantities() {
        List<Integer> quantities = new ArrayList<>();
        for (Product line : lines()) {
            quantities.add(line.quantity);
        }
        return quantities;
    }

    private static JSONObject pageFlags() throws Exception {
        // Returns the live flags object, so put changes what the cart reads afterwards.
        return Constants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("flags");
    }

    private static JSONObject pageConfig() throws Exception {
        return Constants.DEFAULT_PAGES_JSON.getJSONObject("cart_page").getJSONObject("config");
    }

    private static void assertOpensProduct(HomeActivity home, String productId, String source) {
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(ProductDetailsActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(productId, next.getStringExtra("productID"));
        assertEquals(source, next.getStringExtra("source"));
    }

    /** How many requests for the path the backend got so far. */
    private int count(String path) throws InterruptedException {
        // Moves every new recorded request into the list; the encoded path has no query, so the
        // count needs an exact path match.
        while (requests.size() < backend.getRequestCount()) {
            requests.add(backend.takeRequest().getRequestUrl().encodedPath());
        }
        return Collections.frequency(requests, path);
    }
}
