/*
 * Builds an Intent from system properties and launches that activity. It keeps following the
 * activities it leads to until AppDriver.follow gives null, then reports on the last one. The
 * server from AppDriver.startBackend is shut down in the finally block however the run ends.
 */
package com.qualaro;

import android.app.Activity;
import android.content.Intent;

import com.qualaro.robin.kotlin.ui.splash.activity.SplashActivityKt;

import java.io.File;

import okhttp3.mockwebserver.MockWebServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command (see README): runs one activity (-Dactivity, default the launcher, with the
 * string extras of -Dextras=KEY=VALUE,...) against the backend stand-in, follows the activities it
 * opens, prints the texts on screen and writes target/start.png. Run it with -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xxhdpi")
public class StartApp {

    @Test
    public void start() throws Exception {
        MockWebServer backend = AppDriver.startBackend();
        try {
            String name = System.getProperty("activity", SplashActivityKt.class.getName());
            Intent intent = new Intent().setClassName(RuntimeEnvironment.getApplication(), name);
            // Each comma-separated extra is split at its first '=', so "A=x=y,B" puts A as "x=y"
            // and skips B, which has no '='. An empty property yields one empty piece, which is
            // skipped too.
            for (String extra : System.getProperty("extras", "").split(",")) {
                if (extra.contains("=")) {
                    intent.putExtra(extra.substring(0, extra.indexOf('=')), extra.substring(extra.indexOf('=') + 1));
                }
            }
            // asSubclass throws ClassCastException when the named class is not an Activity, so
            // such a run fails before anything launches.
            Activity activity = AppDriver.launch(Class.forName(name).asSubclass(Activity.class), intent);
            // activity always holds the newest non-null result, so it stays the launched one when
            // nothing follows.
            for (Activity next = AppDriver.follow(activity); next != null; next = AppDriver.follow(next)) {
                activity = next;
            }
            System.out.println("== " + activity.getClass().getName());
            System.out.print(AppDriver.texts(activity.getWindow().getDecorView()));
            File png = new File("target/start.png");
            AppDriver.screenshot(activity, png);
            System.out.println("== picture: " + png.getAbsolutePath());
        } finally {
            backend.shutdown();
        }
    }
}
