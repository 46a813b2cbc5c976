/*
 * Drives Google and Facebook sign-in from the login screen by handing the SDKs' answers back to
 * the app as activity results. `setUp` starts "demo-shop", keeps the `MainFragment` and turns
 * Google login on with a client id. `googleAnswers` clicks the Google row on the account tab and
 * takes the intent it started for a result. It then delivers an answer with or without an account
 * and settles. For Facebook, the `GraphAnswer` shadow is installed through `@Config`, together
 * with instrumentation of `com.facebook`. It completes every Graph request at once with the static
 * `profile`, which the test must set before the token result is delivered.
 */
package com.qualaro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.FacebookActivity;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestAsyncTask;
import com.facebook.GraphResponse;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.hurgiofficial.R;
import com.qualaro.robin.activity.HomeActivity;
import com.qualaro.robin.activity.NewAddressActivity;
import com.qualaro.robin.fragment.MainFragment;
import com.qualaro.robin.kotlin.preferences.PreferenceStore;
import com.qualaro.robin.kotlin.ui.login.activity.LoginActivityKt;
import com.qualaro.robin.kotlin.ui.myaccount.fragment.MyAccountFragmentKt;

import java.lang.reflect.Method;
import java.util.Collections;

import app.core.model.AppConfig;
import app.core.model.Constants;
import app.core.model.UserManager;
import base.app.helper.DialogHolder;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLog;

/**
 * Google and Facebook sign-in on the login screen. No sign-in service answers here: the tests hand
 * the SDKs' answers in (the sign-in screens' results, the Graph profile) and go on from there.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.facebook", shadows = SocialLoginTest.GraphAnswer.class)
public class SocialLoginTest extends BackendTest {

    private HomeActivity home;
    private MainFragment main;

    @Before
    public void setUp() throws Exception {
        home = AppDriver.startApp("demo-shop");
        main = (MainFragment) home.getSupportFragmentManager().getFragments().get(0);
        AppConfig.googleLoginEnabled = true;
        AppConfig.google_client_id = "1-test.apps.googleusercontent.com";
    }

    @Test
    public void googleAccountSignsInAsACustomer() {
        // A Google account with an email signs in, sets "GOOGLE SOCIAL LOGIN" and closes the
        // loading dialog, and the event tracker logs "social_login".
        googleAnswers(account("gina@example.com"));
        assertTrue(main.getScreen(MainFragment.TAB_ACCOUNT) instanceof MyAccountFragmentKt);
        assertEquals("gina@example.com", UserManager.getCurrentUser().email);
        assertEquals(true, PreferenceStore.INSTANCE.get("GOOGLE SOCIAL LOGIN", false));
        assertNotNull(AppDriver.dialog().findViewById(R.id.loading_textview));
        assertFalse(AppDriver.dialog().isShowing());
        assertTrue(ShadowLog.getLogsForTag("EventTracker").stream().anyMatch(l -> l.msg.equals("social_login")));
    }

    @Test
    public void googleRefusalsSignNobodyIn() {
        int sent = backend.getRequestCount();
        // A result without an account sends nothing to the backend.
        googleAnswers(null);
        assertEquals(sent, backend.getRequestCount());

        // An account with an empty email is refused with an alert, and nobody is signed in.
        googleAnswers(account(""));
        assertEquals("An email address is needed to sign in", ((TextView) AppDriver.dialog()
                .findViewById(android.R.id.message)).getText().toString());
        assertFalse(DialogHolder.INSTANCE.getDialog().isShowing());
        assertNull(UserManager.getCurrentUser());
    }

    @Test
    public void googleAccountWithoutANameSignsInToo() {
        // A Google account with no display, given or family name still signs in by its email.
        googleAnswers(GoogleSignInAccount.zaa("g-2", null, "nora@example.com", null, null, null, null, 0L, "g-2",
                Collections.emptySet()));
        assertEquals("nora@example.com", UserManager.getCurrentUser().email);
    }

    @Test
    public void facebookSignsInWithTheGraphProfile() throws Exception {
        Constants.FACEBOOK_SDK_APPID = "4242";
        AppConfig.fbLoginEnabled = true;
        AppConfig.googleLoginEnabled = false;
        // The executor drops every SDK background task, so the SDK never calls out to a service.
        FacebookSdk.setExecutor(task -> { });   // no SDK background calls to a service
        FacebookSdk.setApplicationId(Constants.FACEBOOK_SDK_APPID);
        FacebookSdk.sdkInitialize(RuntimeEnvironment.getApplication());
        Activity login = AppDriver.launch(LoginActivityKt.class, new Intent().putExtra("source", "cart"));
        assertEquals(View.VISIBLE, login.findViewById(R.id.llFb).getVisibility());

        // Without the Facebook app installed, the click only shows a toast.
        login.findViewById(R.id.ll_fb_ripple).performClick();
        assertEquals("Facebook login is not available.", AppDriver.toast());

        // Once a package named "com.facebook.katana" is installed, the same click starts
        // `FacebookActivity` for a result.
        PackageInfo app = new PackageInfo();
        app.packageName = "com.facebook.katana";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(app);
        login.findViewById(R.id.ll_fb_ripple).performClick();
        Intent started = shadowOf(login).getNextStartedActivityForResult().intent;
        assertEquals(FacebookActivity.class.getName(), started.getComponent().getClassName());

        // The SDK's login screen answers with a token, the Graph with the profile
        Object request = started.getBundleExtra("com.facebook.LoginFragment:Request").getParcelable("request");
        // Builds the SDK's login result for the started request through its non-public factory,
        // found by reflection.
        Method tokenResult = Class.forName("com.facebook.login.LoginClient$Result")
                .getDeclaredMethod("createTokenResult", request.getClass(), AccessToken.class);
        tokenResult.setAccessible(true);
        // The token grants the "email" permission, and its application id matches the id set
        // above.
        AccessToken token = new AccessToken("token", "4242", "fb-1", Collections.singletonList("email"),
                null, null, null, null, null, null);
        GraphAnswer.profile = new JSONObject().put("id", "fb-1").put("first_name", "Finn")
                .put("last_name", "Berg").put("email", "finn@example.com");
        // The result is handed back to the login activity under the key the SDK reads. The Graph
        // profile lookup that follows is answered by `GraphAnswer`.
        shadowOf(login).receiveResult(started, Activity.RESULT_OK, new Intent()
                .putExtra("com.facebook.LoginFragment:Result", (Parcelable) tokenResult.invoke(null, request, token)));
        AppDriver.settle();
        LoginScreenTest.advance(1000);
        assertEquals("finn@example.com", UserManager.getCurrentUser().email);
        // Finn is a new customer signing in from the cart, so he is sent to `NewAddressActivity`.
        assertEquals(NewAddressActivity.class.getName(),
                shadowOf(login).getNextStartedActivity().getComponent().getClassName());
    }

    /** Signs in from the account tab with Google; the sign-in screen answers with account (null: none). */
    private void googleAnswers(GoogleSignInAccount account) {
        main.selectTab(MainFragment.TAB_ACCOUNT);
        View login = main.getScreen(MainFragment.TAB_ACCOUNT).requireView();
        login.findViewById(R.id.llGoogleRipple).performClick();
        Intent started = shadowOf(home).getNextStartedActivityForResult().intent;
        // For a null account the result intent carries no account extra.
        Intent answer = account == null ? new Intent() : new Intent().putExtra("googleSignInAccount", account);
        shadowOf(home).receiveResult(started, Activity.RESULT_OK, answer);
        AppDriver.settle();
    }

    /**
     * Builds a Google account for the given email with fixed names and ids; an empty email drives
     * the refusal test.
     */
    private static GoogleSignInAccount account(String email) {
        // The SDK's own factory (id, idToken, email, display, given and family name, photo, expiry, obfuscated id, scopes)
        return GoogleSignInAccount.zaa("g-1", null, email, "Gina Park", "Gina", "Park", null, 0L, "g-1",
                Collections.emptySet());
    }

    /** The Graph service's answer to every request the app makes: the profile set by the test. */
    @Implements(GraphRequest.class)
    public static class GraphAnswer {
        /**
         * Kept static because the shadow instances are created for each `GraphRequest`, while the
         * test sets the profile only once.
         */
        static JSONObject profile;
        @RealObject
        private GraphRequest request;

        @Implementation
        protected GraphRequestAsyncTask executeAsync() {
            // Calls the request's own callback synchronously on the calling thread, with `profile`
            // as the response's JSON object and no connection or error.
            request.getCallback().onCompleted(new GraphResponse(request, null, null, profile));
            return null;
        }
    }
}
