/*
 * Routes popup menu picks for one row to RecordingAdapter.onItemActionSelected, along with that
 * row's adapter and view holder. Its boolean result is returned unchanged and tells the popup
 * whether the item was handled.
 */
package polis.app.callrecorder.recordings;

import android.view.MenuItem;
import android.widget.PopupMenu;

public final class MenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    private final RecordingAdapter adapter;
    private final RecordingAdapter.RecordingViewHolder holder;

    public MenuItemClickListener(RecordingAdapter adapter, RecordingAdapter.RecordingViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        return RecordingAdapter.onItemActionSelected(adapter, holder, item);
    }
}
