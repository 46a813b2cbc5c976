package com.qualaro.robin.kotlin.preferences

import android.content.SharedPreferences
import com.qualaro.robin.kotlin.appPreferences

/**
 * The app's key-value settings. Values keep their own type (String, Boolean, Int, Long, Float).
 * Kotlin calls `PreferenceStore.put(..)`; Java reaches the same store as `PreferenceStore.INSTANCE`.
 */
open class PreferenceStore {
    // Supplies the application's shared preferences on demand
    private object SharedPreferencesProvider : () -> SharedPreferences {
        override fun invoke(): SharedPreferences {
            // This object keeps no reference; each call asks appPreferences again.
            return appPreferences.sharedPreferences()
        }
    }

    /** The one store. */
    companion object INSTANCE : PreferenceStore()

    fun getPreferences(): SharedPreferences = SharedPreferencesProvider()

    /** The stored value in its own type, or [default] when the key is absent. */
    fun get(key: String, default: Any): Any = getPreferences().all[key] ?: default

    /** Stores [value] in its own type (other types as their text); null removes the key. */
    fun put(key: String, value: Any?) {
        val editor = getPreferences().edit()
        when (value) {
            null -> editor.remove(key)
            is String -> editor.putString(key, value)
            is Boolean -> editor.putBoolean(key, value)
            is Int -> editor.putInt(key, value)
            is Long -> editor.putLong(key, value)
            is Float -> editor.putFloat(key, value)
            else -> editor.putString(key, value.toString())
        }
        editor.apply()
    }

    fun remove(key: String) {
        getPreferences().edit().remove(key).apply()
    }

}
