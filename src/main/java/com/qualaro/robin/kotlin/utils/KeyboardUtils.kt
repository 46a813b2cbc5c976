/*
 * A single helper in a companion object; without @JvmStatic, Java code calls it through
 * KeyboardUtils.Companion.
 */
package com.qualaro.robin.kotlin.utils

import android.app.Activity
import android.content.Context
import android.view.inputmethod.InputMethodManager

/**
 * Soft keyboard helper.
 */
class KeyboardUtils {
    companion object {
        /** Hides the keyboard shown for the activity's focused view, if any. */
        fun hideKeyboard(activity: Activity) {
            // With nothing focused, the decor view supplies the window token; with no window
            // either, nothing happens.
            val view = activity.currentFocus ?: activity.window?.decorView ?: return
            val manager = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager?
            manager?.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }
}
