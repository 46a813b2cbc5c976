/*
 * Records the current user for crash reporting by writing the id to the log under the tag
 * "CrashReporter".
 */
package com.qualaro.utils;

import android.util.Log;

/**
 * Crash reporting of the app. No crash service is bundled, so what it is given is written to the
 * log.
 */
public class CrashReporter {

    public static void setUserId(String userId) {
        Log.i("CrashReporter", "user " + userId);
    }
}
