/*
 * Runs the contextual action bar for selected recordings. It inflates the action mode menu and
 * sends each of the four menu choices to the matching RecordingsFragment method. On exit it clears
 * the adapter's selection, then the fragment's stored action mode. Returning false from
 * onPrepareActionMode leaves the menu as first inflated.
 */
package polis.app.callrecorder.recordings;

import android.support.v7.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

import polis.app.callrecorder.unlimited.R;

public class RecordingActionModeCallback implements ActionMode.Callback {
    RecordingsFragment fragment;
    RecordingAdapter adapter;

    RecordingActionModeCallback(RecordingsFragment frg, RecordingAdapter adapter) {
        fragment = frg;
        this.adapter = adapter;
    }

    @Override
    public boolean onCreateActionMode(ActionMode actionMode, Menu menu) {
        actionMode.getMenuInflater().inflate(R.menu.action_mode_menu, menu);
        return true;
    }

    @Override
    public boolean onPrepareActionMode(ActionMode actionMode, Menu menu) {
        return false;
    }

    @Override
    public boolean onActionItemClicked(ActionMode actionMode, MenuItem menuItem) {
        switch (menuItem.getItemId()) {
            case R.id.menu_delete:
                fragment.deleteSelected();
                break;
            case R.id.menu_share:
                fragment.shareSelected();
                break;
            case R.id.menu_lock:
                fragment.toggleLockSelected();
                break;
            case R.id.menu_select_all:
                fragment.selectAll();
                break;
            default:
                // Unknown ids return false, so the item is not marked as consumed.
                return false;
        }

        return true;
    }

    @Override
    public void onDestroyActionMode(ActionMode actionMode) {
        adapter.clearSelection();
        fragment.finishActionMode();
    }
}
