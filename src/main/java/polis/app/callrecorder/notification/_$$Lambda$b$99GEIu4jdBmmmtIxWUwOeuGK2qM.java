package polis.app.callrecorder.notification;

import android.content.DialogInterface;

/**
 * Click listener that passes its NotificationDialog, the dialog and the clicked button index to a
 * static NotificationDialog method.
 */
public final class _$$Lambda$b$99GEIu4jdBmmmtIxWUwOeuGK2qM implements DialogInterface.OnClickListener {
    private final NotificationDialog f$0;

    public _$$Lambda$b$99GEIu4jdBmmmtIxWUwOeuGK2qM(NotificationDialog notificationDialog) {
        this.f$0 = notificationDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        NotificationDialog.onConfirm(this.f$0, dialogInterface, i);
    }
}
