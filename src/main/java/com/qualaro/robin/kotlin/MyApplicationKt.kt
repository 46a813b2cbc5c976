/*
 * Runs once at process start and copies the backend URL, app id and sign-in ids from string
 * resources into the static Constants and AppConfig fields that other code reads. It then starts
 * the third-party SDKs, each in its own try block so that a failure is only logged. The companion
 * keeps the application instance for code without a Context, along with logging and connectivity
 * helpers. SessionManager keeps the install's cart id in PreferenceStore.
 */
package com.qualaro.robin.kotlin

import android.app.Application
import android.content.Context
import android.net.ConnectivityManager
import android.util.Log
import app.core.model.AppConfig
import app.core.model.Constants
import com.facebook.FacebookSdk
import com.hurgiofficial.R
import com.qualaro.robin.kotlin.preferences.PreferenceStore
import io.intercom.android.sdk.Intercom
import java.util.UUID

/**
 * The app's Application: reads the settings (backend, app id, sign-in keys) and starts Intercom
 * and, when an app id is set, the Facebook SDK.
 */
class MyApplicationKt : Application() {

    private val sessionManager = SessionManager()

    @Suppress("DEPRECATION")
    override fun onCreate() {
        super.onCreate()
        // Set first so anything started below that reads application finds it; reading it before
        // onCreate throws, as it is lateinit.
        application = this
        Constants.BASE_API_URL = getString(R.string.base_api_url)
        Constants.APP_ID = getString(R.string.app_id)
        Constants.FACEBOOK_SDK_APPID = getString(R.string.facebook_app_id)
        AppConfig.google_client_id = getString(R.string.google_client_id)
        try {
            Intercom.initialize(this, getString(R.string.intercom_api_key), getString(R.string.intercom_app_id))
        } catch (e: Throwable) {
            // A third-party SDK that cannot start must not stop the app
            logException(e, true)
        }
        // An empty facebook_app_id resource leaves the Facebook SDK untouched.
        if (Constants.FACEBOOK_SDK_APPID.isNotEmpty()) {
            try {
                // The id is set before sdkInitialize so initialization uses this value.
                FacebookSdk.setApplicationId(Constants.FACEBOOK_SDK_APPID)
                FacebookSdk.sdkInitialize(this)
            } catch (e: Throwable) {
                logException(e, true)
            }
        }
    }

    fun getSessionManager(): SessionManager = sessionManager

    /** Keeps this install's cart id, made once and stored under "CART_ID". */
    class SessionManager {
        /**
         * The first call makes a random UUID and stores it, and later calls return the stored one.
         * The id therefore survives restarts until the preference is cleared.
         */
        fun getCartId(): String {
            val stored = PreferenceStore.get(CART_ID, "").toString()
            if (stored.isNotEmpty()) return stored
            val id = UUID.randomUUID().toString()
            PreferenceStore.put(CART_ID, id)
            return id
        }

        private companion object {
            const val CART_ID = "CART_ID"
        }
    }

    companion object {
        lateinit var application: MyApplicationKt

        /** Writes the error to the log: as an error when [report] is set, else as a warning. */
        @JvmStatic
        fun logException(e: Throwable, report: Boolean) {
            // Exceptions without a message fall back to the class name, so the log line is never
            // blank.
            val message = e.message ?: e.javaClass.simpleName
            if (report) Log.e("MyApplicationKt", message, e) else Log.w("MyApplicationKt", message, e)
        }

        @JvmStatic
        @Suppress("DEPRECATION")
        fun isNetworkAvailable(): Boolean {
            val manager = application.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A null active network counts as offline.
            return manager.activeNetworkInfo?.isConnected == true
        }
    }
}
