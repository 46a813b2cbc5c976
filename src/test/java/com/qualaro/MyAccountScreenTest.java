/*
 * Checks the signed-in customer's account tab on the home screen against the mock backend's
 * customers: Alice has a phone, an address and orders, Bob has none, and Carol has a refunded
 * order. `account` starts "demo-shop", signs in through `AppDriver` and selects the tab. `screen`
 * then reads the account fragment's view, and `text`, `shown` and `color` read single views from
 * it. `requests` drains the backend's queue of recorded requests, so each call returns only what
 * was sent since the call before. Logout is clicked through the window's `logout_icon` and
 * answered through the dialog buttons by `AppDriver.click`.
 */
package com.qualaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.hurgiofficial.R;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.NewAddressActivity;
import com.qualaro.robin.activity.RewardsActivity;
import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.robin.database.LocalDatabase;
import com.qualaro.robin.fragment.MainFragment;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;
import com.qualaro.robin.kotlin.ui.login.fragment.LoginFragmentKt;
import com.qualaro.robin.kotlin.ui.myaddress.activity.MyAddressActivityKt;
import com.qualaro.robin.kotlin.ui.myorders.activity.MyOrdersActivityKt;
import com.qualaro.robin.kotlin.ui.prelandingpage.activity.PreLandingActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.model.AppConfig;
import app.core.model.Constants;
import app.core.model.Product;
import app.core.model.UserManager;
import core.shared.data.leaflet.LeafletStore;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** The signed-in customer's account tab: details, latest order, logout, links, looks, price testing. */
@RunWith(RobolectricTestRunner.class)
public class MyAccountScreenTest extends BackendTest {

    @Test
    public void showsTheCustomerTheirDefaultAddressAndTheLatestOrder() {
        // Alice has a phone, a default address without a second line, and a latest order.
        HomeActivity home = account("alice@example.com", "alice-pass-1");
        View v = screen(home);
        assertEquals("Alice Martin", text(v, R.id.tvUserDetailName));
        assertEquals("alice@example.com", text(v, R.id.tvUserDetailEmail));
        assertEquals("+1 555 0101", text(v, R.id.tvUserDetailPhone));
        assertEquals(View.VISIBLE, shown(v, R.id.phoneLayout));
        assertEquals("400 Market Road", text(v, R.id.tvAddressOne));
        assertEquals(View.GONE, shown(v, R.id.tvAddressTwo));
        assertEquals("Chicago", text(v, R.id.tvCity));
        assertEquals("60601", text(v, R.id.tvPincode));
        assertEquals(View.GONE, shown(v, R.id.llAddNewAddress));
        assertEquals(View.VISIBLE, shown(v, R.id.llMyAccountRecentOrder));
        assertEquals("#1003", text(v, R.id.tvOrderId));
        // The order date is shown as the backend gives it, with no formatting.
        assertEquals("2024-04-02T08:15:00Z", text(v, R.id.tvOrderDate));
        assertEquals("$64.90", text(v, R.id.tvOrderTotal));
        assertEquals("Awaiting payment", text(v, R.id.tvOrderStatus));
        // The status text is translated and coloured with the pending colour.
        assertEquals(color(R.color.order_status_pending), ((TextView) v.findViewById(R.id.tvOrderStatus)).getCurrentTextColor());

        // A default with a second line, chosen meanwhile, shows that line when the tab shows again
        PreferenceStore.INSTANCE.put("default_address", 0);
        AppDriver.selectTab(home, MainFragment.TAB_HOME);
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        assertEquals("Apt 4", text(v, R.id.tvAddressTwo));
        assertEquals(View.VISIBLE, shown(v, R.id.tvAddressTwo));
    }

    @Test
    public void withoutPhoneAddressOrOrdersTheRowsHideAndTheAddAddressRowShows() {
        // Bob has no phone, address or orders, so those rows hide and the add-address row takes
        // the address row's place.
        View bob = screen(account("bob@example.com", "bob-pass-2"));
        assertEquals(View.GONE, shown(bob, R.id.phoneLayout));
        assertEquals(View.GONE, shown(bob, R.id.llAddressDetail));
        assertEquals(View.VISIBLE, shown(bob, R.id.llAddNewAddress));
        assertEquals(View.GONE, shown(bob, R.id.llMyAccountRecentOrder));

        // An order without a translation key shows its own status, capitalised, in its colour
        View carol = screen(account("carol@example.com", "carol-pass-3"));
        // "Refunded" is the order's own status, shown with its first letter in upper case.
        assertEquals("Refunded", text(carol, R.id.tvOrderStatus));
        assertEquals(color(R.color.order_status_refunded), ((TextView) carol.findViewById(R.id.tvOrderStatus)).getCurrentTextColor());
    }

    @Test
    public void aFailedOrderFetchIsLoggedAndOfflineOffersARetry() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppDriver.signIn("alice@example.com", "alice-pass-1");
        // Going offline before the tab is selected leaves the details empty and raises the retry
        // dialog.
        AppDriver.setOnline(false);
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        View v = screen(home);
        assertEquals("", text(v, R.id.tvUserDetailName));
        AppDriver.setOnline(true);
        // With the backend shut down, the retry still fills in the name. The order request fails,
        // its row stays hidden and the failure is logged under the tag "Latest order : ".
        backend.shutdown();
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Alice Martin", text(v, R.id.tvUserDetailName));
        assertEquals(View.GONE, shown(v, R.id.llMyAccountRecentOrder));
        assertFalse(ShadowLog.getLogsForTag("Latest order : ").isEmpty());
    }

    @Test
    public void logoutFromTheBottomBarClearsTheSessionAndOpensHome() throws Exception {
        // CleverTap is switched on in `Constants` before the app starts and in `AppConfig` after
        // sign-in; the logout must log "user_logout" under the CleverTap tag.
        Constants.IS_CLEVERTAP_ENABLED = true;
        PreferenceStore store = PreferenceStore.INSTANCE;
        store.put("USER EMAIL", "alice@example.com");
        store.put("CHECKOUT_ID", "checkout-1");
        store.put("GOOGLE SOCIAL LOGIN", true);
        store.put("AUTO LOGIN", true);
        // A cart item added before startup makes the cart tab read "Cart (1)".
        DatabaseHelper.addToCart(product(), "cart-1", RuntimeEnvironment.getApplication());
        HomeActivity home = account("alice@example.com", "alice-pass-1");
        AppConfig.cleverTapEnabled = true;
        assertEquals("Cart (1)", AppDriver.cartTab(home));

        clickLogout(home);
        assertEquals("Are you sure you want to log out?",
                ((TextView) AppDriver.dialog().findViewById(android.R.id.message)).getText().toString());
        // The negative button keeps the customer and their stored email.
        AppDriver.click(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(UserManager.getCurrentUser());
        assertEquals("alice@example.com", store.get("USER EMAIL", ""));

        clickLogout(home);
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertNull(UserManager.getCurrentUser());
        assertEquals(MainFragment.TAB_HOME, AppDriver.bottomBar(home).getSelectedTab());
        // After logout the stored email becomes "" rather than being removed, `CHECKOUT_ID` is
        // removed, and `default_address` is reset to 0, not cleared, since its default here is -1.
        assertEquals("", store.get("USER EMAIL", "none"));
        assertEquals("none", store.get("CHECKOUT_ID", "none"));
        assertEquals(0, store.get("default_address", -1));
        assertEquals(false, store.get("GOOGLE SOCIAL LOGIN", true));
        assertEquals(false, store.get("AUTO LOGIN", true));
        LocalDatabase db = new LocalDatabase(home);
        // The cart table is emptied, so the cart tab loses its count.
        assertTrue(DatabaseHelper.getCartItems(db, "").isEmpty());
        db.close();
        assertEquals("Cart", AppDriver.cartTab(home));
        assertEquals("user_logout", ShadowLog.getLogsForTag("CleverTap").get(0).msg);
        // Logged out from a home screen opened from the bottom bar, the activity stays open and
        // returns to the home tab.
        assertFalse(home.isFinishing());
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        assertTrue(AppDriver.bottomBar(home).getScreen(MainFragment.TAB_ACCOUNT) instanceof LoginFragmentKt);
    }

    @Test
    public void logoutElsewhereOpensThePreLandingScreenWhenConfiguredAndFinishes() {
        AppDriver.startApp("demo-shop");
        // With onboarding enabled, logging out of a home screen opened from elsewhere starts
        // `PreLandingActivity` with `FLAG_ACTIVITY_CLEAR_TASK` and finishes. The tab is left on
        // the account screen.
        AppConfig.onboardPageEnabled = true;
        HomeActivity other = signedInElsewhere();
        clickLogout(other);
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        Intent next = shadowOf(other).getNextStartedActivity();
        assertEquals(PreLandingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        assertTrue(other.isFinishing());
        assertEquals(MainFragment.TAB_ACCOUNT, AppDriver.bottomBar(other).getSelectedTab());

        // With onboarding disabled, nothing is started, but the activity still finishes.
        AppConfig.onboardPageEnabled = false;
        other = signedInElsewhere();
        clickLogout(other);
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertNull(shadowOf(other).getNextStartedActivity());
        assertTrue(other.isFinishing());
    }

    @Test
    public void linksOpenOrdersRewardsAddressesAndNewAddress() {
        HomeActivity home = account("bob@example.com", "bob-pass-2");
        View v = screen(home);
        // `started` takes each intent off the queue, so each assertion sees the intent from the
        // click just before it.
        v.findViewById(R.id.my_orders_more_layout_in_myAccount).performClick();
        assertEquals(MyOrdersActivityKt.class.getName(), started(home).getComponent().getClassName());
        v.findViewById(R.id.my_rewards_more_layout_in_myAccount).performClick();
        assertEquals(RewardsActivity.class.getName(), started(home).getComponent().getClassName());
        v.findViewById(R.id.my_addresses_more_layout_in_myAccount).performClick();
        Intent addresses = started(home);
        assertEquals(MyAddressActivityKt.class.getName(), addresses.getComponent().getClassName());
        assertEquals("myaccount", addresses.getStringExtra("source"));
        v.findViewById(R.id.noDefaultAddressButtonTxt).performClick();
        Intent newAddress = started(home);
        assertEquals(NewAddressActivity.class.getName(), newAddress.getComponent().getClassName());
        assertEquals("myaccount", newAddress.getStringExtra("source"));
    }

    @Test
    public void rewardsCardSnowfallLabelsAndRadiiFollowTheConfiguration() {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppDriver.signIn("bob@example.com", "bob-pass-2");
        // Flits turns on the rewards card. With both themes on, Christmas wins, so the snowfall
        // shows and the valentine view stays hidden.
        AppConfig.flitsEnabled = true;
        AppConfig.christmasEnabled = true;
        AppConfig.valentineEnabled = true;
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        View v = screen(home);
        assertEquals(View.VISIBLE, shown(v, R.id.cvMyAccountRewards));
        assertEquals("My rewards", text(v, R.id.tvMyRewardsTitle));
        assertEquals(View.VISIBLE, shown(v, R.id.snowfallView));
        assertEquals(View.GONE, shown(v, R.id.snowfallViewValentine));
        assertEquals("Your orders", text(v, R.id.txtMyOrders));
        assertEquals("Order ID", text(v, R.id.txtOrderId));
        assertEquals(Color.parseColor("#2E7D32"), ((TextView) v.findViewById(R.id.noDefaultAddressButtonTxt)).getCurrentTextColor());
        // All four cards get a corner radius of 10.
        for (int card : new int[]{R.id.llUserDetails, R.id.cvMyAccountOrders, R.id.cvMyAccountDefaultAddress, R.id.cvMyAccountRewards}) {
            assertEquals(10f, ((CardView) v.findViewById(card)).getRadius(), 0f);
        }

        // Rewardify alone also keeps the rewards card visible. With Christmas off, the valentine
        // view shows.
        AppConfig.flitsEnabled = false;
        AppConfig.rewardifyFlagEnabled = true;
        AppConfig.christmasEnabled = false;
        v = reopen(home);
        assertEquals(View.VISIBLE, shown(v, R.id.cvMyAccountRewards));
        assertEquals(View.GONE, shown(v, R.id.snowfallView));
        assertEquals(View.VISIBLE, shown(v, R.id.snowfallViewValentine));

        // With neither rewards flag nor theme on, the card and the valentine view both hide.
        AppConfig.rewardifyFlagEnabled = false;
        AppConfig.valentineEnabled = false;
        v = reopen(home);
        assertEquals(View.GONE, shown(v, R.id.cvMyAccountRewards));
        assertEquals(View.GONE, shown(v, R.id.snowfallViewValentine));
    }

    @Test
    public void priceTestingRegistersTheDeviceOnceThenRenewsItsSession() throws Exception {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppDriver.signIn("alice@example.com", "alice-pass-1");
        AppConfig.isPriceTestingEnabled = true;
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        // Showing the tab with price testing on registers the device once and stores a device id
        // and a session token in `LeafletStore`.
        assertEquals(1, requests("/v4/priceTesting/register").size());
        String deviceId = LeafletStore.INSTANCE.getLeafletDeviceId(home);
        String token = LeafletStore.INSTANCE.getLeafletSessionToken(home);
        assertFalse(deviceId.isEmpty() || token.isEmpty());

        // The next reload asks for a session under the stored device id, sending the old token as
        // a bearer token. It keeps the device id and stores a new token.
        reopen(home);
        List<RecordedRequest> sessions = requests("/v4/priceTesting/" + deviceId + "?appId=demo-shop");
        assertEquals("Bearer " + token, sessions.get(0).getHeader("Authorization"));
        assertEquals(deviceId, LeafletStore.INSTANCE.getLeafletDeviceId(home));
        assertNotEquals(token, LeafletStore.INSTANCE.getLeafletSessionToken(home));
    }

    @Test
    public void hiddenItLoadsNothingShownItReloadsAndWithoutACustomerItSendsTheBarHome() throws Exception {
        AppDriver.startApp("demo-shop");
        AppDriver.signIn("alice@example.com", "alice-pass-1");
        // A second home screen built with Robolectric, separate from the one `startApp` returned,
        // so its lifecycle can be paused and resumed.
        ActivityController<HomeActivity> controller = Robolectric.buildActivity(HomeActivity.class).setup();
        HomeActivity home = controller.get();
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        // The logout item is visible only while the account tab is shown. On another tab it is
        // hidden or absent.
        assertTrue(logoutItem(home).isVisible());
        AppDriver.selectTab(home, MainFragment.TAB_HOME);
        MenuItem item = logoutItem(home);
        assertTrue(item == null || !item.isVisible());

        // Drains the orders requests sent so far, so the next two checks count only new ones.
        requests("/v1/orders");
        // A pause and resume while the home tab is shown loads no orders. Showing the account tab
        // again loads them once.
        controller.pause().resume();
        AppDriver.settle();
        assertTrue(requests("/v1/orders").isEmpty());
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        assertEquals(1, requests("/v1/orders").size());
        assertTrue(logoutItem(home).isVisible());

        AppDriver.selectTab(home, MainFragment.TAB_HOME);
        // With the customer logged out, selecting the account tab sends the bar back to home. Only
        // the next selection shows the login fragment.
        UserManager.logoutUser();
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        assertEquals(MainFragment.TAB_HOME, AppDriver.bottomBar(home).getSelectedTab());
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        assertTrue(AppDriver.bottomBar(home).getScreen(MainFragment.TAB_ACCOUNT) instanceof LoginFragmentKt);
    }

    /**
     * Starts "demo-shop", signs in and shows the account tab, which is the starting state for most
     * tests.
     */
    private static HomeActivity account(String email, String password) {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppDriver.signIn(email, password);
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        return home;
    }

    /** A home screen opened with a source extra other than the bottom bar, on its account tab. */
    private static HomeActivity signedInElsewhere() {
        AppDriver.signIn("alice@example.com", "alice-pass-1");
        // The "push" source marks this home screen as not opened from the bottom bar, which
        // changes what logout does.
        HomeActivity home = AppDriver.launch(HomeActivity.class, new Intent().putExtra("source", "push"));
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        return home;
    }

    /** The account screen re-picked, as after a login. */
    private static View reopen(HomeActivity home) {
        AppDriver.bottomBar(home).refresh();
        AppDriver.settle();
        return screen(home);
    }

    private static View screen(HomeActivity home) {
        // `requireView` throws if the account screen has no view yet, so callers must select the
        // tab first.
        return AppDriver.bottomBar(home).getScreen(MainFragment.TAB_ACCOUNT).requireView();
    }

    private static MenuItem logoutItem(HomeActivity home) {
        // The options menu may have no logout item at all, so callers must allow for null.
        return shadowOf(home).getOptionsMenu().findItem(R.id.logout_icon);
    }

    private static void clickLogout(HomeActivity home) {
        // The icon is searched across the whole window, not the fragment view, because it lives in
        // the options menu; the settle lets the confirmation dialog appear.
        home.getWindow().getDecorView().findViewById(R.id.logout_icon).performClick();
        AppDriver.settle();
    }

    private static Intent started(HomeActivity home) {
        return shadowOf(home).getNextStartedActivity();
    }

    /** The requests for paths starting with `path` since the last call. */
    private List<RecordedRequest> requests(String path) throws InterruptedException {
        List<RecordedRequest> found = new ArrayList<>();
        // A zero timeout returns null as soon as the queue is empty. Every request is taken off
        // the queue, and those that don't match are dropped.
        for (RecordedRequest r; (r = backend.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            if (r.getPath().startsWith(path)) found.add(r);
        }
        return found;
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static int shown(View v, int id) {
        return v.findViewById(id).getVisibility();
    }

    private static int color(int id) {
        return ContextCompat.getColor(RuntimeEnvironment.getApplication(), id);
    }

    private static Product product() {
        // A minimal cart product; `customAttributes` is set to an empty object instead of being
        // left null.
        Product p = new Product();
        p.productID = "p1";
        p.optionString = "v1";
        p.name = "Ring";
        p.customAttributes = new JSONObject();
        return p;
    }
}
