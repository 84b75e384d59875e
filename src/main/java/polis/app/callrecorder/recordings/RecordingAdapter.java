/*
 * Binds each Recording of a shared list to a row and sends row input to RecordingsFragment: a tap
 * plays the recording, a long press toggles its selection through the fragment, and the row's
 * action button opens a menu whose note item shows a note dialog. The selection is a
 * SparseBooleanArray keyed by list position, and binding reads it to mark rows activated. The
 * static helpers take the adapter as an argument and are handed to separate listener objects built
 * here. Saving a note writes it to RecordingDatabase and redraws that row.
 */
package polis.app.callrecorder.recordings;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.support.v7.widget.RecyclerView;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import polis.app.callrecorder.storage2.ContactLookup;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;
import polis.app.callrecorder.unlimited.R;

/**
 * Shows RecordingsFragment's list, keeps the selection the action mode works on and offers each
 * row's actions, among them the note the list's search looks in.
 */
public class RecordingAdapter extends RecyclerView.Adapter<RecordingAdapter.RecordingViewHolder> {

    private final RecordingsFragment fragment;
    private final Context context;
    /**
     * Held by reference, not copied, so changes its owner makes show here after a notify call.
     */
    private final List<Recording> recordings;
    /**
     * One lookup serves every bind, both for names a recording lacks and for the row photos.
     */
    private final ContactLookup contactLookup;
    /**
     * Selected list positions; the fragment reads and edits this same array.
     */
    private final SparseBooleanArray selectedItems = new SparseBooleanArray();

    public RecordingAdapter(RecordingsFragment fragment, Context context, List<Recording> recordings) {
        this.fragment = fragment;
        this.context = context;
        this.recordings = recordings;
        contactLookup = new ContactLookup(context);
    }

    public static class RecordingViewHolder extends RecyclerView.ViewHolder {
        ImageView photo;
        TextView name;
        TextView number;
        TextView date;
        TextView duration;
        ImageView callType;
        ImageView lock;
        ImageButton action;

        RecordingViewHolder(View view) {
            super(view);
            photo = view.findViewById(R.id.recording_item_photo);
            name = view.findViewById(R.id.recording_item_name);
            number = view.findViewById(R.id.recording_item_number);
            date = view.findViewById(R.id.recording_item_date);
            duration = view.findViewById(R.id.recording_item_duration);
            callType = view.findViewById(R.id.recording_item_call_type);
            lock = view.findViewById(R.id.recording_item_lock);
            action = view.findViewById(R.id.recording_item_action);
        }
    }

    @Override
    public RecordingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflated with the parent for its layout params but not attached, since RecyclerView
        // attaches rows itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.recording_item, parent, false);
        final RecordingViewHolder holder = new RecordingViewHolder(view);
        // Listeners are set once per holder, not on every bind. Each one reads the holder's
        // current adapter position when it fires, so a recycled row acts on the recording it now
        // shows.
        view.setOnClickListener(v -> onItemClick(holder));
        view.setOnLongClickListener(v -> onItemLongClick(holder));
        holder.action.setOnClickListener(new ItemActionClickListener(this, holder));
        return holder;
    }

    @Override
    public void onBindViewHolder(RecordingViewHolder holder, int position) {
        Recording recording = recordings.get(position);
        // A null number becomes "" so the lookups and the number view always get a string.
        String number = recording.getPhoneNumber() == null ? "" : recording.getPhoneNumber();
        String name = recording.getContactName();
        // A stored name wins; only a null or empty one is looked up from the number.
        if (name == null || name.isEmpty()) {
            name = contactLookup.lookupContactName(number);
        }

        holder.photo.setImageDrawable(contactLookup.loadContactDrawable(number));
        holder.name.setText(name);
        holder.number.setText(number);
        holder.date.setText(recording.getDate());
        holder.duration.setText(recording.getDuration());
        if ("In".equals(recording.getCallType())) {
            holder.callType.setImageResource(R.drawable.call_incoming_normal);
        } else if ("Out".equals(recording.getCallType())) {
            holder.callType.setImageResource(R.drawable.call_outgoing_normal);
        } else {
            // Cleared on purpose, because a recycled row would otherwise keep the previous
            // recording's icon.
            holder.callType.setImageDrawable(null);
        }
        // The lock shows only when getLocked() is exactly 1; any other value hides it and frees
        // its space.
        holder.lock.setVisibility(recording.getLocked() == 1 ? View.VISIBLE : View.GONE);
        // A position missing from the array reads as false, so a reused view drops an earlier
        // row's activated state.
        holder.itemView.setActivated(selectedItems.get(position, false));
    }

    @Override
    public int getItemCount() {
        return recordings.size();
    }

    private void onItemClick(RecordingViewHolder holder) {
        int position = holder.getAdapterPosition();
        // NO_POSITION comes when the row is being removed or the data changed before layout; the
        // tap is then ignored.
        if (position != RecyclerView.NO_POSITION) {
            fragment.playRecording(position);
        }
    }

    private boolean onItemLongClick(RecordingViewHolder holder) {
        int position = holder.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) {
            fragment.toggleSelection(holder, position);
        }
        // The long press is always consumed, even for a row without a position, so no ordinary
        // click follows it.
        return true;
    }

    public void toggleItem(RecordingViewHolder holder, int position) {
        // Unselecting deletes the key instead of storing false, which keeps size() equal to the
        // number of selected rows: select 2 and 5, toggle 2, and size is 1.
        if (selectedItems.get(position, false)) {
            selectedItems.delete(position);
        } else {
            selectedItems.put(position, true);
        }
        notifyItemChanged(position);
    }

    public int getSelectedCount() {
        // Correct only while every stored entry is true, which toggleItem and selectAllItems keep.
        return selectedItems.size();
    }

    public SparseBooleanArray getSelectedItems() {
        return selectedItems;
    }

    public void clearSelection() {
        selectedItems.clear();
        // Every row is rebound, since any of them may have been selected.
        notifyDataSetChanged();
    }

    public void selectAllItems() {
        // Stores positions 0 to size-1, so with 4 recordings the count becomes 4.
        for (int i = 0; i < recordings.size(); i++) {
            selectedItems.put(i, true);
        }
        notifyDataSetChanged();
    }

    /**
     * Asks for the recording's note. The field suggests the notes the other recordings have.
     */
    private void showNoteDialog(int position) {
        Recording recording = recordings.get(position);
        // Inflated without a parent because the dialog supplies the container for the view.
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_note, null);
        AppCompatAutoCompleteTextView noteText = view.findViewById(R.id.note_text);
        noteText.setText(recording.getNote());
        // The suggestions are fixed when the dialog opens; the field filters them as the user
        // types.
        noteText.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_dropdown_item_1line, loadNotes()));
        noteText.setOnItemClickListener(new ItemClickListener(this, noteText));

        new AlertDialog.Builder(context)
                .setTitle(R.string.note)
                .setView(view)
                .setPositiveButton(R.string.save, new DialogConfirmListener(this, noteText, recording, position))
                .setNegativeButton(R.string.cancel, DialogDismissListener.INSTANCE)
                .show();
        // Runs once the dialog's window holds the field.
        noteText.post(new RecordingRunnable(this, noteText));
    }

    /**
     * The distinct notes of all stored recordings.
     */
    private List<String> loadNotes() {
        List<String> notes = new ArrayList<>();
        // A database is opened for each call and closed once all recordings are read.
        RecordingDatabase database = new RecordingDatabase(context);
        for (Recording recording : database.getAll()) {
            String note = recording.getNote();
            // Skips null and empty notes and keeps only the first copy of each, in the order
            // getAll returns them.
            if (note != null && !note.isEmpty() && !notes.contains(note)) {
                notes.add(note);
            }
        }
        database.close();
        return notes;
    }

    /**
     * The row's action button: opens the row's actions.
     */
    static void showItemActions(RecordingAdapter adapter, RecordingViewHolder holder, View view) {
        // The menu is anchored to the clicked button.
        PopupMenu popup = new PopupMenu(view.getContext(), view);
        popup.inflate(R.menu.recording_item_menu);
        popup.setOnMenuItemClickListener(new MenuItemClickListener(adapter, holder));
        popup.show();
    }

    static boolean onItemActionSelected(RecordingAdapter adapter, RecordingViewHolder holder, MenuItem item) {
        // Read when the item is chosen, because the row may have moved while the popup was open.
        int position = holder.getAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            // false tells the popup the item was not handled.
            return false;
        }
        switch (item.getItemId()) {
            case R.id.menu_item_play:
                adapter.fragment.playRecording(position);
                return true;
            case R.id.menu_item_note:
                adapter.showNoteDialog(position);
                return true;
            default:
                return false;
        }
    }

    /**
     * A picked suggestion becomes the whole note, with the cursor after it.
     */
    static void onNoteSuggestionPicked(RecordingAdapter adapter, AppCompatAutoCompleteTextView target, AdapterView parent, View view, int position, long id) {
        target.setText(String.valueOf(parent.getItemAtPosition(position)));
        target.setSelection(target.getText().length());
    }

    /**
     * Focuses the field with the cursor after its text and, while it is empty, offers every
     * suggestion.
     */
    static void focusNoteText(RecordingAdapter adapter, AppCompatAutoCompleteTextView target) {
        target.requestFocus();
        target.setSelection(target.getText().length());
        // The dropdown is forced open only for an empty field with at least one suggestion; once
        // there is text, normal filtering decides what shows.
        if (target.getText().length() == 0 && target.getAdapter() != null && target.getAdapter().getCount() > 0) {
            target.showDropDown();
        }
    }

    /**
     * Stores the field's text as the recording's note and redraws its row.
     */
    static void saveNote(RecordingAdapter adapter, AppCompatAutoCompleteTextView target, Recording recording, int position, DialogInterface dialog, int which) {
        // Surrounding whitespace is trimmed. A blank entry is stored as an empty note, which
        // loadNotes leaves out of the suggestions.
        recording.setNote(target.getText().toString().trim());
        RecordingDatabase database = new RecordingDatabase(adapter.context);
        // The list's own Recording object was changed in place, so the row and the database agree
        // before the redraw.
        database.update(recording);
        database.close();
        // Uses the position taken when the dialog opened.
        adapter.notifyItemChanged(position);
    }

    static void dismissDialog(DialogInterface dialog, int which) {
        // Cancelling only closes the dialog; nothing is written.
        dialog.dismiss();
    }
}
