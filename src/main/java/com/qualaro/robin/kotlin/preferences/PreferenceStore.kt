package com.qualaro.robin.kotlin.preferences

import android.content.SharedPreferences
import com.qualaro.robin.kotlin.appPreferences

open class PreferenceStore {
    // Supplies the application's shared preferences on demand
    private object SharedPreferencesProvider : () -> SharedPreferences {
        override fun invoke(): SharedPreferences {
            // This object keeps no reference; each call asks appPreferences again.
            return appPreferences.sharedPreferences()
        }
    }

}
