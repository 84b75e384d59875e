/*
 * Forwards the clicks of the move-storage confirmation dialog to the StoragePreferenceFragment it
 * was made with, which decides by the button what to do; the listener keeps no state of its own.
 */
package polis.app.callrecorder.storage;

import android.content.DialogInterface;

public final class MoveStorageConfirmListener implements DialogInterface.OnClickListener {
    private final StoragePreferenceFragment fragment;

    public MoveStorageConfirmListener(StoragePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // i carries the pressed button, for example DialogInterface.BUTTON_POSITIVE, or an item
        // index in list dialogs.
        this.fragment.onConfirmMoveStorage(dialogInterface, i);
    }
}
