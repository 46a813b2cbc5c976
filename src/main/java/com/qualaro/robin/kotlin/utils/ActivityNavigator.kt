/*
 * Stateless helpers that the activities call directly. The two AlertDialog helpers skip a
 * finishing activity and dismiss the dialog before running the caller's action; the offline dialog
 * is left to SessionUtils. The transition helpers take effect only when called right after
 * startActivity or finish.
 */
package com.qualaro.robin.kotlin.utils

import android.app.Activity
import android.content.Context
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import com.bumptech.glide.Glide
import com.qualaro.robin.kotlin.MyApplicationKt
import com.qualaro.utils.SessionUtils

/**
 * Screen-level helpers of the Kotlin screens: the common dialogs, the transitions between
 * activities and image loading.
 */
object ActivityNavigator {

    /** Says the device is offline; the retry button runs [retry]. */
    fun showNoInternetDialog(activity: Activity, retry: () -> Unit) {
        SessionUtils.showNoInternetDialog(activity, { retry() }, "")
    }

    /** Asks [message] with a [yes] and a [no] button. */
    fun showConfirmDialog(
        activity: Activity, message: String, yes: String, no: String,
        onYes: () -> Unit, onNo: () -> Unit
    ) {
        // A finishing activity cannot show a new window, so neither callback runs.
        if (activity.isFinishing) return
        // Not cancelable, so once shown it closes only through one of the two buttons.
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setCancelable(false)
            .setPositiveButton(yes) { dialog, _ ->
                dialog.dismiss()
                onYes()
            }
            .setNegativeButton(no) { dialog, _ ->
                dialog.dismiss()
                onNo()
            }
            .show()
    }

    /** Shows [message] with one [button]. */
    fun showAlert(activity: Activity, message: String, button: String, onClick: () -> Unit) {
        if (activity.isFinishing) return
        // Cancelable, so Back or a tap outside closes it without calling onClick.
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton(button) { dialog, _ ->
                dialog.dismiss()
                onClick()
            }
            .show()
    }

    fun animateForward(activity: Activity) {
        activity.overridePendingTransition(android.R.anim.slide_in_left, android.R.anim.fade_out)
    }

    fun animateBackward(activity: Activity) {
        activity.overridePendingTransition(android.R.anim.fade_in, android.R.anim.slide_out_right)
    }

    fun loadImage(view: ImageView, url: String, context: Context) {
        try {
            // Glide ties the load to this context's lifecycle, so the load stops when that screen
            // is destroyed.
            Glide.with(context).load(url).into(view)
        } catch (e: IllegalArgumentException) {
            // Glide refuses a destroyed activity
            MyApplicationKt.logException(e, false)
        }
    }
}
