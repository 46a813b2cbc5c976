/*
 * Writes each tracked event name to the Android log at info level.
 */
package base.app.helper

import android.util.Log

/**
 * App event tracking. No tracking service is bundled, so each event is written to the log.
 */
object EventTracker {
    fun track(event: String) {
        Log.i("EventTracker", event)
    }
}
