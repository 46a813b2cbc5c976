/*
 * Builds AppCompat dialogs on an activity and shows them at once, or shows nothing when the
 * activity is null or finishing. All three kinds go through the private builder, which sets the
 * message and sets the title only when it is non-empty. The single listener field is read when a
 * button is pressed, so the last setListener call before the answer wins, and with no listener the
 * answer is dropped.
 */
package com.qualaro.widget.other;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

/**
 * Builds and shows the app's simple dialogs: a message with OK, an alert, and a yes/no question
 * whose answer goes to the {@link Listener} set at the time of the click.
 */
public class AlertPopup {

    /** Receives the answer of {@link #showConfirm}. */
    public interface Listener {
        void onConfirm();

        void onCancel();
    }

    private Listener listener;

    public AlertPopup() {
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** A dismissable message with an OK button. */
    public void showMessage(Activity activity, String title, String message) {
        showAlert(activity, title, message, true);
    }

    /** A message with an OK button; with {@code cancelable} false only OK closes it. */
    public void showAlert(Activity activity, String title, String message, boolean cancelable) {
        AlertDialog.Builder builder = builder(activity, title, message);
        // A null builder means nothing is shown, so no listener call follows.
        if (builder == null) return;
        builder.setCancelable(cancelable)
                .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss())
                .show();
    }

    /** A yes/no question; closing it any other way counts as no. */
    public void showConfirm(Activity activity, String title, String message) {
        AlertDialog.Builder builder = builder(activity, title, message);
        if (builder == null) return;
        builder.setPositiveButton(android.R.string.yes, (dialog, which) -> {
                    if (listener != null) listener.onConfirm();
                })
                .setNegativeButton(android.R.string.no, (dialog, which) -> {
                    if (listener != null) listener.onCancel();
                })
                .setOnCancelListener(dialog -> {
                    if (listener != null) listener.onCancel();
                })
                .show();
    }

    /** Null when the activity can no longer show a dialog. */
    private static AlertDialog.Builder builder(Activity activity, String title, String message) {
        if (activity == null || activity.isFinishing()) return null;
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message);
        if (title != null && !title.isEmpty()) builder.setTitle(title);
        return builder;
    }
}
