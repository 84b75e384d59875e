/*
 * Shows the recording settings through a framework PreferenceFragment. The fragment ties the file
 * format list to the chosen recording method: changing the method swaps the format entries and
 * picks the first one if the stored format is not among them. Below API 20 the list summaries are
 * set by hand from the selected entries. The two call delay fields accept any text except an empty
 * one or a lone dot, and below API 18 the recording method choice is removed from its screen.
 */
package polis.app.callrecorder.settings;

import android.os.Build;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class RecordingActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.recording));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new _$$Lambda$RecordingActivity$RxBBaJQaeiqpJPuWjj0emmlEDAM(this));
        // A framework PreferenceFragment has to go through getFragmentManager, because the support
        // manager takes only support fragments.
        getFragmentManager().beginTransaction().replace(R.id.content_main_general, new RecordingPreferenceFragment()).commit();
    }

    void navigateBack(View view) {
        onBackPressed();
    }

    public static class RecordingPreferenceFragment extends PreferenceFragment {
        private AppSettings settings;
        private ListPreference recordingMethodPref, fileFormatPref, audioSourcePref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            settings = AppSettings.getInstance();
            settings.init(getActivity());

            final int preferenceId = R.xml.recording_preferances;
            addPreferencesFromResource(preferenceId);

            recordingMethodPref = (ListPreference) findPreference("recording_method");

            fileFormatPref = (ListPreference) findPreference("fileFormat");
            audioSourcePref = (ListPreference) findPreference("audioSource");
            // Runs before the listeners are attached, so the entries and summaries match the
            // stored method when the screen opens.
            updateFormatEntries(settings.getRecordingMethod());

            // Below API 18 (JELLY_BEAN_MR2) the method list is taken off its screen, so only the
            // stored method applies.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                PreferenceScreen pref_scr = (PreferenceScreen) findPreference("recording_method_pref_screen");
                pref_scr.removePreference(recordingMethodPref);
            }

            recordingMethodPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    String newName = newValue.toString();
                    // The change listener runs before the new value is saved, so the new method is
                    // passed on directly rather than read back from settings.
                    updateFormatEntries(newName);
                    return true;
                }
            });

            // Below API 20 (KITKAT_WATCH) each list change shows, as the summary, the entry at the
            // same position as the chosen value.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                audioSourcePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        ListPreference lp = (ListPreference) pref;
                        int prefIdx = lp.findIndexOfValue(newValue.toString());
                        pref.setSummary(lp.getEntries()[prefIdx]);
                        return true;
                    }
                });
                fileFormatPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    public boolean onPreferenceChange(Preference pref, Object newValue) {
                        ListPreference lp = (ListPreference) pref;
                        int prefIdx = lp.findIndexOfValue(newValue.toString());
                        pref.setSummary(lp.getEntries()[prefIdx]);
                        return true;
                    }
                });
            }

            // The summary starts as the stored text and is replaced on each accepted change.
            EditTextPreference incall_delay = (EditTextPreference) findPreference("in_call_delay");
            incall_delay.setSummary(incall_delay.getText());
            // Add input validation
            incall_delay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                // Only an empty string or a single "." is refused; returning false keeps the old
                // value. For example, "2.5" and "5" pass.
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    //validate your text here.
                    if ((newValue.toString().length() > 0) && (!newValue.toString().contentEquals(".")))
                    {
                        preference.setSummary(newValue.toString());
                        return true;
                    } else {
                        return false;
                    }
                }
            });

            // Same validation and summary handling as the in-call delay field.
            EditTextPreference outcall_delay = (EditTextPreference) findPreference("out_call_delay");
            outcall_delay.setSummary(outcall_delay.getText());
            // Add input validation
            outcall_delay.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    //validate your text here.
                    if ((newValue.toString().length() > 0) && (!newValue.toString().contentEquals(".")))
                    {
                        preference.setSummary(newValue.toString());
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        }

        /**
         * Swaps the format choices for the method: "audio" and "media" each have their own entry
         * and value arrays, and any other method keeps the current ones. getEntry returns null
         * when the stored value is not among the new values, so index 0 is selected and stored.
         * For example, switching to "audio" while a format found only in the media list is stored
         * selects the first audio format.
         */
        private void updateFormatEntries(String fileType) {
            switch(fileType) {
                case "audio":
                    fileFormatPref.setEntries(R.array.fileAudioFormat);
                    fileFormatPref.setEntryValues(R.array.fileAudioFormatValues);
                    if (fileFormatPref.getEntry() == null) {
                        fileFormatPref.setValueIndex(0);
                    }
                    break;
                case "media":
                    fileFormatPref.setEntries(R.array.fileMediaFormat);
                    fileFormatPref.setEntryValues(R.array.fileMediaFormatValues);
                    if (fileFormatPref.getEntry() == null) {
                        fileFormatPref.setValueIndex(0);
                    }
                    break;
            }
            // Summaries are refreshed for every method value, including ones that matched neither
            // case.
            updateSummaries(fileType);
        }

        /**
         * Below API 20 sets each list's summary to the entry matching its value: the method passed
         * in, plus the file format and audio source read from AppSettings.
         */
        private void updateSummaries(String fileType) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT_WATCH) {
                int recmethod_position = recordingMethodPref.findIndexOfValue(fileType);
                CharSequence recmethod_entries[] = recordingMethodPref.getEntries();
                recordingMethodPref.setSummary(recmethod_entries[recmethod_position]);

                int format_position = fileFormatPref.findIndexOfValue(settings.getFileFormat());
                CharSequence format_entries[] = fileFormatPref.getEntries();
                fileFormatPref.setSummary(format_entries[format_position]);

                int audiosrc_position = audioSourcePref.findIndexOfValue(settings.getAudioSource());
                CharSequence audiosrc_entries[] = audioSourcePref.getEntries();
                audioSourcePref.setSummary(audiosrc_entries[audiosrc_position]);
            }
        }
    }
}
