/*
 * Shows the media player settings. The activity applies the dark theme if it is chosen, sets up a
 * toolbar with an up arrow and places PlayerPreferenceFragment in the content area. The fragment
 * disables the proximity sensor switch while the external player switch is on, checking once when
 * the screen opens and again on each change.
 */
package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class MediaPlayerActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so it applies to the views created after it.
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.player));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new _$$Lambda$MediaPlayerActivity$519nwHBDEjYbMne9ydrHCx0Cd1E(this));
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main_general, new PlayerPreferenceFragment()).commit();
    }

    void navigateBack(View view) {
        onBackPressed();
    }

    public static class PlayerPreferenceFragment extends PreferenceFragmentCompat {
        SwitchPreferenceCompat externalPlayerPref, proximitySensorPref;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            final int preferenceId = R.xml.media_player_preferances;
            addPreferencesFromResource(preferenceId);

            externalPlayerPref = (SwitchPreferenceCompat) getPreferenceManager().findPreference("useExternalPlayer");
            proximitySensorPref = (SwitchPreferenceCompat) getPreferenceManager().findPreference("use_proximity_sensor");

            // Sets the starting state from the stored value, since the listener below reacts only
            // to later changes.
            if (externalPlayerPref.isChecked()) {
                proximitySensorPref.setEnabled(false);
            }

            externalPlayerPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    // A switch preference passes its new value as a Boolean, so its text is "true"
                    // or "false".
                    if (newValue.toString().equals("true")) {
                        proximitySensorPref.setEnabled(false);
                    } else {
                        proximitySensorPref.setEnabled(true);
                    }
                    // Returning true accepts the change, so the preference stores it.
                    return true;
                }
            });
        }

        /**
         * Left empty because the preferences are added in onCreate instead.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }
    }
}
