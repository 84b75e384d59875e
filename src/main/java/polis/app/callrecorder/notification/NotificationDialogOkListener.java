/*
 * Handles the positive button of the hide-notification dialog by forwarding the click to
 * NotificationDialog.onConfirm, which reports true to the callback.
 */
package polis.app.callrecorder.notification;

import android.content.DialogInterface;

/**
 * Click listener that passes its NotificationDialog, the dialog and the clicked button index to a
 * static NotificationDialog method.
 */
public final class NotificationDialogOkListener implements DialogInterface.OnClickListener {
    private final NotificationDialog dialog;

    public NotificationDialogOkListener(NotificationDialog notificationDialog) {
        this.dialog = notificationDialog;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        NotificationDialog.onConfirm(this.dialog, dialogInterface, which);
    }
}
