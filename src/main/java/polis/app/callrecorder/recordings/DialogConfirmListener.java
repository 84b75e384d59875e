/*
 * Carries the adapter, target text view, recording and list position captured at construction into
 * a dialog button click. The click, with the dialog and button index, goes to
 * RecordingAdapter.saveNote, and the listener keeps no other state.
 */
package polis.app.callrecorder.recordings;

import android.content.DialogInterface;
import android.support.v7.widget.AppCompatAutoCompleteTextView;

import polis.app.callrecorder.storage2.Recording;

public final class DialogConfirmListener implements DialogInterface.OnClickListener {
    private final RecordingAdapter adapter;
    private final AppCompatAutoCompleteTextView target;
    private final Recording recording;
    private final int position;

    public DialogConfirmListener(RecordingAdapter adapter, AppCompatAutoCompleteTextView target, Recording recording, int position) {
        this.adapter = adapter;
        this.target = target;
        this.recording = recording;
        this.position = position;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        RecordingAdapter.saveNote(adapter, target, recording, position, dialog, which);
    }
}
