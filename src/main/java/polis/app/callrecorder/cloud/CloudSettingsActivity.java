/*
 * Shows the cloud upload settings screen. The activity applies the dark theme when it is set,
 * builds a toolbar whose up arrow acts as back, and hosts a preference fragment. The fragment
 * loads its rows from XML and wires the Dropbox and Google Drive entries. Premium users who tap an
 * entry go to that provider's settings screen; other users go to the purchase screen. Summaries
 * are refreshed on create and on every resume, so a change made in a provider screen shows once
 * the user comes back.
 */
package polis.app.callrecorder.cloud;

import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.cloud.drive.GoogleDrivePreferencesActivity;
import polis.app.callrecorder.cloud.dropbox.DropboxPreferencesActivity;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class CloudSettingsActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Settings must be initialised before the theme check, and setTheme must run before
        // super.onCreate and setContentView, or the dark style would not apply to this window.
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());

        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.cloud));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Up navigation is routed to onBackPressed, so it returns to whatever screen opened this
        // one instead of starting a parent activity.
        toolbar.setNavigationOnClickListener(v -> onNavigationClicked(v));


        // replace swaps out any fragment already in the container, so recreating the activity does
        // not stack a second copy.
        getFragmentManager().beginTransaction()
                .replace(R.id.content_main_general, new CloudPreferencesFragment())
                .commit();


    }

    private void onNavigationClicked(View v) {
        onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    }

    public static class CloudPreferencesFragment extends PreferenceFragment {

        Preference dropboxPreference;
        Preference drivePreference;

        AppSettings settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.cloud_preferances);
            settings = AppSettings.getInstance();
            settings.init(getActivity());
            // The keys must match those in the preference XML; findPreference returns null for an
            // unknown key, and the listener call on the next line would then throw.
            dropboxPreference = getPreferenceScreen().findPreference("dropbox");
            dropboxPreference.setOnPreferenceClickListener(preference -> onDropboxPreferenceClick(preference));
            drivePreference = getPreferenceScreen().findPreference("google_drive");
            drivePreference.setOnPreferenceClickListener(p -> onDrivePreferenceClick(p));

            // This needs both preference fields and settings assigned, so it has to stay after the
            // lookups above.
            updateSummaries();

        }

        /**
         * The premium check happens on every click rather than once at creation, so a purchase
         * made in the meantime takes effect at once; returning true marks the click as handled.
         */
        private boolean onDropboxPreferenceClick(Preference preference) {

            if (settings.isPremium()) {
                Intent intent = new Intent(getActivity(), DropboxPreferencesActivity.class);
                getActivity().startActivity(intent);
            } else {

                openPremiumScreen();

            }
            return true;
        }

        private boolean onDrivePreferenceClick(Preference p) {

            if (settings.isPremium()) {
                Intent intent = new Intent(getActivity(), GoogleDrivePreferencesActivity.class);
                getActivity().startActivity(intent);
            } else {
                openPremiumScreen();
            }
            return true;
        }

        @Override
        public void onResume() {
            super.onResume();
            // Refreshes after returning from a provider or purchase screen, where the linked state
            // may have changed.
            updateSummaries();
        }

        /**
         * Dropbox is judged by its enabled flag and Drive by its linked flag; an empty string
         * clears a stale "enabled" summary.
         */
        private void updateSummaries() {
            if (settings.isDropboxEnabled()) {
                dropboxPreference.setSummary(getString(R.string.enabled));
            } else {
                dropboxPreference.setSummary("");
            }
            if (settings.isGoogleDriveLinked()) {
                drivePreference.setSummary(getString(R.string.enabled));
            } else {
                drivePreference.setSummary("");
            }
        }

        private void openPremiumScreen() {
            Intent in = new Intent(getActivity(), BuyPremiumActivity.class);
            getActivity().startActivity(in);
        }
    }


}
