/*
 * Shows the recording filter settings. The activity applies the chosen theme and sets up the
 * toolbar over the activity_recording_filter layout. RecordingFilterPreferenceFragment enables the
 * filtering method switch only while the enable filter switch is on. It checks this once on
 * creation, and onEnableFilterChange applies the same check again.
 */
package polis.app.callrecorder.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class RecordingFilterActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSettings settings = AppSettings.getInstance();
        // The settings are initialised before the theme check reads them, and the theme is set
        // before super.onCreate so it takes effect.
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recording_filter);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_filter);
        toolbar.setTitle(getString(R.string.recording_filter));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new _$$Lambda$RecordingFilterActivity$En0SsblCpKJ7YZoX_60B25y2SSM(this));
    }

    void navigateBack(View view) {
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Keeps the default handling, under which FragmentActivity passes results for requests a
        // fragment started back to that fragment.
        super.onActivityResult(requestCode, resultCode, data);
    }

    public static class RecordingFilterPreferenceFragment extends PreferenceFragmentCompat {
        SwitchPreferenceCompat filteringMethodPref, enableFilterPref;
        private AppSettings settings;

        /**
         * Copies the enable switch's state onto the filtering method switch, so the method cannot
         * be changed while filtering is off.
         */
        private void updateFilteringMethodEnabled() {
            if (enableFilterPref.isChecked()) {
                filteringMethodPref.setEnabled(true);
            } else {
                filteringMethodPref.setEnabled(false);
            }
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            settings = AppSettings.getInstance();
            settings.init(getContext());

            final int preferenceId = R.xml.recording_filter_preferances;
            addPreferencesFromResource(preferenceId);

            // Both switches must be found before updateFilteringMethodEnabled runs, since it reads
            // one and changes the other.
            enableFilterPref = (SwitchPreferenceCompat) findPreference("enable_filter");
            filteringMethodPref = (SwitchPreferenceCompat) findPreference("filtering_method");

            enableFilterPref.setOnPreferenceClickListener(new _$$Lambda$RecordingFilterActivity$RecordingFilterPreferenceFragment$Bc3NE3loOZj3IcjcLIJAtWtKw_o(this));

            //Update whether filtering method is enabled based on enable pref
            updateFilteringMethodEnabled();
        }

        /**
         * Left empty because the preferences are added in onCreate instead.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        /**
         * Re-applies the enabled state from the current switch value and returns true to mark the
         * click as handled.
         */
        boolean onEnableFilterChange(final Preference preference){
            updateFilteringMethodEnabled();
            return true;
        }
    }
}
