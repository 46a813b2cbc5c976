/*
 * Exercises the login screen, opened either on the home screen's account tab or as its own
 * activity, against the mock `backend` that `BackendTest` provides. Every test starts the app for
 * a shop with `AppDriver.startApp` before it changes `AppConfig` or `PreferenceStore`. `open`
 * builds the launch intent and `submit` fills the form and clicks the button. `signInFrom` and
 * `attempt` then drain the main looper and give it another 1000 ms, and only then read the next
 * started screen or the last toast. The `button` field carries the last submitted button from
 * `signInFrom` into the checks on its icons.
 */
package com.qualaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;
import com.hurgiofficial.R;
import com.qualaro.robin.activity.BrowserActivity;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.MyAddressActivity;
import com.qualaro.robin.activity.NewAddressActivity;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.activity.RegisterActivity;
import com.qualaro.robin.fragment.MainFragment;
import com.qualaro.robin.kotlin.integrations.liveVideo.audienceView.activity.AudienceLiveVideoActivity;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.robin.kotlin.ui.myaccount.fragment.MyAccountFragmentKt;
import com.qualaro.robin.kotlin.ui.resetpassword.activity.ResetPasswordActivityKt;
import com.qualaro.widget.other.RobinLoadingButton;

import java.time.Duration;
import java.util.concurrent.TimeUnit;

import app.core.model.AppConfig;
import app.core.model.Constants;
import app.core.model.UserManager;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login screen: sign-in, its refusals, register, guest checkout, reset password, set-up. */
@RunWith(RobolectricTestRunner.class)
public class LoginScreenTest extends BackendTest {

    /**
     * The toast for a refused login in two cases: the backend's limit after five wrong passwords
     * for one email, and the screen's own stop after ten failed tries, when nothing is sent.
     */
    private static final String LIMIT = "Too many tries, please wait a while";
    /**
     * Set by `signInFrom` and by `incompleteFormsAreRefusedWithoutAsking`, so the icon shown in
     * the button's child at index 1 can be checked after a success or a refusal.
     */
    private RobinLoadingButton button;

    @Test
    public void accountTabSignsInLoadsRewardsAndShowsMyAccount() {
        // The flags are set only after `startApp`, so they are in place when the login runs.
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppConfig.rewardifyFlagEnabled = true;
        PreferenceStore.INSTANCE.put("COUPON_APPLIED", true);
        // The home screen's first fragment must be the `MainFragment`; the cast fails otherwise.
        MainFragment main = (MainFragment) home.getSupportFragmentManager().getFragments().get(0);
        main.selectTab(MainFragment.TAB_ACCOUNT);
        View login = main.getScreen(MainFragment.TAB_ACCOUNT).requireView();
        // Opened from the account tab rather than the cart, the screen hides the guest checkout
        // row.
        assertEquals(View.GONE, login.findViewById(R.id.llGuest).getVisibility());

        // Here `submit` gets the fragment's root view; the activity tests pass
        // `android.R.id.content`.
        submit(login, "alice@example.com", "alice-pass-1");
        AppDriver.settle();
        assertTrue(main.getScreen(MainFragment.TAB_ACCOUNT) instanceof MyAccountFragmentKt);
        UserManager user = UserManager.getCurrentUser();
        assertEquals("1001", user.id);
        assertEquals(120f, user.currentRewardPoints, 0f);
        // Sign-in stores the customer id under the key "USER ID".
        assertEquals("1001", PreferenceStore.INSTANCE.get("USER ID", ""));
        // The password is not kept on the device
        assertEquals("none", PreferenceStore.INSTANCE.get("USER PASSWORD", "none"));
        assertEquals("none", PreferenceStore.INSTANCE.get("CustomerPassword", "none"));
        // Signing in resets `COUPON_APPLIED` to false, although the test set it to true
        // beforehand.
        assertEquals(false, PreferenceStore.INSTANCE.get("COUPON_APPLIED", true));

        // Signed out again, the login screen offers the saved email
        UserManager.logoutUser();
        // `refresh` picks the account screen again, and with nobody signed in that is the login
        // screen.
        main.refresh();
        View again = main.getScreen(MainFragment.TAB_ACCOUNT).requireView();
        assertEquals("alice@example.com", text(again, R.id.tiEtEmail));
    }

    @Test
    public void cartLoginGoesOnByTheCustomersAddressesAndTheAccountTabShowsMyAccount() {
        HomeActivity home = AppDriver.startApp("demo-shop");
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        AppDriver.selectTab(home, MainFragment.TAB_CART);
        // Alice has a saved address, so a login from the cart goes on to the order summary.
        Intent next = signInFrom("cart", "alice@example.com", "alice-pass-1");
        assertEquals(OrderSummaryActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("cart", next.getStringExtra("source"));
        // After a successful login the button's second child shows the done icon; a refused form
        // shows the close icon.
        assertSame(button.getDoneIcon(), ((ImageView) button.getChildAt(1)).getDrawable());
        // The current order takes Alice's address as its shipping address.
        assertEquals("400 Market Road", AppConfig.getCurrentOrder().getShippingAddress().getAddress1());
        AppDriver.selectTab(home, MainFragment.TAB_ACCOUNT);
        assertTrue(AppDriver.bottomBar(home).getScreen(MainFragment.TAB_ACCOUNT) instanceof MyAccountFragmentKt);

        UserManager.logoutUser();
        // Bob has no address, so a cart login goes to `NewAddressActivity` and marks him as "New
        // User".
        next = signInFrom("cart", "bob@example.com", "bob-pass-2");
        assertEquals(NewAddressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("New User", next.getStringExtra("userDetail"));

        UserManager.logoutUser();
        // With the shipping address skipped, a customer without an address also goes straight to
        // the summary.
        AppConfig.getCurrentOrder().skipShippingAddress = true;
        next = signInFrom("cart", "bob@example.com", "bob-pass-2");
        assertEquals(OrderSummaryActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void otherPlatformsSignInThroughEmailLogin() throws Exception {
        // "woo-shop" uses the email-login endpoint instead of the path that "demo-shop" takes.
        AppDriver.startApp("woo-shop");
        Intent next = signInFrom("cart", "carol@example.com", "carol-pass-3");
        assertEquals(MyAddressActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("2001", UserManager.getCurrentUser().id);
        String path = null;
        // Drains every recorded request, 10 ms at most each, and keeps the last path, so the
        // email-login call must be the last request sent.
        for (RecordedRequest r; (r = backend.takeRequest(10, TimeUnit.MILLISECONDS)) != null; ) path = r.getPath();
        assertEquals("/v1/customer/email-login", path);
    }

    @Test
    public void otherSourcesOpenHomeOrTheLiveVideo() {
        AppDriver.startApp("demo-shop");
        // Without a source extra, the login opens the home screen.
        assertEquals(HomeActivity.class.getName(),
                signInFrom(null, "bob@example.com", "bob-pass-2").getComponent().getClassName());
        UserManager.logoutUser();
        assertEquals(AudienceLiveVideoActivity.class.getName(),
                signInFrom("live_video", "bob@example.com", "bob-pass-2").getComponent().getClassName());
    }

    @Test
    public void incompleteFormsAreRefusedWithoutAsking() {
        AppDriver.startApp("demo-shop");
        Activity login = open(null);
        // Snapshot of the request count; the assertion at the end proves that all three refusals
        // were decided on the device.
        int sent = backend.getRequestCount();
        // An email made only of spaces counts as empty.
        assertEquals("Please enter your email.", attempt(login, " ", "x"));
        button = login.findViewById(R.id.btn_login);
        assertSame(button.getCloseIcon(), ((ImageView) button.getChildAt(1)).getDrawable());
        assertEquals("Please enter your password.", attempt(login, "bob@example.com", ""));
        // An email without "@" is refused as invalid before anything is sent.
        assertEquals("Please enter a valid email.", attempt(login, "bob.example.com", "x"));
        assertEquals(sent, backend.getRequestCount());
    }

    @Test
    public void wrongPasswordsAreRefusedUntilTheBackendsLimit() {
        AppDriver.startApp("demo-shop");
        Activity login = open(null);
        // Five wrong passwords for one email each get the mismatch toast. The sixth try is refused
        // with `LIMIT` even with the right password.
        for (int i = 0; i < 5; i++) {
            assertEquals("That email and password do not match", attempt(login, "bob@example.com", "nope"));
        }
        assertEquals(LIMIT, attempt(login, "bob@example.com", "bob-pass-2"));
        assertNull(UserManager.getCurrentUser());
    }

    @Test
    public void afterTenFailedTriesNothingIsSent() {
        AppDriver.startApp("demo-shop");
        Activity login = open(null);
        // Ten failures under ten different emails are enough, so this stop counts tries on the
        // device, not per email.
        for (int i = 1; i <= 10; i++) attempt(login, "nobody" + i + "@example.com", "nope");
        int sent = backend.getRequestCount();
        assertEquals(LIMIT, attempt(login, "bob@example.com", "bob-pass-2"));
        assertEquals(sent, backend.getRequestCount());
        assertNull(UserManager.getCurrentUser());
    }

    @Test
    public void offlineLoginSignsInOnRetry() {
        AppDriver.startApp("demo-shop");
        Activity login = open(null);
        int sent = backend.getRequestCount();
        // While offline, the submit sends nothing. The positive button of the dialog it raises
        // tries again once the device is back online.
        AppDriver.setOnline(false);
        submit(login.findViewById(android.R.id.content), "bob@example.com", "bob-pass-2");
        AppDriver.settle();
        assertEquals(sent, backend.getRequestCount());
        AppDriver.setOnline(true);
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("1002", UserManager.getCurrentUser().id);
    }

    @Test
    public void cartOffersRegisterAndGuestCheckout() {
        AppDriver.startApp("demo-shop");
        // `clickIn` opens the screen from the cart, where the guest and register buttons are
        // shown.
        Activity login = clickIn(R.id.buttonGuest);
        assertTrue(login.isFinishing());
        Intent guest = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), guest.getComponent().getClassName());
        // The defaults given to `getBooleanExtra` are the opposite of the expected values, so
        // these checks also prove that both extras are set.
        assertFalse(guest.getBooleanExtra("isRegister", true));
        assertTrue(guest.getBooleanExtra("isGuest", false));
        assertEquals("cart", guest.getStringExtra("source"));

        login = clickIn(R.id.buttonRegister);
        assertTrue(login.isFinishing());
        Intent register = shadowOf(login).getNextStartedActivity();
        assertEquals(RegisterActivity.class.getName(), register.getComponent().getClassName());
        assertTrue(register.getBooleanExtra("isRegister", false));
        assertFalse(register.getBooleanExtra("isGuest", true));

        // Once the order has a web checkout URL, guest checkout opens that URL in
        // `BrowserActivity` instead of the register screen.
        AppConfig.getCurrentOrder().shopifyWebCheckoutURL = "https://demo-shop.example/checkouts/c1";
        Intent checkout = shadowOf(clickIn(R.id.buttonGuest)).getNextStartedActivity();
        assertEquals(BrowserActivity.class.getName(), checkout.getComponent().getClassName());
        assertEquals("https://demo-shop.example/checkouts/c1", checkout.getStringExtra("url"));
    }

    @Test
    public void resetPasswordOpensFromTheLoginScreen() {
        AppDriver.startApp("demo-shop");
        Activity login = open(null);
        login.findViewById(R.id.tvForgetPassword).performClick();
        Intent reset = shadowOf(login).getNextStartedActivity();
        assertEquals(ResetPasswordActivityKt.class.getName(), reset.getComponent().getClassName());
        assertEquals("LoginFragment", reset.getStringExtra("source"));
    }

    @Test
    public void screenTakesTheShopsLookAndTexts() {
        AppDriver.startApp("woo-shop");
        // The logo URL points at the mock backend so that its download shows up as a recorded
        // request.
        Constants.APP_LOGO_URL = backend.url("/woo-logo.png").toString();
        Activity login = open("cart");
        assertEquals("Your email", ((TextInputLayout) login.findViewById(R.id.tiLEmail)).getHint());
        assertEquals("Password", ((TextInputLayout) login.findViewById(R.id.tiLPassword)).getHint());
        assertEquals("Sign in", ((RobinLoadingButton) login.findViewById(R.id.btn_login)).getTitle());
        Spanned register = (Spanned) ((TextView) login.findViewById(R.id.buttonRegister)).getText();
        assertEquals("New here? Create an account", register.toString());
        ForegroundColorSpan[] spans = register.getSpans(0, register.length(), ForegroundColorSpan.class);
        // Only the tail of the register text is coloured. The span is as long as " Create an
        // account", leading space included.
        assertEquals(Color.parseColor("#6A1B9A"), spans[0].getForegroundColor());
        assertEquals(" Create an account".length(), register.getSpanEnd(spans[0]) - register.getSpanStart(spans[0]));
        // For "woo-shop" opened from the cart, the reset-password link, the guest row and the
        // social row are all hidden.
        for (int id : new int[]{R.id.tvForgetPassword, R.id.llGuest, R.id.llOrLoginWith}) {
            assertEquals(View.GONE, login.findViewById(id).getVisibility());
        }
        // Pumps until the backend has more than two requests, with 5000 as the limit, so the logo
        // request has time to arrive.
        AppDriver.pumpUntil(() -> backend.getRequestCount() > 2, 5000);
        boolean asked = false;
        try {
            for (RecordedRequest r; (r = backend.takeRequest(10, TimeUnit.MILLISECONDS)) != null; ) {
                asked |= r.getPath().equals("/woo-logo.png");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        assertTrue(asked);
    }

    private Activity open(String source) {
        Intent intent = new Intent();
        // A null source leaves the extra out entirely, which is the case the home and validation
        // tests rely on.
        if (source != null) intent.putExtra("source", source);
        return AppDriver.launch(LoginActivityKt.class, intent);
    }

    /** Signs in on a login screen opened from source; the screen it opens next. */
    private Intent signInFrom(String source, String email, String password) {
        Activity login = open(source);
        button = submit(login.findViewById(android.R.id.content), email, password);
        // Right after the click, before the looper runs, the button is already in its loading
        // state.
        assertTrue(button.isLoading());
        AppDriver.settle();
        // The screen is checked for finishing only after a further 1000 ms of main-looper time.
        advance(1000);
        assertTrue(login.isFinishing());
        // Each call takes the next queued intent off the shadow, so every call sees a fresh
        // answer.
        return shadowOf(login).getNextStartedActivity();
    }

    private Activity clickIn(int id) {
        Activity login = open("cart");
        login.findViewById(id).performClick();
        return login;
    }

    /** Fills the form and clicks the login button. */
    static RobinLoadingButton submit(View screen, String email, String password) {
        ((EditText) screen.findViewById(R.id.tiEtEmail)).setText(email);
        ((EditText) screen.findViewById(R.id.tiEtPassword)).setText(password);
        // The button is returned so callers can check its loading state and icons.
        RobinLoadingButton button = screen.findViewById(R.id.btn_login);
        button.performClick();
        return button;
    }

    /** A refused try: the toast it gave, once the button is back. */
    private String attempt(Activity login, String email, String password) {
        submit(login.findViewById(android.R.id.content), email, password);
        AppDriver.settle();
        advance(1000);
        // Once the looper is drained, the last toast shown holds the refusal text.
        return AppDriver.toast();
    }

    static void advance(long millis) {
        // Runs the main-looper tasks that fall due within the given time, then lets `AppDriver`
        // settle whatever they set off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        AppDriver.settle();
    }

    private static String text(View screen, int id) {
        // Reads an edit field's current text, used for the email the screen fills in itself.
        return ((EditText) screen.findViewById(id)).getText().toString();
    }
}
