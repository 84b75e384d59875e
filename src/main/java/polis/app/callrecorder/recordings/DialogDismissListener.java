/*
 * A stateless dialog button listener shared through the single INSTANCE. Each click goes to
 * RecordingAdapter.dismissDialog with the dialog and button index.
 */
package polis.app.callrecorder.recordings;

import android.content.DialogInterface;

public final class DialogDismissListener implements DialogInterface.OnClickListener {
    public static final DialogDismissListener INSTANCE = new DialogDismissListener();

    private DialogDismissListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RecordingAdapter.dismissDialog(dialog, which);
    }
}
