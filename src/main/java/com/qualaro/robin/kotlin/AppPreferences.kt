/*
 * Opens the private preferences file named after the application package plus "_preferences",
 * which is the platform's default preferences name. Every call fetches the file again from the
 * stored application.
 */
package com.qualaro.robin.kotlin

import android.content.Context
import android.content.SharedPreferences

/**
 * Hands out the app's one SharedPreferences file (the default file of the application package).
 */
class AppPreferences {
    fun sharedPreferences(): SharedPreferences {
        // Needs MyApplicationKt.onCreate to have run first, since application is a lateinit set
        // there.
        val app = MyApplicationKt.application
        return app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
    }
}

/** The app's preferences, as PreferenceStore reads them. */
val appPreferences = AppPreferences()
