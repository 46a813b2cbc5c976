/*
 * Process-wide slot holding a loading dialog for other classes to close.
 */
package base.app.helper

import androidx.appcompat.app.AlertDialog

/**
 * Holds the loading dialog shown while a sign-in runs, so another class can close it.
 */
object DialogHolder {
    var dialog: AlertDialog? = null
}
