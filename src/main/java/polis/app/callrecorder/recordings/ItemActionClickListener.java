/*
 * Ties one row's view holder and its adapter to a view click. Both go, with the clicked view, to
 * RecordingAdapter.showItemActions.
 */
package polis.app.callrecorder.recordings;

import android.view.View;

public final class ItemActionClickListener implements View.OnClickListener {
    private final RecordingAdapter adapter;
    private final RecordingAdapter.RecordingViewHolder holder;

    public ItemActionClickListener(RecordingAdapter adapter, RecordingAdapter.RecordingViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final void onClick(View view) {
        RecordingAdapter.showItemActions(adapter, holder, view);
    }
}
