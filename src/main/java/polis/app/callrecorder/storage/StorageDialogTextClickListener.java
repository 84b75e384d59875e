/*
 * Forwards a dialog button click to the fragment's saveCleanDays, together with the EditText
 * captured at construction.
 */
package polis.app.callrecorder.storage;

import android.content.DialogInterface;
import android.widget.EditText;

public final class StorageDialogTextClickListener implements DialogInterface.OnClickListener {
    private final StoragePreferenceFragment fragment;
    private final EditText text;

    public StorageDialogTextClickListener(StoragePreferenceFragment fragment, EditText editText) {
        this.fragment = fragment;
        this.text = editText;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int i) {
        // The dialog and button index pass through unchanged, so the fragment can tell which
        // button was pressed.
        this.fragment.saveCleanDays(this.text, dialogInterface, i);
    }
}
