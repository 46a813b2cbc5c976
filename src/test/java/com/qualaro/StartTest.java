/*
 * Each test launches the splash activity through AppDriver against the backend field inherited
 * from BackendTest. It then checks which activity the flow reaches and what it left in the static
 * fields of Constants, AppConfig and TranslationUtils.
 */
package com.qualaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;
import com.qualaro.utils.TranslationUtils;

import app.core.model.AppConfig;
import app.core.model.Constants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app's start: the launcher loads the app's configuration, applies it and opens home. */
@RunWith(RobolectricTestRunner.class)
public class StartTest extends BackendTest {

    @Test
    public void launcherAppliesTheConfigurationThenOpensHome() {
        // instanceof is false for null, so a flow that never leaves the splash fails this
        // assertion instead of throwing.
        Activity home = AppDriver.follow(AppDriver.launch(SplashActivityKt.class, new Intent()));
        assertTrue(home instanceof HomeActivity);
        assertEquals("Shopify", Constants.STORE_PLATFORM);
        assertEquals("#2E7D32", Constants.ACCENT_COLOR);
        assertEquals(200, Constants.ADD_NOTES_CHARACTER_MAX);
        assertTrue(AppConfig.guestCheckoutEnabled);
        assertTrue(Constants.DEFAULT_PAGES_JSON.has("cart_page"));
        assertEquals("Your basket", TranslationUtils.getText("cart_title", "Cart"));
        // A key with no translation must give back the default passed in, here "Cart".
        assertEquals("Cart", TranslationUtils.getText("no_such_key", "Cart"));
        assertTrue(AppDriver.texts(home.getWindow().getDecorView()).contains("Account"));
    }

    @Test
    public void appIdExtraPicksTheApp() {
        Intent intent = new Intent().putExtra("APP_ID", "woo-shop");
        assertTrue(AppDriver.follow(AppDriver.launch(SplashActivityKt.class, intent)) instanceof HomeActivity);
        assertEquals("WooCommerce", Constants.STORE_PLATFORM);
        assertEquals("woo-shop", Constants.APP_ID);
    }

    @Test
    public void unknownAppStaysOnTheSplashWithTheBackendsMessage() {
        Activity splash = AppDriver.launch(SplashActivityKt.class, new Intent().putExtra("APP_ID", "nope"));
        // A null from follow means no new activity was opened. The toast must then carry the same
        // "Unknown app" text that the backend answers for an app it does not know.
        assertNull(AppDriver.follow(splash));
        assertEquals("Unknown app", AppDriver.toast());
    }

    @Test
    public void offlineStartOffersARetryThatLoads() {
        AppDriver.setOnline(false);
        Activity splash = AppDriver.launch(SplashActivityKt.class, new Intent());
        // While offline, the launch must send nothing to the backend.
        assertEquals(0, backend.getRequestCount());
        AppDriver.setOnline(true);
        // Clicking the dialog's positive button after going back online must run the load again
        // and lead on to home.
        AppDriver.click(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDriver.follow(splash) instanceof HomeActivity);
    }
}
