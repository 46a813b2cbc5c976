/*
 * Robolectric tests that press the cart tab's checkout button through AppDriver and check where
 * each configuration sends the customer. Each test first edits the mock shop configuration with
 * set. Then openCart or checkoutOnKartRocket starts the app, writes cart lines to the local
 * database, optionally signs in and opens the cart tab. clickCheckout presses the button and
 * settles. Outcomes are read from the dialog text, the next started activity via assertStarted,
 * the current order, stored preferences and the request bodies the backend recorded.
 * PostingWebView replaces the web view where a test posts cart lines to a store page.
 */
package com.qualaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.hurgiofficial.R;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.MultiVendorActivity;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.robin.database.LocalDatabase;
import com.qualaro.robin.fragment.CartFragmentNew;
import com.qualaro.robin.fragment.MainFragment;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.robin.kotlin.ui.myaddress.activity.MyAddressActivityKt;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import app.core.model.AppConfig;
import app.core.model.Order;
import app.core.model.Product;
import app.core.model.UserManager;
import stubs.BackendStub;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/** The cart tab's checkout: its gates, each platform's route, rewards, shipping protection, tracking. */
@RunWith(RobolectricTestRunner.class)
public class CartCheckoutTest extends BackendTest {

    /**
     * Activity started by the most recent openCart or checkoutOnKartRocket; assertStarted reads
     * launched intents from its shadow.
     */
    private HomeActivity home;
    /**
     * Cart fragment opened on home; clickCheckout and every view lookup go through its view, so it
     * must be set before them.
     */
    private CartFragmentNew cart;

    /**
     * JUnit runs BackendTest.startBackend before this method, so backend exists when the
     * configuration is edited; the zip code validator is switched off for every test here.
     */
    @Before
    public void setUp() throws Exception {
        set("app_config", "zipcodeValidatorEnabled", false);
    }

    // Checkout gates

    @Test
    public void offlineOffersRetryAndTheRetryMeetsTheDisabledCheckoutText() throws Exception {
        set("flags", "checkout_disabled", true);
        set("config", "checkout_disabled_text", "Checkout is closed for the holidays");
        openCart(line("p1", 10f, 1));
        AppDriver.setOnline(false);
        clickCheckout();
        AppDriver.setOnline(true);
        // The first click happened offline, and going online before pressing the retry dialog's
        // positive button lets the retry reach the disabled-checkout gate and show its configured
        // text.
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Checkout is closed for the holidays", AppDriver.dialogMessage());
        // getNextStartedActivity returns null when nothing was launched, so this proves no
        // checkout screen opened.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void belowTheMinimumOrderThePopupNamesTheAmount() throws Exception {
        set("flags", "cartMinValuePopupEnabled", true);
        set("config", "min_order_value", 50);
        set("config", "min_order_popup_text", "Spend at least {{min_amount}}");
        // Two units at 10.00 make 20.00, below the 50 minimum, so the popup is expected with
        // {{min_amount}} filled in as $50.00.
        openCart(line("p1", 10f, 2));
        clickCheckout();
        assertEquals("Spend at least $50.00", AppDriver.dialogMessage());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    @Test
    public void emptyCartButtonOpensTheHomeTab() throws Exception {
        // No lines are added, so the cart is empty and the checkout button is expected to switch
        // to the home tab instead.
        openCart();
        clickCheckout();
        // MainFragment is looked up in the activity's content container to read which tab is
        // selected.
        MainFragment main = (MainFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        assertEquals(MainFragment.TAB_HOME, main.getSelectedTab());
    }

    @Test
    public void untickedTermsStopCheckoutBeforeTheInvalidItems() throws Exception {
        set("flags", "tc_checkbox_enabled", true);
        set("translations", "terms_not_accepted_message", "Please accept the terms");
        // The second line is named and marked out of stock so its name can be found in the
        // invalid-items message.
        Product soldOut = line("p2", 5f, 1);
        soldOut.name = "Pears";
        soldOut.isStockAvailable = false;
        openCart(line("p1", 10f, 1), soldOut);
        // With the terms box unticked, the first click is expected to show the terms message,
        // which shows that terms are checked before stock.
        clickCheckout();
        assertEquals("Please accept the terms", AppDriver.dialogMessage());
        // Ticking the box lets the second click reach the stock check, whose message is expected
        // to end with a bullet for the out-of-stock line.
        cart.getView().<TextView>findViewById(R.id.terms_conditions_check_box).performClick();
        clickCheckout();
        assertTrue(AppDriver.dialogMessage().endsWith("\n• Pears"));
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // Shopify native checkout

    @Test
    public void nativeCheckoutTakesThePermalinkAndGoesToTheSummaryWithTheDefaultAddress() throws Exception {
        set("app_config", "nativeCheckoutEnabled", true);
        set("app_config", "customProductOptionsEnabled", true);
        // customProductOptionsEnabled makes checkout sync each line's custom attributes; this line
        // carries one so it can be found at index 1 of the synced items.
        Product engraved = line("p2", 5.5f, 1);
        engraved.customAttributes.put("Engraving", "Ada");
        openCart("alice@example.com", "alice-pass-1", line("p1", 10f, 2), engraved);
        // The note holds #, & and spaces to check that they are percent-encoded in the note
        // parameter of the cart URL.
        cart.getView().<TextView>findViewById(R.id.add_comments_edit).setText("Gate #2 & ring");
        clickCheckout();

        assertStarted(OrderSummaryActivity.class);
        Order order = AppConfig.getCurrentOrder();
        // The permalink lists each line's option string with its quantity, v-p1:2 and v-p2:1, then
        // the encoded note; the expected total is 10 × 2 + 5.5 × 1 = 25.5.
        assertEquals("https://demo-shop.example/cart/v-p1:2,v-p2:1,?&note=Gate%20%232%20%26%20ring&locale=en",
                order.shopifyWebCheckoutURL);
        assertEquals(2, order.orderedItems.size());
        assertEquals(25.5f, order.totalPrice, 0.001f);
        assertEquals("Gate #2 & ring", order.note);
        assertEquals("400 Market Road", order.getShippingAddress().getAddress1());
        // AppDriver.sent returns the JSON bodies the backend received on this path, in order; item
        // 1 is the engraved line because it was added second.
        List<JSONObject> synced = AppDriver.sent(backend, "/v1/product-options/sync");
        assertEquals("Ada", synced.get(0).getJSONArray("items").getJSONObject(1)
                .getJSONObject("attributes").getString("Engraving"));
    }

    @Test
    public void nativeCheckoutSendsACustomerWithoutAddressToAddressEntryAndAGuestThroughACheckoutToLogin()
            throws Exception {
        set("app_config", "nativeCheckoutEnabled", true);
        // This account is expected to have no saved address, so native checkout sends it to
        // address entry.
        openCart("bob@example.com", "bob-pass-2", line("p1", 10f, 1));
        clickCheckout();
        assertStarted(MyAddressActivityKt.class);

        // After signing out, the same cart takes the guest route: a checkout is created and its id
        // chk-1 stored under CHECKOUT_ID before login opens.
        UserManager.logoutUser();
        clickCheckout();
        assertStarted(LoginActivityKt.class);
        assertEquals("chk-1", PreferenceStore.INSTANCE.get("CHECKOUT_ID", ""));
        assertEquals(1, AppDriver.sent(backend, "/v1/checkout/create").size());
    }

    @Test
    public void withoutGuestCheckoutASignedOutCustomerGoesStraightToLogin() throws Exception {
        set("app_config", "nativeCheckoutEnabled", true);
        set("app_config", "guestCheckoutEnabled", false);
        openCart(line("p1", 10f, 1));
        clickCheckout();
        assertStarted(LoginActivityKt.class);
        // With guest checkout off, no request under the checkout path is expected at all.
        assertTrue(AppDriver.sent(backend, "/v1/checkout/").isEmpty());
    }

    @Test
    public void multiVendorCheckoutGoesToItsOwnScreen() throws Exception {
        set("app_config", "nativeCheckoutEnabled", true);
        set("app_config", "multiVendorCheckoutEnabled", true);
        openCart("alice@example.com", "alice-pass-1", line("p1", 10f, 1));
        clickCheckout();
        assertStarted(MultiVendorActivity.class);
    }

    // Shopify web checkout

    @Test
    public void webCheckoutCreatesThenUpdatesTheCheckoutAndOpensItWithTheAutoCoupon() throws Exception {
        set("app_config", "autoApplyCouponEnabled", true);
        set("app_config", "addonConfigJson", new JSONObject().put("auto_coupon",
                new JSONObject().put("coupon_code", "welcome5")));
        // The auto_coupon entry is expected to be added upper-cased as the discount parameter;
        // items=3 counts the two units of p1 plus one of p2.
        openCart("alice@example.com", "alice-pass-1", line("p1", 10f, 2), line("p2", 5.5f, 1));
        clickCheckout();
        String url = "https://demo-shop.example/checkouts/chk-1?items=3&discount=WELCOME5&locale=en";
        assertEquals(url, assertStarted(BrowserActivity.class).getStringExtra("url"));
        assertEquals("chk-1", PreferenceStore.INSTANCE.get("CHECKOUT_ID", ""));

        // The second click finds chk-1 stored, so it sends one update request instead of a new
        // create and opens the same URL.
        clickCheckout();
        assertEquals(url, assertStarted(BrowserActivity.class).getStringExtra("url"));
        assertEquals(1, AppDriver.sent(backend, "/v1/checkout/update").size());
    }

    @Test
    public void aCompletedStoredCheckoutIsReplacedByANewOne() throws Exception {
        openCart(line("p1", 10f, 1));
        // Stored after the cart opens but before the click; checkout is expected to treat this id
        // as completed and replace it with a newly created chk-1.
        PreferenceStore.INSTANCE.put("CHECKOUT_ID", "chk-paid-7");
        clickCheckout();
        assertEquals("https://demo-shop.example/checkouts/chk-1?items=1&locale=en",
                assertStarted(BrowserActivity.class).getStringExtra("url"));
        assertEquals("chk-1", PreferenceStore.INSTANCE.get("CHECKOUT_ID", ""));
    }

    @Test
    public void aLostConnectionOffersRetryThatCreatesTheCheckout() throws Exception {
        openCart(line("p1", 10f, 1));
        // With the backend shut down, the checkout request fails and the connection-lost message
        // is expected.
        backend.shutdown();
        clickCheckout();
        assertEquals(home.getString(R.string.str_server_conncetion_lost), AppDriver.dialogMessage());
        // The new server is assigned to the field so BackendTest.stopBackend shuts down this one
        // rather than the server already closed; the retry button then creates the checkout
        // against it.
        backend = BackendStub.start();
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(assertStarted(BrowserActivity.class).getStringExtra("url").contains("/checkouts/chk-1?"));
    }

    @Test
    public void aRefusedCheckoutShowsTheBackendsMessage() throws Exception {
        Product noVariant = line("p1", 10f, 1);
        // Clearing the option string leaves the line without a variant, which the backend refuses;
        // its message is expected verbatim in a dialog and nothing is launched.
        noVariant.optionString = "";
        openCart(noVariant);
        clickCheckout();
        assertEquals("Line 1 has no variant or quantity", AppDriver.dialogMessage());
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // KartRocket

    @Test
    @Config(shadows = PostingWebView.class)
    public void kartRocketEmptiesTheStoreCartPostsTheLinesThenOpensCheckout() throws Exception {
        // Only this line has an option title and option string, and only its entry in the expected
        // payload carries an option object, copied from that string.
        Product sized = line("p2", 5f, 1);
        sized.optionTitle = "Size: L";
        sized.optionString = "\"227\":\"61\"";
        checkoutOnKartRocket(line("p1", 10f, 2), sized);
        // The clear URL is loaded first, then each posted body is recorded; post target URLs never
        // appear here, as PostingWebView explains.
        assertEquals(List.of("https://kr-shop.example/index.php?route=checkout/cart/clear",
                "payload={\"products\":[{\"product_id\":\"p1\",\"quantity\":\"2\"},"
                        + "{\"product_id\":\"p2\",\"quantity\":\"1\",\"option\":{\"227\":\"61\"}}]}"),
                PostingWebView.loaded);
        assertEquals("https://kr-shop.example/index.php?route=checkout/checkout",
                assertStarted(BrowserActivity.class).getStringExtra("url"));
    }

    @Test
    @Config(shadows = PostingWebView.class)
    public void kartRocketWithTheFlagPostsOneLineARequestAndKeepsTheMobileChannel() throws Exception {
        set("kr-shop", "pages", "flags", "alrKRCheckout", true);
        set("kr-shop", "app_config", null, "krMobileSalesChannelEnabled", true);
        // With alrKRCheckout, each line is expected to be posted as its own payload, and the
        // mobile channel setting adds mapp=1 to the checkout URL.
        checkoutOnKartRocket(line("p1", 10f, 2), line("p2", 5f, 1));
        assertEquals(List.of("https://kr-shop.example/index.php?route=checkout/cart/clear",
                "payload={\"products\":[{\"product_id\":\"p1\",\"quantity\":\"2\"}]}",
                "payload={\"products\":[{\"product_id\":\"p2\",\"quantity\":\"1\"}]}"), PostingWebView.loaded);
        assertEquals("https://kr-shop.example/index.php?route=checkout/checkout&mapp=1",
                assertStarted(BrowserActivity.class).getStringExtra("url"));
    }

    // WooCommerce, Opencart, StoreHippo

    @Test
    public void wooCommerceRoutesByTheCustomersAddress() throws Exception {
        set("constants", "STORE_PLATFORM", "WooCommerce");
        // On this platform the first account has an address, so the order summary opens with it as
        // shipping address; the second has none and goes to address entry, and a signed-out
        // customer goes to login.
        openCart("alice@example.com", "alice-pass-1", line("p1", 10f, 1));
        clickCheckout();
        assertStarted(OrderSummaryActivity.class);
        assertEquals("Chicago", AppConfig.getCurrentOrder().getShippingAddress().getCity());

        AppDriver.signIn("bob@example.com", "bob-pass-2");
        clickCheckout();
        assertStarted(MyAddressActivityKt.class);

        UserManager.logoutUser();
        clickCheckout();
        assertStarted(LoginActivityKt.class);
    }

    @Test
    public void storeHippoOpensTheOrderSummaryOnce() throws Exception {
        set("constants", "STORE_PLATFORM", "StoreHippo");
        openCart("alice@example.com", "alice-pass-1", line("p1", 10f, 1));
        clickCheckout();
        assertStarted(OrderSummaryActivity.class);
        // A second getNextStartedActivity returning null shows the summary was launched exactly
        // once for one click.
        assertNull(shadowOf(home).getNextStartedActivity());
    }

    // Rewards

    @Test
    public void storeCreditsShowOnTheRewardsBoxAndTheirCodeRidesOnTheCartUrlWhileTicked() throws Exception {
        set("app_config", "flitsEnabled", true);
        set("app_config", "nativeCheckoutEnabled", true);
        set("translations", "rewards_points_text", "Use {{points}} of your {{max_points}} credits");
        // The cart totals 10 × 2 + 5.5 = 25.5; the rewards text is expected with both {{points}}
        // and {{max_points}} filled in as 25.
        openCart("alice@example.com", "alice-pass-1", line("p1", 10f, 2), line("p2", 5.5f, 1));
        View card = cart.getView().findViewById(R.id.checkbox_rewards);
        TextView box = cart.getView().findViewById(R.id.check_box);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Use 25 of your 25 credits", box.getText().toString());

        // Ticking applies the credits, and settle lets that finish before checkout, whose cart URL
        // is then expected to carry the credit code as its discount.
        box.performClick();
        AppDriver.settle();
        clickCheckout();
        assertStarted(OrderSummaryActivity.class);
        assertTrue(AppConfig.getCurrentOrder().shopifyWebCheckoutURL.endsWith("&note=&discount=CREDIT-1001-2550&locale=en"));

        // Unticking removes the code, so the next checkout URL has no discount parameter.
        box.performClick();
        clickCheckout();
        assertStarted(OrderSummaryActivity.class);
        assertFalse(AppConfig.getCurrentOrder().shopifyWebCheckoutURL.contains("discount"));

        // The second account is expected to have no credits; after tapping + changes the cart, the
        // rewards card is hidden.
        AppDriver.signIn("bob@example.com", "bob-pass-2");
        AppDriver.tap(home, "+");
        assertEquals(View.GONE, card.getVisibility());
    }

    @Test
    public void storeCreditsWorkForACustomerWhoSignsInAfterTheCartOpened() throws Exception {
        set("app_config", "flitsEnabled", true);
        set("app_config", "nativeCheckoutEnabled", true);
        openCart(line("p1", 10f, 2), line("p2", 5.5f, 1));
        AppDriver.signIn("alice@example.com", "alice-pass-1");
        // The tab is left and reopened after signing in, and the credits are then expected to
        // apply as they do for a customer signed in from the start.
        AppDriver.selectTab(home, MainFragment.TAB_HOME);
        AppDriver.selectTab(home, MainFragment.TAB_CART);
        cart.getView().findViewById(R.id.check_box).performClick();
        AppDriver.settle();
        clickCheckout();
        assertStarted(OrderSummaryActivity.class);
        assertTrue(AppConfig.getCurrentOrder().shopifyWebCheckoutURL.endsWith("&discount=CREDIT-1001-2550&locale=en"));
    }

    // Shipping protection

    @Test
    public void shippingProtectionIsOfferedOnOpeningFollowsTheSwitchChecksOutAndGoesOnError() throws Exception {
        set("app_config", "isShippingProtectionEnabled", true);
        // One line at 60.00; the charge text is expected to read $1.20, and opening the cart adds
        // a protection line to the database.
        openCart(line("p1", 60f, 1));
        View card = cart.getView().findViewById(R.id.cvShippingProtection);
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals("Protect your shipment for $1.20",
                cart.getView().<TextView>findViewById(R.id.tvShippingProtectionCharge).getText().toString());
        assertEquals(List.of("Shipping protection"), protectionLines());

        // Each click of the switch removes or re-adds the protection line, checked through
        // protectionLines.
        TextView toggle = cart.getView().findViewById(R.id.switchWidget);
        toggle.performClick();
        assertEquals(List.of(), protectionLines());
        toggle.performClick();
        assertEquals(List.of("Shipping protection"), protectionLines());
        clickCheckout();
        // items=2 counts the product's one unit plus the protection line.
        assertTrue(assertStarted(BrowserActivity.class).getStringExtra("url").contains("/checkouts/chk-1?items=2&"));

        // Back on the tab the offer is asked again; above the covered total the backend refuses
        AppDriver.tap(home, "+");
        MainFragment main = (MainFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
        main.selectTab(MainFragment.TAB_HOME);
        main.selectTab(MainFragment.TAB_CART);
        AppDriver.settle();
        assertEquals(View.GONE, card.getVisibility());
        assertEquals(List.of(), protectionLines());
    }

    // Campaigns and price testing

    @Test
    public void campaignLinesAreTrackedAtCheckout() throws Exception {
        set("app_config", "nativeCheckoutEnabled", true);
        Product live = line("p2", 5f, 1);
        // Only this line has a campaign id, so one tracking request holding just this line is
        // expected; campaign_type is the id without its trailing _77.
        live.campaignId = "live_video_77";
        openCart("alice@example.com", "alice-pass-1", line("p1", 10f, 1), live);
        clickCheckout();
        assertStarted(OrderSummaryActivity.class);
        List<JSONObject> tracked = AppDriver.sent(backend, "/v1/campaign/track");
        assertEquals(1, tracked.size());
        assertEquals("live_video", tracked.get(0).getString("campaign_type"));
        assertEquals("[{\"product_id\":\"p2\",\"name\":\"Item p2\",\"campaign_id\":\"live_video_77\"}]",
                tracked.get(0).getJSONArray("items").toString());
    }

    @Test
    public void thePriceTestVariantIsAssignedOnceThenTracked() throws Exception {
        set("app_config", "isPriceTestingEnabled", true);
        openCart();
        // The first open is expected to store A or B under PRICE_TEST_VARIANT without tracking;
        // the second open tracks once with the stored variant and leaves it unchanged.
        String variant = PreferenceStore.INSTANCE.get("PRICE_TEST_VARIANT", "").toString();
        assertTrue(variant.equals("A") || variant.equals("B"));
        assertTrue(AppDriver.sent(backend, "/v4/priceTesting/track").isEmpty());

        openCart();
        List<JSONObject> tracked = AppDriver.sent(backend, "/v4/priceTesting/track");
        assertEquals(1, tracked.size());
        assertEquals(variant, tracked.get(0).getString("variant"));
        assertEquals(variant, PreferenceStore.INSTANCE.get("PRICE_TEST_VARIANT", ""));
    }

    /** A web view whose pages load at once: records each URL loaded and each body posted. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Static, so the shadow and the test share it; it outlives each test, so
         * checkoutOnKartRocket clears it first.
         */
        static final List<String> loaded = new ArrayList<>();

        @Implementation
        protected void loadUrl(String url) {
            loaded.add(url);
            // Success callbacks fire before the shadow's own load, so the app's page-finished
            // handling runs at once for each loaded URL.
            performSuccessfulPageLoadClientCallbacks();
            super.loadUrl(url);
        }

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The post body, decoded as UTF-8, is recorded instead of the URL; super.loadUrl calls
            // ShadowWebView's method, not the override above, so post targets are never recorded
            // and no success callbacks fire for them.
            loaded.add(new String(postData, StandardCharsets.UTF_8));
            super.loadUrl(url);
        }
    }

    private void checkoutOnKartRocket(Product... lines) {
        PostingWebView.loaded.clear();
        // Starts the kr-shop app rather than demo-shop, then adds the lines, opens the cart and
        // presses checkout in one step; unlike openCart, it never signs in.
        home = AppDriver.startApp("kr-shop");
        add(lines);
        cart = AppDriver.openCart(home);
        clickCheckout();
    }

    private void openCart(Product... lines) {
        // A null email makes the overload below skip signing in.
        openCart(null, null, lines);
    }

    private void openCart(String email, String password, Product... lines) {
        // Lines are written to the local database before signing in and before the cart tab opens,
        // so they are present when the fragment first shows.
        home = AppDriver.startApp("demo-shop");
        add(lines);
        if (email != null) AppDriver.signIn(email, password);
        cart = AppDriver.openCart(home);
    }

    private void clickCheckout() {
        // Every click is followed by AppDriver.settle; tests read dialogs, started activities and
        // recorded requests only after it returns.
        cart.getView().findViewById(R.id.checkout_button).performClick();
        AppDriver.settle();
    }

    private Intent assertStarted(Class<? extends Activity> type) {
        // Takes the next launched intent off the shadow's queue, so each call consumes one launch;
        // if none was launched, next is null and getComponent throws.
        Intent next = shadowOf(home).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        // Browser and multi-vendor launches are not checked for the source extra; every other
        // checkout screen must carry source=cart.
        if (type != BrowserActivity.class && type != MultiVendorActivity.class) {
            assertEquals("cart", next.getStringExtra("source"));
        }
        return next;
    }

    private static Product line(String id, float price, int quantity) {
        Product p = new Product();
        p.productID = id;
        // This option string is what the native cart permalink lists; for example, line("p1", 10f,
        // 2) appears there as v-p1:2.
        p.optionString = "v-" + id;
        p.name = "Item " + id;
        // All three prices get the same value, so they never differ within a line.
        p.sellingPrice = p.originalSellingPrice = p.retailPrice = price;
        p.quantity = quantity;
        return p;
    }

    private static void add(Product... lines) {
        for (Product p : lines) {
            // Each line goes into the cart whose id the application's session manager holds at
            // that moment.
            DatabaseHelper.addToCart(p, MyApplicationKt.application.getSessionManager().getCartId(),
                    RuntimeEnvironment.getApplication());
        }
    }

    private static List<String> protectionLines() {
        List<String> names = new ArrayList<>();
        LocalDatabase db = new LocalDatabase(RuntimeEnvironment.getApplication());
        // Reads every cart line through a fresh LocalDatabase and keeps the names of those whose
        // customAttributes set isRoute; optBoolean treats a missing key as false.
        for (Product p : DatabaseHelper.getCartItems(db, "")) {
            if (p.customAttributes.optBoolean("isRoute")) names.add(p.getName());
        }
        db.close();
        return names;
    }

    /** Sets a key of demo-shop's configuration: a section of it, or the cart page's "flags" or "config". */
    private void set(String section, String key, Object value) throws Exception {
        // flags and config live under pages.cart_page: set("flags", "checkout_disabled", true)
        // edits demo-shop's pages.cart_page.flags, while set("app_config", k, v) edits app_config
        // directly.
        boolean page = section.equals("flags") || section.equals("config");
        set("demo-shop", page ? "pages" : section, page ? section : null, key, value);
    }

    private void set(String appId, String section, String pageSection, String key, Object value) throws Exception {
        // The JSON from AppDriver.shopConfig is changed in place; a missing section or cart_page
        // makes getJSONObject throw JSONException and fails the test.
        JSONObject target = AppDriver.shopConfig(backend, appId).getJSONObject(section);
        if (pageSection != null) target = target.getJSONObject("cart_page").getJSONObject(pageSection);
        target.put(key, value);
    }
}
