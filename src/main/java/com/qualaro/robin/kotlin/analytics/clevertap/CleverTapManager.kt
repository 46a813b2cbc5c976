/*
 * Records a user's logout as one info line in the log and changes no profile data.
 */
package com.qualaro.robin.kotlin.analytics.clevertap

import android.content.Context
import android.util.Log

/**
 * Customer engagement profile of the signed-in user. No engagement SDK is bundled, so its events
 * are written to the log.
 */
object CleverTapManager {
    fun onUserLogout(context: Context) {
        Log.i("CleverTap", "user_logout")
    }
}
