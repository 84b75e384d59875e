/*
 * Shows the stored call recordings in a RecyclerView and handles refresh, search, playback,
 * sharing, locking and deletion with undo. The recordings list is filled from RecordingDatabase
 * and handed to RecordingAdapter. Row selection drives a contextual action mode whose menu calls
 * back into deleteSelected, shareSelected, toggleLockSelected and selectAll. Deletion has two
 * phases: items leave the list at once and wait in pendingDelete, and files and rows are removed
 * only when the undo snackbar is dismissed without its action, or when commitPendingDeletes runs
 * on list touch, search submit or destruction. The action mode and snackbar live in static fields,
 * so every instance of this fragment shares them.
 */
package polis.app.callrecorder.recordings;

import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;
import polis.app.callrecorder.unlimited.R;

public class RecordingsFragment extends Fragment  {

    private final static String TAG = "RecordingsFragment";
    /**
     * Being static, a value set by one fragment instance is seen by all. Null means no action mode
     * is active, which toggleSelection and refreshList test.
     */
    private static ActionMode actionMode;
    /**
     * Static holder of the current undo snackbar, dismissed by dismissUndoSnackbar once pending
     * deletes are committed.
     */
    private static Snackbar undoSnackbar;
    private SwipeRefreshLayout swipeRefresh;
    AppSettings settings;
    RecyclerView recordList;
    RecordingAdapter adapter;
    /**
     * Backing list handed to the adapter. It is only cleared and refilled, never reassigned, so
     * this field keeps the same object that was passed to the adapter.
     */
    List<Recording> recordings = new ArrayList<>();
    /**
     * Items already removed from the list but not yet deleted from disk and database, waiting on
     * the undo snackbar.
     */
    List<Recording> pendingDelete = new ArrayList<>();
    /**
     * Adapter positions of the pendingDelete items, aligned index by index with that list, used to
     * reinsert them on undo.
     */
    ArrayList<Integer> pendingDeletePositions = new ArrayList<>();

    /**
     * Set when a search is submitted and cleared when the search view closes. While it is set,
     * pull-to-refresh does not reload the full list over the results.
     */
    private boolean searchActive = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the search menu never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_main_list, container, false);
        // Settings are initialized with the context first. The list is filled before the adapter
        // is built, so the adapter starts with the stored recordings.
        settings = AppSettings.getInstance();
        settings.init(getContext());
        reloadFromDatabase();

        recordList = (RecyclerView) root.findViewById(R.id.recordList);
        registerForContextMenu(recordList);
        adapter = new RecordingAdapter(this, getContext(), recordings);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext());
        recordList.setLayoutManager(layoutManager);
        recordList.setAdapter(adapter);
        swipeRefresh = (SwipeRefreshLayout) root.findViewById(R.id.swipe_container);
        swipeRefresh.setOnRefreshListener(this::refreshList);
        // The touch listener commits pending deletes as soon as the user touches the list again.
        recordList.setOnTouchListener(this::onRecordListTouch);
        return root;
    }

    private void refreshList() {
        // Reloading here would replace the list that the selected positions or the search results
        // refer to, so the spinner is simply stopped.
        if (actionMode != null || searchActive) {
            swipeRefresh.setRefreshing(false);
            return;
        }
        reloadFromDatabase();
        adapter.notifyDataSetChanged();
        // The reload above is synchronous; the spinner stays up one more second before
        // stopRefreshing hides it.
        new Handler().postDelayed(this::stopRefreshing, 1000);
    }

    private void stopRefreshing() {
        swipeRefresh.setRefreshing(false);
    }

    private boolean onRecordListTouch(View v, MotionEvent event) {
        //on first touch if there is pending delete execute it
        commitPendingDeletes();
        // Returning false leaves the touch unconsumed, so scrolling and item clicks still work.
        return false;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_recordings, menu);

        MenuItem searchMenuItem = menu.findItem(R.id.menu_search);
        SearchView searchView = (SearchView) searchMenuItem.getActionView();

        String hint = getString(R.string.name) + ", " + getString(R.string.number) + ", " + getString(R.string.note);
        searchView.setQueryHint(hint);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                // Pending deletes are committed first because their saved positions refer to the
                // list that is about to be replaced by the search results.
                commitPendingDeletes();
                RecordingDatabase database = new RecordingDatabase(getContext());
                recordings.clear();
                recordings.addAll(database.search(s));
                database.close();
                adapter.notifyDataSetChanged();
                searchActive = true;
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Returning true without doing anything means typing does not filter; only a
                // submit searches.
                return true;
            }
        });
        searchView.setOnCloseListener(this::onSearchClosed);
    }

    private boolean onSearchClosed() {
        searchActive = false;
        // Returning false lets the SearchView run its default close handling.
        return false;
    }

    @Override
    public void onDestroy() {
        // Commits deletes still waiting on the undo snackbar before super.onDestroy() runs.
        commitPendingDeletes();
        super.onDestroy();
    }

    public void toggleSelection(RecordingAdapter.RecordingViewHolder holder, int position) {

        adapter.toggleItem(holder, position);
        int count = adapter.getSelectedCount();

        // The count is reduced to 0 or 1, meaning only "none" or "some selected".
        if (count > 0)
            count = 1;

        // The first selection starts the action mode, titled with the selected count. Clearing the
        // last selection finishes it, which runs onDestroyActionMode and then finishActionMode.
        if (count != 0 && actionMode == null) {
            actionMode = ((MainActivity) getActivity()).startSupportActionMode(new RecordingActionModeCallback(this, adapter));
            if (actionMode != null) {
                actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
            }
        } else if (count == 0 && actionMode != null) {
            actionMode.finish();
        }

    }

    public void finishActionMode() {
        if (actionMode != null) {
            // Clearing the static reference lets the next selection start a fresh action mode.
            actionMode = null;
        }
    }

    private void reloadFromDatabase() {
        // Without an attached fragment getContext returns null, so no load happens then.
        if (isAdded()) {
            RecordingDatabase database = new RecordingDatabase(getContext());
            recordings.clear();
            recordings.addAll(database.getAll());
            database.close();
            Logger.log(TAG, "list updated!!!");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    public void toggleLockSelected() {
        SparseBooleanArray selectedItems = adapter.getSelectedItems();

        // Walks the selection from its last entry down. For each selected position the lock flag
        // is flipped, the file is renamed and the record is saved.
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            if (selectedItems.valueAt(i)) {

                recordings.get(selectedItems.keyAt(i)).setLocked(recordings.get(selectedItems.keyAt(i)).getLocked()==0?1:0);
                // Locking inserts _lock before the extension: for call.amr, getExtension gives
                // .amr, so the path becomes call_lock.amr. The stored path changes only if
                // renameTo succeeds.
                if (recordings.get(selectedItems.keyAt(i)).getLocked()==1){
                    //lock operation
                    try {
                        File from = new File(recordings.get(selectedItems.keyAt(i)).getFilePath());
                        String fullNameNew = recordings.get(selectedItems.keyAt(i)).getFilePath().replace(getExtension(from),"_lock"+getExtension(from));
                        if (from.renameTo(new File(fullNameNew)))
                            recordings.get(selectedItems.keyAt(i)).setFilePath(fullNameNew);
                    } catch (Exception e) {
                        Logger.log(TAG, "Exception during file lock");
                        e.printStackTrace();
                    }
                }else{
                    //unlock operation
                    try {
                        recordings.get(selectedItems.keyAt(i)).setLocked(0);
                        File from = new File(recordings.get(selectedItems.keyAt(i)).getFilePath());
                        // Unlocking removes the marker, so call_lock.amr becomes call.amr.
                        String fullNameNew = recordings.get(selectedItems.keyAt(i)).getFilePath().replace("_lock.", ".");
                        if (from.renameTo(new File(fullNameNew)))
                            recordings.get(selectedItems.keyAt(i)).setFilePath(fullNameNew);
                    } catch (Exception e) {
                        Logger.log(TAG, "Exception during file unlock");
                        e.printStackTrace();
                    }
                }

                // The record is written back even when the rename failed, so the flipped lock flag
                // is saved either way.
                RecordingDatabase database = new RecordingDatabase(getContext());
                database.update(recordings.get(selectedItems.keyAt(i)));
                database.close();
                adapter.notifyItemChanged(selectedItems.keyAt(i));
            }
        }
        // Finishing the mode also clears the adapter selection through the callback.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    private String getExtension(File from) {
        String file_name = from.getName();
        try{
            // The result includes the dot, so call.amr gives .amr. With no dot, lastIndexOf
            // returns -1, substring throws, and the empty string is returned.
            return file_name.substring(file_name.lastIndexOf("."));
        }catch (Exception e){
            return "";
        }
    }

    public void shareSelected() {
        // The intent carries a content URI from the FileProvider for each selected file.
        Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);

        sendIntent.setType("audio/file");
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share));

        ArrayList<Uri> uris = new ArrayList<>();

        SparseBooleanArray selectedItems = adapter.getSelectedItems();

        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            if (selectedItems.valueAt(i)) {
                try {
                    File file = new File(recordings.get(selectedItems.keyAt(i)).getFilePath());
                    uris.add(FileProvider.getUriForFile(getContext(), "polis.app.callrecorder.fileprovider", file));

                } catch (Exception e) {
                    Logger.log(TAG, e.toString());
                }
            }
        }
        sendIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        try {
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (Exception e) {
            e.printStackTrace();
            Logger.log(TAG, e.getMessage());
            Toast.makeText(getContext(), getString(R.string.to_many_items_selected), Toast.LENGTH_SHORT).show();
        }
    }

    public void selectAll() {
        adapter.selectAllItems();
        // This is called from the action mode menu, so actionMode is set here. The title is
        // updated to the new count.
        actionMode.setTitle(String.valueOf(adapter.getSelectedCount()));
    }

    public void playRecording(int position) {
        // Settings are read and initialized on every play, so a changed player preference applies
        // to the next tap.
        AppSettings settings = AppSettings.getInstance();
        settings.init(getContext());

        if (settings.useExternalPlayer()) {
            openWithExternalApp(position);
        } else {
            openInPlayer(position);
        }
    }

    private void openInPlayer(int position) {
        File file = new File(recordings.get(position).getFilePath());
        Intent intent = new Intent(getContext(), Player.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // From API 23 (M), the file is passed as a content URI from the app-id-based FileProvider
        // authority, with read permission granted. Below that, a plain file URI is used. Both
        // reach Player as strings under play_Uri, with the file name under file_Name.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            String appId = getActivity().getPackageName();
            intent.putExtra("play_Uri", FileProvider.getUriForFile(getContext(), appId + ".fileprovider", file).toString());
            intent.putExtra("file_Name", file.getName());
        } else {
            intent.putExtra("play_Uri", Uri.fromFile(file).toString());
            intent.putExtra("file_Name", file.getName());
        }
        getContext().startActivity(intent);
    }

    private void openWithExternalApp(int position) {

        // A negative position, such as RecyclerView.NO_POSITION, is ignored.
        if (position < 0)
            return;

        File extFileName = new File(recordings.get(position).getFilePath());
        // Takes the text after the last dot, so call.amr gives amr. With no dot, lastIndexOf is
        // -1, so the whole name is used. The MIME type can be null for an unknown extension.
        String ext = extFileName.getName().substring(extFileName.getName().lastIndexOf(".") + 1);
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);

        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(FileProvider.getUriForFile(getContext(), "polis.app.callrecorder.fileprovider", extFileName), type);
            } else {
                intent.setDataAndType(Uri.fromFile(extFileName), type);
            }
            getContext().startActivity(intent);
        } catch (android.content.ActivityNotFoundException e) {
            Toast.makeText(getContext(), R.string.no_player_app_found, Toast.LENGTH_LONG).show();
        } catch (IllegalArgumentException iae) {
            Logger.log(TAG, iae.toString());
        }
    }

    //delete all pending list items and execute it
    private void deletePending() {
        RecordingDatabase database = new RecordingDatabase(getContext());
        // Each item's file is deleted first, then its database row. An exception on one item is
        // printed and the loop goes on. Both pending lists are cleared at the end, so a later
        // commit finds nothing to do.
        for (Recording item : pendingDelete) {
            try {
                File fileToDel = new File(item.getFilePath());
                fileToDel.delete();
                database.delete(item);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        database.close();
        dismissUndoSnackbar();
        pendingDelete.clear();
        pendingDeletePositions.clear();
    }

    public void dismissUndoSnackbar() {
        if (undoSnackbar != null && undoSnackbar.isShown())
            undoSnackbar.dismiss();
    }

    public void deleteSelected() {
        int deletedItemPosition;
        SparseBooleanArray selectedItems = adapter.getSelectedItems();

        // Goes from the highest position down, so removing an item never shifts the positions
        // still to be handled. With 2 and 5 selected, 5 is removed first, then 2, and
        // pendingDeletePositions holds [5, 2].
        for (int i = selectedItems.size() - 1; i >= 0; i--) {
            if (selectedItems.valueAt(i)) {
                deletedItemPosition = selectedItems.keyAt(i);
                // Only unlocked items are deleted. A locked one is dropped from the selection and
                // its row is redrawn.
                if (recordings.get(selectedItems.keyAt(i)).getLocked()==0){
                    pendingDelete.add(recordings.get(deletedItemPosition));
                    pendingDeletePositions.add(deletedItemPosition);

                    Logger.log(TAG, "deletedItemPosition = " + String.valueOf(deletedItemPosition));

                    recordings.remove(deletedItemPosition);
                    adapter.notifyItemRemoved(deletedItemPosition);

                    // Rebinds the rows after the removed one so that their positions match the
                    // list again.
                    adapter.notifyItemRangeChanged(deletedItemPosition, recordings.size());
                }else{
                    selectedItems.delete(deletedItemPosition);
                    adapter.notifyItemChanged(deletedItemPosition);
                }
            }
        }

        //do not show undo snackbar if only locked items was deleted
        if (pendingDelete.size() <= 0 || getActivity() == null) {
            if (actionMode != null) {
                actionMode.finish();
            }
            return;
        }

        //show undo snackbar if items selected for delete
        String undo = getActivity().getString(R.string.undo);
        undo = undo.toUpperCase(Locale.getDefault());

        // The snackbar anchors on the focused view, or on the list when nothing has focus, and
        // stays for 10000 ms.
        View view = getActivity().getCurrentFocus();
        undoSnackbar = Snackbar.make(view == null ? recordList : view,
                String.valueOf(pendingDelete.size())
                        + " " + getString(R.string.deleted), 10000)
                .addCallback(new Snackbar.Callback() {
                    @Override
                    public void onDismissed(Snackbar snackbar, int event) {
                        Logger.log(TAG, "dismiss event = " + String.valueOf(event));
                        // Pressing the undo button dismisses the snackbar with
                        // DISMISS_EVENT_ACTION, and the undo is carried out here rather than in
                        // the button's listener.
                        switch (event) {
                            case Snackbar.Callback.DISMISS_EVENT_ACTION:
                                // Undo reinserts from the end of the pending lists, so the lowest
                                // position goes first. For [5, 2], it inserts at 2, then at 5,
                                // which rebuilds the original order.
                                for (int i = pendingDelete.size() - 1; i >= 0; i--) {
                                    recordings.add(pendingDeletePositions.get(i), pendingDelete.get(i));
                                    adapter.notifyItemInserted(pendingDeletePositions.get(i));
                                    adapter.notifyItemRangeChanged(pendingDeletePositions.get(i), recordings.size());
                                }
                                pendingDelete.clear();
                                pendingDeletePositions.clear();
                                adapter.clearSelection();
                                break;
                            // Any other dismissal, such as timeout, swipe or a manual dismiss,
                            // commits the deletes.
                            default:
                                deletePending();
                                break;
                        }
                    }

                    @Override
                    public void onShown(Snackbar snackbar) {
                    }
                })
                .setAction(undo, new android.view.View.OnClickListener() {
                    // A listener has to be given for the action button to show, even though it
                    // does nothing; undo is handled in onDismissed.
                    @Override
                    public void onClick(View v) {
                        //do nothing
                    }
                })
                .setActionTextColor(ContextCompat.getColor(getContext(), R.color.colorAccent));
        undoSnackbar.show();

        Logger.log(TAG, "!!!show undo");

        // Ending the action mode clears the adapter selection through onDestroyActionMode.
        if (actionMode != null) {
            actionMode.finish();
        }
    }

    public void commitPendingDeletes() {
        // Called on list touch, search submit and onDestroy. It does nothing when no delete is
        // waiting.
        if (pendingDelete.size() > 0) {
            deletePending();
        }
    }
}
