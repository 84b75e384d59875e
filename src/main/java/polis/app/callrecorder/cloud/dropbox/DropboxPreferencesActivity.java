/*
 * Hosts the Dropbox settings screen: the activity applies the theme, gives the toolbar an up arrow
 * that acts as back, and adds a preference fragment. Tapping the link preference either clears the
 * stored token and cancels scheduled Dropbox uploads, or starts the Dropbox sign-in. The token
 * from a finished sign-in is collected in onResume when the screen returns. The link title,
 * summary and wifi-only switch are always refreshed from whether a token is stored.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import com.dropbox.core.android.Auth;

import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

/**
 * Links and unlinks the Dropbox account, whose token AppSettings keeps, and holds the wifi-only
 * choice for Dropbox uploads.
 */
public class DropboxPreferencesActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        AppSettings appSettings = AppSettings.getInstance();
        appSettings.init(getApplicationContext());
        // Set before super.onCreate so the views inflated afterwards use the dark theme.
        if (appSettings.isDarkTheme())
            setTheme(R.style.AppThemeDark);

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_general);

        Toolbar toolbar = findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.dropbox));
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // The navigation arrow behaves like the back key and closes this screen.
        toolbar.setNavigationOnClickListener(v -> goBack(v));

        // The fragment is added on every create, re-creation included, replacing whatever the
        // container held.
        getSupportFragmentManager().beginTransaction()
                .replace(R.id.content_main_general, new DropboxPreferencesFragment())
                .commit();
    }

    private void goBack(View view) {
        onBackPressed();
    }

    public static class DropboxPreferencesFragment extends PreferenceFragmentCompat {

        private Preference linkPreference, wifiOnlyPreference;
        private AppSettings settings;
        // Set while the Dropbox sign-in runs; its token is read when this screen shows again.
        private boolean signInStarted;

        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            addPreferencesFromResource(R.xml.dropbox_preferances);

            settings = AppSettings.getInstance();
            settings.init(getContext());

            linkPreference = findPreference("dropbox_link");
            linkPreference.setOnPreferenceClickListener(pref -> onLinkClicked(pref));

            wifiOnlyPreference = findPreference("dropbox_wifi_only");
        }

        @Override
        public void onResume() {
            super.onResume();
            // The flag limits the token read to resumes that follow a sign-in this fragment
            // started. It is cleared first so the next ordinary resume doesn't read again.
            if (signInStarted) {
                signInStarted = false;
                // null when the sign-in was cancelled
                String token = Auth.getOAuth2Token();
                if (token != null)
                    settings.setDropboxToken(token);
            }
            showLinkState();
        }

        /**
         * Unlinking forgets the token and cancels the scheduled Dropbox uploads.
         */
        private boolean onLinkClicked(Preference preference) {
            // The stored token decides the action, so the same preference links when no account is
            // linked and unlinks when one is.
            if (settings.isDropboxEnabled()) {
                settings.setDropboxToken(null);
                GCMService.cancelDropboxSync(getContext());
                // Unlinking doesn't leave the screen, so the labels are refreshed here; after
                // linking, onResume refreshes them.
                showLinkState();
            } else {
                signInStarted = true;
                // Opens the Dropbox sign-in away from this screen; onResume runs when the user
                // comes back, whether sign-in finished or was cancelled.
                Auth.startOAuth2Authentication(getContext(), getString(R.string.dropbox_app_key));
            }
            // true marks the click as handled.
            return true;
        }

        private void showLinkState() {
            boolean linked = settings.isDropboxEnabled();
            linkPreference.setTitle(linked ? R.string.logout : R.string.login);
            linkPreference.setSummary(linked ? R.string.dropbox_unlink : R.string.dropbox_link);
            // The wifi-only choice can be changed only while an account is linked.
            wifiOnlyPreference.setEnabled(linked);
        }
    }
}
