/*
 * Each instance is tied to one text view. The AdapterView, row view, position and id of every pick
 * are passed through unchanged, so the static handler can work out which suggestion was chosen and
 * which field it belongs to.
 */
package polis.app.callrecorder.recordings;

import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.view.View;
import android.widget.AdapterView;

/**
 * Forwards list item clicks to RecordingAdapter.onNoteSuggestionPicked, along with
 * the adapter and target captured at construction.
 */
public final class ItemClickListener implements AdapterView.OnItemClickListener {
    private final RecordingAdapter adapter;
    private final AppCompatAutoCompleteTextView target;

    public ItemClickListener(RecordingAdapter adapter, AppCompatAutoCompleteTextView target) {
        this.adapter = adapter;
        this.target = target;
    }

    @Override
    public final void onItemClick(AdapterView parent, View view, int position, long id) {
        RecordingAdapter.onNoteSuggestionPicked(adapter, target, parent, view, position, id);
    }
}
