/*
 * Robolectric tests that drive the client profile screen through AppDriver's launch, click and
 * settle helpers, then check its views, dialogs, toasts and started intents, together with the
 * PreferenceStore values, static Constants, AppConfig and UserManager state it changes and the
 * requests captured by the inherited backend. Many tests open the screen twice, and the second
 * launch sees what the first left in preferences. requests() drains the recorded queue, so each
 * call reports only what arrived since the previous one. A click must be followed by settle before
 * anything is asserted.
 */
package com.qualaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.TextView;

import com.hurgiofficial.R;
import com.qualaro.integrations.agora.ui.activity.AgoraLiveBroadcastActivity;
import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.robin.database.LocalDatabase;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;
import com.qualaro.robin.kotlin.ui.appanalytics.activity.AppAnalyticsActivityKt;
import com.qualaro.robin.kotlin.ui.clientprofile.activity.ClientProfileActivityKt;
import com.qualaro.robin.kotlin.ui.clientprofile.activity.PushNotificationActivity;
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewActivityKt;
import com.qualaro.robin.kotlin.ui.preview.activity.PreviewSearchListActivity;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.core.model.AppConfig;
import app.core.model.Constants;
import app.core.model.Product;
import app.core.model.UserManager;
import io.intercom.android.sdk.Injector;
import io.intercom.android.sdk.Intercom;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The store owner's client profile, started as ClientProfileActivityKt with an APP_ID extra. */
@RunWith(RobolectricTestRunner.class)
public class ClientProfileScreenTest extends BackendTest {

    /**
     * Preference key that the tests set to true to put the screen into developer mode.
     */
    private static final String DEV_MODE = "IS DEVELOPER MODE ENABLED";
    /**
     * Robolectric's application, used for string resources, permission and package-manager
     * shadows, and the cart database.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Every call creates a fresh activity, but preferences and static fields keep the values
     * earlier launches wrote, and several tests depend on that.
     */
    private static Activity open(String appId) {
        return AppDriver.launch(ClientProfileActivityKt.class, new Intent().putExtra("APP_ID", appId));
    }

    private static View view(Activity screen, int id) {
        return screen.findViewById(id);
    }

    private static void click(Activity screen, int id) {
        // Settling afterwards lets whatever the click posted (dialogs, requests, started
        // activities) run before the caller asserts.
        view(screen, id).performClick();
        AppDriver.settle();
    }

    private static Intent next(Activity screen) {
        // Consumes the intent it returns, so the next call yields the following one, or null once
        // none is left.
        return shadowOf(screen).getNextStartedActivity();
    }

    private static Intercom.Visibility launcher() {
        // Reads the visibility from the Intercom SDK's own store instead of from a view, so
        // assertions follow what the screen told the SDK.
        return Injector.get().getStore().state().overlayState().launcherVisibility();
    }

    /** The paths the backend was asked for since the last call. */
    private List<String> requests() throws InterruptedException {
        // Each entry is "METHOD path", for example "GET /v1/app/details?appId=demo-shop".
        List<String> paths = new ArrayList<>();
        // A zero timeout returns null as soon as the queue is empty, so the loop never waits for
        // requests that might still come.
        for (RecordedRequest r; (r = backend.takeRequest(0, TimeUnit.MILLISECONDS)) != null; ) {
            paths.add(r.getMethod() + " " + r.getPath());
        }
        return paths;
    }

    @Test
    public void fetchedDetailsAreShownSavedAndShownAgainFromTheSave() throws Exception {
        // The first launch has nothing saved and has to fetch the details for the extra's app id.
        Activity screen = open("demo-shop");
        String texts = AppDriver.texts(screen.getWindow().getDecorView());
        // Only the start of the joined texts is checked, because more rows follow the website
        // line.
        assertTrue(texts, texts.startsWith("Demo Shop\nDana Owner\nowner@demo-shop.example\nhttps://demo-shop.example\n"));
        assertEquals("demo-shop", Constants.APP_ID);
        // The response's APCP id is stored in preferences along with the details.
        assertEquals("apcp-1001", PreferenceStore.INSTANCE.get("APCP_ID", ""));
        assertTrue(requests().contains("GET /v1/app/details?appId=demo-shop"));

        // Clearing the id means the "demo-shop" check further down can only pass if the screen
        // sets it again from the saved details.
        Constants.APP_ID = "";
        screen = open("woo-shop");
        // Because details are saved, the "woo-shop" extra triggers no fetch, and the demo-shop
        // name and description stay on screen.
        assertFalse(requests().contains("GET /v1/app/details?appId=woo-shop"));
        assertEquals("Demo Shop", ((TextView) view(screen, R.id.tvClientProfileAppName)).getText().toString());
        assertEquals("Fresh groceries delivered to your door",
                ((TextView) view(screen, R.id.tvClientProfileDesc)).getText().toString());
        assertEquals(View.VISIBLE, view(screen, R.id.tvClientProfileDesc).getVisibility());
        assertEquals("demo-shop", Constants.APP_ID);
    }

    @Test
    public void detailsErrors() {
        // offline: the retry dialog, whose retry fetches
        AppDriver.setOnline(false);
        // Opening while offline shows the no-internet dialog in place of a fetch.
        Activity screen = open("demo-shop");
        assertEquals(app.getString(R.string.no_internet_message), AppDriver.dialogMessage());
        AppDriver.setOnline(true);
        // The positive button retries, and since the app is online again the retry fetches and
        // fills in the name.
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Demo Shop", ((TextView) view(screen, R.id.tvClientProfileAppName)).getText().toString());

        // any other error shows nothing
        PreferenceStore.INSTANCE.remove("APP NAME");
        // Clears the retry dialog left over from above, so a null result shows that this launch
        // opened none.
        ShadowDialog.reset();
        screen = open("no-such-app");
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("", ((TextView) view(screen, R.id.tvClientProfileAppName)).getText().toString());
    }

    @Test
    public void savedEmptyDescriptionHidesItsRow() {
        // This launch saves woo-shop's details, whose description is empty, and the next launch
        // shows them from the save.
        open("woo-shop");
        Activity screen = open("woo-shop");
        assertEquals("Woo Crafts", ((TextView) view(screen, R.id.tvClientProfileAppName)).getText().toString());
        assertEquals(View.GONE, view(screen, R.id.tvClientProfileDesc).getVisibility());
    }

    @Test
    public void developerModeShowsItsIdsAndSyncsNothing() throws Exception {
        PreferenceStore.INSTANCE.put(DEV_MODE, true);
        // Value that developer mode shows unchanged in the ids row.
        PreferenceStore.INSTANCE.put("sneak_peek_and_live_versions", "Live 12 / Sneak peek 13");
        Activity screen = open("demo-shop");
        TextView ids = (TextView) view(screen, R.id.tvClientProfileLiveAndSneakPeekId);
        assertEquals(View.VISIBLE, ids.getVisibility());
        assertEquals("Live 12 / Sneak peek 13", ids.getText().toString());
        // Developer mode dims the push row to 0.3 alpha instead of hiding it.
        assertEquals(0.3f, view(screen, R.id.llClientProfilePushNotification).getAlpha(), 0.001f);
        assertEquals(View.VISIBLE, view(screen, R.id.imgPlayStore).getVisibility());
        assertEquals("demo-shop", ((TextView) view(screen, R.id.tvClientProfileAppId)).getText().toString());
        // Developer mode skips the client-profile sync.
        assertFalse(requests().contains("POST /v1/app/client-profile"));
    }

    @Test
    public void ownerModeSyncsTheSavedProfileAndHidesDeveloperRows() throws Exception {
        open("demo-shop");
        assertTrue(ShadowLog.getLogsForTag("AppViewModel").isEmpty()); // nothing saved yet: refused
        // Owner mode honours this flag by hiding the push row.
        PreferenceStore.INSTANCE.put("HIDE PUSH NOTIFICATION TAB", true);
        // This second launch finds the details the first one saved, so the sync goes out and its
        // success is logged.
        Activity screen = open("demo-shop");
        assertTrue(requests().contains("POST /v1/app/client-profile"));
        assertTrue(ShadowLog.getLogsForTag("AppViewModel").get(0).msg.contains("success"));
        assertEquals(View.GONE, view(screen, R.id.imgPlayStore).getVisibility());
        assertEquals(View.GONE, view(screen, R.id.tvClientProfileAppId).getVisibility());
        assertEquals(View.GONE, view(screen, R.id.llClientProfilePushNotification).getVisibility());
    }

    @Test
    public void confirmedLogoutClearsTheSignedInSession() throws Exception {
        // A cart line and a signed-in user exist before logout so the confirmed path can be shown
        // to clear both.
        DatabaseHelper.addToCart(product(), "cart-1", app);
        UserManager.initCurrentUserForLogin(new JSONObject().put("id", "1001").put("email", "alice@example.com"));
        Activity screen = open("demo-shop");
        AppConfig.guestCheckoutEnabled = true;
        PreferenceStore.INSTANCE.put("CustomerPassword", "alice-pass-1");

        click(screen, R.id.imgClientProfileLogout);
        // Cancelling keeps the user and starts nothing.
        AppDriver.click(DialogInterface.BUTTON_NEGATIVE);
        assertNotNull(UserManager.getCurrentUser());
        assertNull(next(screen));

        click(screen, R.id.imgClientProfileLogout);
        assertEquals(app.getString(R.string.logout_warning_message), AppDriver.dialogMessage());
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertNull(UserManager.getCurrentUser());
        assertEquals(0, cartSize());
        assertFalse(AppConfig.guestCheckoutEnabled);
        // After logout the name key is gone entirely (the default comes back), while the app id
        // and password keys hold empty strings.
        assertEquals("none", PreferenceStore.INSTANCE.get("APP NAME", "none"));
        assertEquals("", PreferenceStore.INSTANCE.get("APP ID", "none"));
        assertEquals("", PreferenceStore.INSTANCE.get("CustomerPassword", "none"));
        // Logout writes the app version key, and "8" is the value this test expects there.
        assertEquals("8", PreferenceStore.INSTANCE.get("APP VERSION", ""));
        assertEquals(Intercom.Visibility.GONE, launcher());
        // A confirmed logout goes to the preview screen and finishes this one.
        assertEquals(PreviewActivityKt.class.getName(), next(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void developerLogoutNeedsNoConfirmAndKeepsTablesWithoutACustomer() {
        DatabaseHelper.addToCart(product(), "cart-1", app);
        PreferenceStore.INSTANCE.put(DEV_MODE, true);
        Activity screen = open("demo-shop");
        click(screen, R.id.imgClientProfileLogout);
        // In developer mode logout shows no confirmation dialog.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(PreviewSearchListActivity.class.getName(), next(screen).getComponent().getClassName());
        // The cart line added above survives developer logout.
        assertEquals(1, cartSize());
        assertEquals("none", PreferenceStore.INSTANCE.get("APP NAME", "none"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void liveBroadcastRetriesOfflineThenReloadsTheConfigurationAndOpens() throws Exception {
        // With both permissions granted up front, the click skips the permission request and goes
        // straight to the connectivity check.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity screen = open("demo-shop");
        // Drains the requests made at launch so the later list holds only what the retry sends.
        requests();
        AppDriver.setOnline(false);
        click(screen, R.id.tvClientProfileOpenLiveBroadcast);
        assertEquals(app.getString(R.string.no_internet_message), AppDriver.dialogMessage());
        AppDriver.setOnline(true);
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        // The retry sends exactly one config request, and the reloaded configuration turns guest
        // checkout on before the broadcast screen opens.
        assertEquals(List.of("GET /v1/app/config?appId=demo-shop"), requests());
        assertTrue(AppConfig.guestCheckoutEnabled);
        assertEquals(AgoraLiveBroadcastActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    @Test
    public void liveBroadcastAsksForCameraAndMicrophone() {
        // Denied up front so that each click has to ask for both permissions.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        Activity screen = open("demo-shop");
        int granted = PackageManager.PERMISSION_GRANTED;
        int denied = PackageManager.PERMISSION_DENIED;

        // one denied: the permission message, nothing opens
        ShadowActivity.PermissionsRequest asked = answerPermissions(screen, granted, denied);
        assertEquals(List.of(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), List.of(asked.requestedPermissions));
        assertEquals(app.getString(R.string.str_live_video_permission), AppDriver.toast());
        assertNull(next(screen));

        // all granted: it opens
        answerPermissions(screen, granted, granted);
        assertEquals(AgoraLiveBroadcastActivity.class.getName(), next(screen).getComponent().getClassName());
    }

    /** Clicks live broadcast and answers the permission request it makes (CAMERA, RECORD_AUDIO). */
    private ShadowActivity.PermissionsRequest answerPermissions(Activity screen, int camera, int audio) {
        click(screen, R.id.tvClientProfileOpenLiveBroadcast);
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        // Takes the permission request off the started-intent queue, so the caller's next() sees
        // only what the screen starts after the result.
        next(screen); // the system's permission dialog
        // Grants are applied to the application before the callback so that a permission check
        // inside it agrees with the results passed in; denied ones stay denied from the test's
        // setup.
        if (camera == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        if (audio == PackageManager.PERMISSION_GRANTED) shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        screen.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{camera, audio});
        AppDriver.settle();
        return asked;
    }

    @Test
    public void pushAnalyticsAndSplashOpenTheirScreens() {
        // Online and in owner mode, so each button goes straight to its screen.
        Activity screen = open("demo-shop");
        click(screen, R.id.tvClientProfileSubmitPushNotification);
        assertEquals(PushNotificationActivity.class.getName(), next(screen).getComponent().getClassName());
        click(screen, R.id.tvClientProfileAppAnalytics);
        assertEquals(AppAnalyticsActivityKt.class.getName(), next(screen).getComponent().getClassName());
        click(screen, R.id.tvClientProfileOpenSplash);
        Intent splash = next(screen);
        assertEquals(SplashActivityKt.class.getName(), splash.getComponent().getClassName());
        // The default of true means false here proves the screen put the flag in explicitly.
        assertFalse(splash.getBooleanExtra("preview", true));
        assertEquals("demo-shop", splash.getStringExtra("APP_ID"));
    }

    @Test
    public void pushIsDisabledInDeveloperModeAndEachScreenOfflineOffersRetry() {
        PreferenceStore.INSTANCE.put(DEV_MODE, true);
        Activity screen = open("demo-shop");
        click(screen, R.id.tvClientProfileSubmitPushNotification);
        // In developer mode push only shows a toast and starts nothing.
        assertEquals(app.getString(R.string.str_push_notification_disabled), AppDriver.toast());
        assertNull(next(screen));

        PreferenceStore.INSTANCE.put(DEV_MODE, false);
        AppDriver.setOnline(false);
        for (int id : new int[]{R.id.tvClientProfileSubmitPushNotification, R.id.tvClientProfileAppAnalytics,
                R.id.tvClientProfileOpenSplash}) {
            // Reset so the message read next comes from this click's dialog and not the previous
            // one.
            ShadowDialog.reset();
            click(screen, id);
            assertEquals(app.getString(R.string.no_internet_message), AppDriver.dialogMessage());
            // The negative button dismisses without retrying, so none of the three screens starts.
            AppDriver.click(DialogInterface.BUTTON_NEGATIVE);
        }
        assertNull(next(screen));
    }

    @Test
    public void playStoreOpensASavedLinkAndRefusesAnEmptyOrBrokenOne() {
        // A single browser activity that resolves https VIEW intents.
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, web);
        // Once activities are checked, starting an intent nothing resolves fails, so an intent
        // opened here must have resolved to the registered browser.
        shadowOf(app).checkActivities(true);
        PreferenceStore.INSTANCE.put(DEV_MODE, true);
        Activity screen = open("demo-shop");

        // The link saved when the screen opened in developer mode is opened as a VIEW intent.
        click(screen, R.id.imgPlayStore);
        Intent opened = next(screen);
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://demo-shop.example/android", opened.getDataString());

        // An empty link and one with no scheme are both refused with a toast, and nothing is
        // started.
        for (String link : new String[]{"", "demo-shop android"}) {
            PreferenceStore.INSTANCE.put("PLAY STORE LINK", link);
            ShadowToast.reset();
            click(screen, R.id.imgPlayStore);
            assertEquals(app.getString(R.string.invalid_play_store_link), AppDriver.toast());
            assertNull(next(screen));
        }
    }

    @Test
    public void intercomLauncherShowsOnResumeAndHidesBeforeEachScreen() {
        Activity screen = open("demo-shop");
        assertEquals(Intercom.Visibility.VISIBLE, launcher());
        for (int id : new int[]{R.id.tvClientProfileSubmitPushNotification, R.id.tvClientProfileAppAnalytics,
                R.id.tvClientProfileOpenSplash}) {
            click(screen, id);
            assertEquals(Intercom.Visibility.GONE, launcher());
            assertNotNull(next(screen));
            // Sets the launcher back to visible so that GONE on the next loop can come only from
            // that click.
            Intercom.client().setLauncherVisibility(Intercom.Visibility.VISIBLE);
        }
    }

    /**
     * Opens and closes its own database handle just to count the cart lines, using the same empty
     * second argument the other cart reads use.
     */
    private int cartSize() {
        LocalDatabase db = new LocalDatabase(app);
        int size = DatabaseHelper.getCartItems(db, "").size();
        db.close();
        return size;
    }

    /**
     * The smallest product the cart accepts here; customAttributes is an empty object because the
     * cart stores a product's attributes with it.
     */
    private static Product product() {
        Product p = new Product();
        p.productID = "p1";
        p.name = "Ring";
        p.customAttributes = new JSONObject();
        return p;
    }
}
