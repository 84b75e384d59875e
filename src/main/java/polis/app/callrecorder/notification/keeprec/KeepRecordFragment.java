/*
 * Shows one call recording from the database with its contact name, number, picture, call
 * direction, date and duration, and lets the user keep or delete it. The recording id travels in
 * the fragment arguments and is read in onCreateView, which loads the record and binds the keep
 * and delete buttons that live in the host activity's layout. Tapping the name or the edit icon
 * swaps the name label for an auto-complete field fed by ContactsAdapter. Picking a suggestion, or
 * keeping the recording after changing the name, renames the audio file and updates the database
 * row. Keep also schedules cloud sync, delete removes both file and row, and each then goes back.
 */
package polis.app.callrecorder.notification.keeprec;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.ContactLookup;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;
import polis.app.callrecorder.unlimited.R;

public class KeepRecordFragment extends Fragment {

    long callRecordId;
    AppSettings settings;
    private ImageView userIcon;
    private TextView contactNameText;
    private AutoCompleteTextView contactNameEdit;
    private TextView phoneNumberText;
    private ImageView editIcon;
    private Recording callRecord;
    private RecordingDatabase database;
    private ContactLookup contactLookup;
    /**
     * Starts empty; the adapter's filter fills in the suggestions as the user types.
     */
    ArrayList<ContactItem> contacts = new ArrayList<>();

    ContactsAdapter adapter;

    /**
     * Needed for framework re-creation; callRecordId then comes back from the arguments.
     */
    public KeepRecordFragment(){
        this.settings = AppSettings.getInstance();
    }

    public KeepRecordFragment(AppSettings settings, long callRecordId) {
        this.callRecordId = callRecordId;
        this.settings = settings;
        Bundle arguments = new Bundle();
        arguments.putLong("call_recording_id", callRecordId);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_keep_record, container, false);

        database = new RecordingDatabase(getContext());
        // Reading the id from the arguments rather than the field keeps it after re-creation, when
        // the no-argument constructor left the field at 0.
        callRecordId = getArguments().getLong("call_recording_id");
        callRecord = database.getRecording(callRecordId);

        Logger.log("KeepRecFragment!!!!!!!!!", "Call Recotrd ID = " + callRecord.getId());
        Logger.log("KeepRecFragment!!!!!!!!!", "Call Record Number = " + callRecord.getPhoneNumber());
        Logger.log("KeepRecFragment!!!!!!!!!", "Call Record Name = " + callRecord.getName());

        // A negative id marks an unusable record, so the screen is left at once and no views or
        // buttons are bound.
        if(callRecord.getId() >= 0) {

            contactLookup = new ContactLookup(getContext());
            String name = contactLookup.lookupContactName(callRecord.getPhoneNumber());

            userIcon = (ImageView) view.findViewById(R.id.keep_record_user_icon);
            userIcon.setImageDrawable(contactLookup.loadContactDrawable(callRecord.getPhoneNumber()));

            contactNameEdit = (AutoCompleteTextView) view.findViewById(R.id.keep_record_contact_name_text_edit);
            contactNameEdit.setText(name);
            // Suggestions start after a single typed character.
            contactNameEdit.setThreshold(1);

            contactNameText = (TextView) view.findViewById(R.id.keep_record_contact_name);
            contactNameText.setText(name);

            phoneNumberText = (TextView) view.findViewById(R.id.keep_record_phone_number);
            phoneNumberText.setText(callRecord.getPhoneNumber());

            contactNameText.setOnClickListener(v -> onContactNameClick(v));

            editIcon = (ImageView) view.findViewById(R.id.keep_record_edit_icon);
            editIcon.setOnClickListener(v -> onEditIconClick(v));

            ImageView icom = (ImageView) view.findViewById(R.id.keep_record_call_state);
            // Any call type other than In or Out keeps the layout's default icon.
            if(callRecord.getCallType().contentEquals("In")){
                icom.setImageResource(R.drawable.call_incoming_normal);
            }else if(callRecord.getCallType().contentEquals("Out")){
                icom.setImageResource(R.drawable.call_outgoing_normal);
            }

            ((TextView) view.findViewById(R.id.keep_record_call_date)).setText(callRecord.getDate());
            ((TextView) view.findViewById(R.id.keep_record_call_duration)).setText(callRecord.getDuration());

            // The buttons belong to the activity, not to this view, so each new fragment rebinds
            // them and they act on the most recently created record.
            Button yesButton = (Button) getActivity().findViewById(R.id.keep_record_button_yes);
            Button noButton = (Button) getActivity().findViewById(R.id.keep_record_button_no);
            yesButton.setOnClickListener(v -> onSaveClick(v));
            noButton.setOnClickListener(v -> onDeleteClick(v));

        }else{
            //Illegal state
            getActivity().onBackPressed();
        }

        return view;
    }

    /**
     * Tapping the name label and tapping the edit icon both open the same editor.
     */
    private void onContactNameClick(View view){
        startEditing();
    }

    private void onEditIconClick(View view){
        startEditing();
    }

    private void onSaveClick(View view){

        // The file is renamed only when the typed name differs from both the shown label and the
        // stored name; if editing never started, both fields hold the same looked-up name and
        // nothing is renamed.
        if(!contactNameEdit.getText().toString().contentEquals(contactNameText.getText().toString())) {
            if(!callRecord.getName().contentEquals(contactNameEdit.getText().toString())) {
                Logger.log("KeepRecFragment", "!!!Renme file");
                File file = new File(callRecord.getFilePath());
                // Every occurrence of the phone number in the path becomes the typed name. For
                // example, "calls/555_1.amr" with "Ann" gives "calls/Ann_1.amr". Pattern.quote
                // and Matcher.quoteReplacement make characters like '+' and '$' literal.
                String newFileName = callRecord.getFilePath().replaceAll(
                        Pattern.quote(callRecord.getPhoneNumber()), Matcher.quoteReplacement(contactNameEdit.getText().toString()));
                // The record is updated only when the rename on disk succeeds, so the path and the
                // database row stay in step.
                if (file.renameTo(new File(newFileName))) {
                    callRecord.setFilePath(newFileName);
                    callRecord.setContactName(contactNameEdit.getText().toString());
                    callRecord.setName(contactNameEdit.getText().toString());
                    database.update(callRecord);
                }
            }
        }

        // Sync is scheduled whether or not a rename took place.
        if(settings.isGoogleDriveLinked()) {
            GCMService.scheduleDriveSync(getContext().getApplicationContext(),
                    callRecord.getId());
        }

        if(settings.isDropboxEnabled()) {
            GCMService.scheduleDropboxSync(getContext().getApplicationContext(),
                    callRecord.getId());
        }

        // Going back pops this recording's fragment or closes the activity, depending on the
        // host's back stack.
        getActivity().onBackPressed();
    }

    private void onDeleteClick(View view){
        // With no path, only the database row is removed.
        if(callRecord.getFilePath() != null){
            File record = new File(callRecord.getFilePath());
            record.delete();
        }

        database.delete(callRecord);

        getActivity().onBackPressed();
    }

    private void startEditing() {
        contactNameEdit.setVisibility(View.VISIBLE);
        // Editing always restarts from the looked-up contact name, dropping any earlier typed
        // text, and selectAll lets the first keystroke replace it.
        contactNameEdit.setText(contactLookup.lookupContactName(callRecord.getPhoneNumber()));
        contactNameEdit.selectAll();
        contactNameText.setVisibility(View.INVISIBLE);
        phoneNumberText.setVisibility(View.INVISIBLE);

        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(contactNameEdit, InputMethodManager.SHOW_IMPLICIT);

        editIcon.setVisibility(View.INVISIBLE);

        // A new adapter is attached each time editing starts, backed by the shared contacts list.
        adapter = new ContactsAdapter(getContext(), contacts);
        contactNameEdit.setAdapter(adapter);

        contactNameEdit.setOnItemClickListener((parent,v,pos,id) -> {onSuggestionClicked(parent,v,pos,id);});
    }

    private void onSuggestionClicked(AdapterView parent, View v, int pos, long id){
        ContactItem itemSelected = (ContactItem)parent.getItemAtPosition(pos);

        File file = new File(callRecord.getFilePath());
        // The phone number in the path is replaced by the chosen contact's phone number; for
        // example "calls/555_1.amr" with the number "777" gives "calls/777_1.amr".
        String newFileName = callRecord.getFilePath().replaceAll(
                Pattern.quote(callRecord.getPhoneNumber()), itemSelected.getPhoneNumber());
        if (file.renameTo(new File(newFileName))) {
            callRecord.setFilePath(newFileName);
            callRecord.setContactName(itemSelected.getName());
            callRecord.setName(itemSelected.getName());
            database.update(callRecord);
        }

        // The view returns to the label layout, and the label shows the stored name, which stays
        // the old one if the rename failed.
        contactNameEdit.setText(itemSelected.getName());
        contactNameEdit.setVisibility(View.INVISIBLE);
        contactNameText.setVisibility(View.VISIBLE);
        contactNameText.setText(callRecord.getName());
        phoneNumberText.setVisibility(View.VISIBLE);
        phoneNumberText.setText(callRecord.getPhoneNumber());
        editIcon.setVisibility(View.VISIBLE);

        // The picture is looked up by the record's number, which this method leaves unchanged.
        userIcon.setImageDrawable(contactLookup.loadContactDrawable(callRecord.getPhoneNumber()));
    }

    // Releases the recordings database together with the fragment
    @Override
    public void onDestroy(){
        super.onDestroy();
        database.close();
    }
}
