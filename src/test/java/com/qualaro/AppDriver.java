/*
 * Drives the app's real activities under Robolectric against a MockWebServer started by
 * BackendStub. startBackend resets static app state and puts Constants' public static fields back
 * to the values seen first, so each test begins alike; startApp launches the splash and follows
 * the activity it opens. Every acting helper ends with settle, which idles the main looper until
 * ApiClient's OkHttp client has no running call and the looper is idle, for up to 10 seconds. The
 * other helpers read what is on screen (texts, dialogs, toasts), tap views by their text, edit the
 * backend's per-app JSON configuration and read the requests it received.
 */
package com.qualaro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.OrderSummaryActivity;
import com.qualaro.robin.activity.StoreListActivity;
import com.qualaro.robin.database.DatabaseHelper;
import com.qualaro.robin.fragment.CartFragmentNew;
import com.qualaro.robin.fragment.MainFragment;
import com.qualaro.robin.kotlin.MyApplicationKt;
import com.qualaro.robin.kotlin.data.viewmodel.LoginViewModel;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;
import com.qualaro.robin.network.ApiClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.core.model.AppConfig;
import app.core.model.Constants;
import app.core.model.Product;
import app.core.model.UserManager;
import okhttp3.OkHttpClient;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import org.json.JSONObject;
import stubs.BackendStub;

import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Runs the app's activities under Robolectric against the backend stand-in, as a person would:
 * starts an activity, lets the main looper and the network settle, and follows the activities it
 * opens.
 */
public final class AppDriver {

    /**
     * Filled once, on the first startBackend, and kept for the whole JVM, so the values put back
     * are those Constants held at that moment.
     */
    private static final Map<Field, Object> CONSTANT_DEFAULTS = new HashMap<>();

    private AppDriver() {
    }

    /** Resets the app's static state and starts a fresh backend stand-in pointed at by the app. */
    public static MockWebServer startBackend() throws IOException {
        // Runs first, so values changed by an earlier test in the same JVM do not carry over into
        // this one.
        restoreConstants();
        AppConfig.clearInstance();
        UserManager.logoutUser();
        OrderSummaryActivity.discountCode = null;
        StoreListActivity.selectedStoreId = "";
        StoreListActivity.selectedStoreName = "";
        StoreListActivity.selectedStoreAddress = null;
        return BackendStub.start();
    }

    private static void restoreConstants() {
        try {
            if (CONSTANT_DEFAULTS.isEmpty()) {
                // getFields returns public fields only, and final ones are skipped because
                // Field.set throws on them.
                for (Field f : Constants.class.getFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        CONSTANT_DEFAULTS.put(f, f.get(null));
                    }
                }
            }
            for (Map.Entry<Field, Object> e : CONSTANT_DEFAULTS.entrySet()) {
                // Puts back the same object references, not copies.
                e.getKey().set(null, e.getValue());
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The app from its launcher: the splash loads appId's configuration, then home opens. */
    public static HomeActivity startApp(String appId) {
        // Null when the splash opened no activity; any first activity other than HomeActivity
        // makes the cast throw.
        return (HomeActivity) follow(launch(SplashActivityKt.class, new Intent().putExtra("APP_ID", appId)));
    }

    public static <T extends Activity> T launch(Class<T> type, Intent intent) {
        // setup runs create, start, post-create, resume and visible before the settle.
        T activity = Robolectric.buildActivity(type, intent).setup().get();
        settle();
        return activity;
    }

    /** The activity that `from` opened last, started and settled; null when it opened none. */
    public static Activity follow(Activity from) {
        // Robolectric consumes the intent it returns, so the same intent is not followed twice.
        Intent next = shadowOf(from).getNextStartedActivity();
        // An implicit intent without a component also counts as nothing to follow.
        if (next == null || next.getComponent() == null) return null;
        try {
            Class<? extends Activity> type =
                    Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            return launch(type, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs the main looper until no backend call is in flight and nothing is left to run. */
    public static void settle() {
        // Both must hold at once: a finished call posts its result to the looper, and running that
        // can start another call. After 10 seconds it stops waiting without failing.
        pumpUntil(() -> runningCalls() == 0 && shadowOf(Looper.getMainLooper()).isIdle(), 10_000);
        // One last idle runs anything posted after the final check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pumpUntil(BooleanSupplier done, long timeoutMillis) {
        // Measured in wall-clock time, since the loop really sleeps while OkHttp works on its own
        // threads.
        long end = System.currentTimeMillis() + timeoutMillis;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            // On timeout it just returns, so a test only notices through its later checks.
            if (done.getAsBoolean() || System.currentTimeMillis() > end) return;
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set and stops waiting.
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    private static int runningCalls() {
        try {
            // Reads ApiClient's static client field by reflection; a renamed field ends in
            // IllegalStateException.
            Field f = ApiClient.class.getDeclaredField("client");
            f.setAccessible(true);
            // Counts calls the dispatcher is executing; queued calls are not included.
            return ((OkHttpClient) f.get(null)).dispatcher().runningCallsCount();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Turns the device's network on or off, as ConnectivityManager reports it. */
    public static void setOnline(boolean online) {
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network reads as offline; online is a connected Wi-Fi network.
        shadowOf(manager).setActiveNetworkInfo(online ? ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true,
                NetworkInfo.State.CONNECTED) : null);
    }

    /** The dialog shown last (the app's dialogs are AppCompat ones). */
    public static androidx.appcompat.app.AlertDialog dialog() {
        return (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Clicks a button (DialogInterface.BUTTON_POSITIVE, ...) of the dialog shown last, then settles. */
    public static void click(int button) {
        // Throws when no dialog was shown or the latest one is not an AppCompat dialog.
        dialog().getButton(button).performClick();
        settle();
    }

    public static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    /** The texts of the visible text views under `view`, one a line. */
    public static String texts(View view) {
        StringBuilder out = new StringBuilder();
        collect(view, out);
        return out.toString();
    }

    private static void collect(View view, StringBuilder out) {
        // A view that is not VISIBLE hides its whole subtree, so INVISIBLE and GONE branches are
        // skipped.
        if (view.getVisibility() != View.VISIBLE) return;
        // Empty texts are left out, so the result has no blank lines; buttons count, being text
        // views.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out);
        }
    }

    /** Lays the window out at 1080x1920 and writes it as a PNG. */
    public static void screenshot(Activity activity, File file) throws IOException {
        View root = activity.getWindow().getDecorView();
        // Exact specs force the 1080x1920 size whatever the window reports.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // Creates missing folders; a bare file name with no parent folder throws here.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    /** Signs in through the login screen's view model (POST /v1/customer/login), then settles. */
    public static void signIn(String email, String password) {
        new LoginViewModel(RuntimeEnvironment.getApplication())
                .login(email, password, user -> null, e -> {
                    throw new AssertionError(e.getMessage());
                });
        settle();
    }

    /** The bottom bar of a home screen. */
    public static MainFragment bottomBar(HomeActivity home) {
        // Any other fragment in the content view makes the cast throw.
        return (MainFragment) home.getSupportFragmentManager().findFragmentById(android.R.id.content);
    }

    /** The label of the bottom bar's cart tab. */
    public static String cartTab(HomeActivity home) {
        // Child 1 of the fragment's root is taken as the bar, and its child at TAB_CART as the
        // cart tab's text view.
        ViewGroup bar = (ViewGroup) ((ViewGroup) bottomBar(home).getView()).getChildAt(1);
        return ((TextView) bar.getChildAt(MainFragment.TAB_CART)).getText().toString();
    }

    /** Selects a tab of the home screen's bottom bar, then settles. */
    public static void selectTab(HomeActivity home, int tab) {
        bottomBar(home).selectTab(tab);
        settle();
    }

    /** The stand-in's configuration of appId ("app_config", "constants", "pages", ...): change it before startApp. */
    public static JSONObject shopConfig(MockWebServer backend, String appId) {
        return ((BackendStub) backend.getDispatcher()).config(appId);
    }

    /** Selects home's cart tab and returns its screen. */
    public static CartFragmentNew openCart(HomeActivity home) {
        selectTab(home, MainFragment.TAB_CART);
        return (CartFragmentNew) bottomBar(home).getScreen(MainFragment.TAB_CART);
    }

    /** The message of the dialog shown last (framework or AppCompat). */
    public static String dialogMessage() {
        // Alert dialogs of both kinds put their message in android.R.id.message; a dialog without
        // it makes this throw.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    /** The JSON bodies of the requests to path that the stand-in got since the last call (which drains them all). */
    public static List<JSONObject> sent(MockWebServer backend, String path) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        // With a zero timeout takeRequest returns null at once when nothing is queued, which ends
        // the loop; requests to other paths are taken too and are not kept for later calls.
        for (RecordedRequest r; (r = backend.takeRequest(0, TimeUnit.SECONDS)) != null; ) {
            // startsWith also matches query strings and longer paths: "/v1/cart" matches
            // "/v1/cart/items".
            if (r.getPath().startsWith(path)) {
                String text = r.getBody().readUtf8();
                // An empty body, as a GET has, becomes an empty JSON object.
                bodies.add(text.isEmpty() ? new JSONObject() : new JSONObject(text));
            }
        }
        return bodies;
    }

    /** Lays the activity out at 1080x1920, clicks the first visible view showing text, then settles. */
    public static void tap(Activity activity, String text) {
        View root = activity.getWindow().getDecorView();
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        // Layout comes first so list and recycler views have created their rows before the search.
        root.layout(0, 0, 1080, 1920);
        View found = find(root, text);
        if (found == null) throw new AssertionError("Nothing shows " + text);
        // performClick runs only the found view's own listener; a label inside a clickable parent
        // does nothing unless it has one.
        found.performClick();
        settle();
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Exact, case-sensitive match, checked before the children, so the first hit in
        // depth-first order wins.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = find(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Puts a line into the cart database as a product screen does. */
    public static Product addToCart(String productId, String variantId, String name, String option,
                                    int quantity, float price, float retailPrice) {
        Product line = new Product();
        line.productID = productId;
        line.optionString = variantId;
        line.name = name;
        line.optionTitle = option;
        line.quantity = quantity;
        line.sellingPrice = price;
        line.originalSellingPrice = price;
        line.retailPrice = retailPrice;
        DatabaseHelper.addToCart(line, MyApplicationKt.application.getSessionManager().getCartId(),
                RuntimeEnvironment.getApplication());
        return line;
    }

    /** Sets name in a section ("app_config", "constants", ...) of the stand-in's configuration of appId. */
    public static void configure(MockWebServer backend, String appId, String section, String name, Object value)
            throws JSONException {
        // Throws JSONException when the section is missing.
        shopConfig(backend, appId).getJSONObject(section).put(name, value);
    }

    /** Starts appId from the launcher, puts the lines in the cart and opens the cart tab. */
    public static CartFragmentNew openCart(String appId, Product... lines) {
        HomeActivity home = startApp(appId);
        for (Product line : lines) {
            DatabaseHelper.addToCart(line, MyApplicationKt.application.getSessionManager().getCartId(), home);
        }
        return openCart(home);
    }

    /** Back in `below` after the activity started over it closed: paused and resumed as Android does. */
    public static void backTo(Activity below) {
        // Only the lifecycle of below is run; the closed activity is not touched.
        ReflectionHelpers.callInstanceMethod(Activity.class, below, "performPause");
        ReflectionHelpers.callInstanceMethod(Activity.class, below, "performResume",
                ClassParameter.from(boolean.class, false), ClassParameter.from(String.class, "back"));
        settle();
    }
}
