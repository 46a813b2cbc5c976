/*
 * Dismisses the shared loading dialog only while it is showing and its activity is not destroyed,
 * but always clears DialogHolder, so the next loader starts with no dialog held.
 */
package com.qualaro.robin.helper.dialog;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import base.app.helper.DialogHolder;

/**
 * Closes the shared loading dialog (DialogHolder).
 */
public class DialogHelper {

    public static void hideLoader(Activity activity) {
        AlertDialog dialog = DialogHolder.INSTANCE.getDialog();
        if (dialog != null && dialog.isShowing() && (activity == null || !activity.isDestroyed())) {
            dialog.dismiss();
        }
        DialogHolder.INSTANCE.setDialog(null);
    }
}
