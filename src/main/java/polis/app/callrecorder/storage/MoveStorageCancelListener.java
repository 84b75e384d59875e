/*
 * Forwards a dialog button click to StoragePreferenceFragment.onCancelMoveStorage.
 */
package polis.app.callrecorder.storage;

import android.content.DialogInterface;

public final class MoveStorageCancelListener implements DialogInterface.OnClickListener {
    /**
     * Set once; every click goes to this fragment.
     */
    private final StoragePreferenceFragment fragment;

    public MoveStorageCancelListener(StoragePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // Nothing is handled here; the fragment receives the dialog and button so it can decide.
        this.fragment.onCancelMoveStorage(dialogInterface, i);
    }
}
