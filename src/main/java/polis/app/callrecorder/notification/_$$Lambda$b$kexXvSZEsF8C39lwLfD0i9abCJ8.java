package polis.app.callrecorder.notification;

import android.content.DialogInterface;

/**
 * Click listener that passes its NotificationDialog, the dialog and the clicked button index to a
 * static NotificationDialog method.
 */
public final class _$$Lambda$b$kexXvSZEsF8C39lwLfD0i9abCJ8 implements DialogInterface.OnClickListener {
    private final NotificationDialog f$0;

    public _$$Lambda$b$kexXvSZEsF8C39lwLfD0i9abCJ8(NotificationDialog notificationDialog) {
        this.f$0 = notificationDialog;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        NotificationDialog.onCancel(this.f$0, dialogInterface, i);
    }
}
