/*
 * Builds an alert with a confirm and a cancel button. Each button has its own listener class that
 * calls a static method here, and that method forwards true or false to the StorageCallback set
 * beforehand. With no callback set, the answer is dropped.
 */
package polis.app.callrecorder.notification;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import polis.app.callrecorder.storage.StorageCallback;
import polis.app.callrecorder.unlimited.R;

/**
 * Asks the user to confirm hiding the recording notification and passes the answer to its
 * StorageCallback: true when hiding is accepted, false when declined.
 */
public class NotificationDialog {

    private final Context context;
    private StorageCallback storageCallback;

    public NotificationDialog(Context context) {
        this.context = context;
    }

    /**
     * The callback is read at click time, so it must be set before the user presses a button; one
     * set after show() but before the click still receives the answer.
     */
    public void setStorageCallback(StorageCallback storageCallback) {
        this.storageCallback = storageCallback;
    }

    /**
     * Not cancelable, so one of the two buttons always answers.
     */
    public void show() {
        new AlertDialog.Builder(context)
                .setTitle(R.string.recording_notification)
                .setMessage(R.string.recording_notification_hidden_message)
                .setCancelable(false)
                .setPositiveButton(R.string.rateOk, new NotificationDialogOkListener(this))
                .setNegativeButton(R.string.cancel, new NotificationDialogCancelListener(this))
                .show();
    }

    /**
     * Both buttons pass through here, so this one null check covers a missing callback for either
     * answer.
     */
    private void answer(boolean granted) {
        if (storageCallback != null) {
            storageCallback.onStorageResult(granted);
        }
    }

    /**
     * The positive button: the notification is hidden.
     */
    static void onConfirm(NotificationDialog dialog, DialogInterface dialogInterface, int which) {
        dialog.answer(true);
    }

    /**
     * The negative button: the notification stays shown.
     */
    static void onCancel(NotificationDialog dialog, DialogInterface dialogInterface, int which) {
        dialog.answer(false);
    }
}
