/*
 * Writes each message to the Android log at error level, under the tag the caller passes.
 */
package com.qualaro.robin.kotlin.helper

import android.util.Log

/**
 * Error reporting of non-fatal failures. No reporting service is bundled, so errors go to the log.
 */
object ErrorLogger {
    fun logError(tag: String, message: String) {
        Log.e(tag, message)
    }
}
