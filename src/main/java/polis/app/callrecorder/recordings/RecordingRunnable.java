/*
 * Wraps a call to RecordingAdapter.focusNoteText with a captured adapter and text view, so the
 * call can be handed around as a Runnable and run later.
 */
package polis.app.callrecorder.recordings;

import android.support.v7.widget.AppCompatAutoCompleteTextView;

public final class RecordingRunnable implements Runnable {
    private final RecordingAdapter adapter;
    private final AppCompatAutoCompleteTextView target;

    public RecordingRunnable(RecordingAdapter adapter, AppCompatAutoCompleteTextView target) {
        this.adapter = adapter;
        this.target = target;
    }

    @Override
    public final void run() {
        RecordingAdapter.focusNoteText(adapter, target);
    }
}
