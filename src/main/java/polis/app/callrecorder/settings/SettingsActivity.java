/*
 * Shows the settings screen. onCreate reads the shared AppSettings to pick the dark theme, sets up
 * a toolbar whose navigation button goes back, and places a SettingsPreferenceFragment in the
 * content container. The fragment loads its preferences from XML and recreates the activity when
 * the theme switch changes, so onCreate runs again and applies the new theme. It also refreshes
 * the filter and cloud summaries when it is created and on every resume.
 */
package polis.app.callrecorder.settings;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.support.v7.preference.Preference;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class SettingsActivity extends AppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		AppSettings settings = AppSettings.getInstance();
		settings.init(getApplicationContext());

		// setTheme has to run before super.onCreate and setContentView; otherwise the views would
		// already be inflated with the default theme.
		if (settings.isDarkTheme()) {
			setTheme(R.style.AppThemeDark);
		}

		super.onCreate(savedInstanceState);

		AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

		setContentView(R.layout.activity_general);

		Toolbar toolbar = findViewById(R.id.toolbar_general);
		toolbar.setTitle(getString(R.string.settings));

		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(view -> goBack(view));

		getSupportFragmentManager().beginTransaction().replace(R.id.content_main_general, new SettingsPreferenceFragment()).commit();
	}

	private void goBack(View v) {
		onBackPressed();
	}

	public static class SettingsPreferenceFragment extends android.support.v7.preference.PreferenceFragmentCompat {
		Preference cloudPreference;
		Preference filterPreference;
		AppSettings settings;

		@Override
		public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

		}

		private void updateSummaries() {
			if (settings.isRecordingFilterEnabled()) {
				filterPreference.setSummary(R.string.enabled);
			} else {
				filterPreference.setSummary("");
			}

			// The summary is built from parts. Dropbox alone gives its label followed by a space,
			// both give the two labels joined by that space, and neither leaves it empty.
			String summary = "";

			if (settings.isDropboxEnabled()) {
				summary = getString(R.string.dropbox) + " ";
			}

			if (settings.isGoogleDriveLinked()) {
				summary = summary + getString(R.string.google_drive);
			}

			cloudPreference.setSummary(summary);
		}

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);

			addPreferencesFromResource(R.xml.settings_preferances);

			settings = AppSettings.getInstance();
			settings.init(getContext());

			SwitchPreferenceCompat themePref = (SwitchPreferenceCompat) findPreference("theme");
			themePref.setOnPreferenceChangeListener((preference, value) -> onThemeChanged(preference, value));

			filterPreference = findPreference("recording_filter");

			cloudPreference = findPreference("cloud");
			updateSummaries();
		}

		/**
		 * Both values recreate the activity. Returning true lets the switch store the new value,
		 * which the recreated activity reads in onCreate to choose its theme.
		 */
		private boolean onThemeChanged(Preference preference, Object value) {
			if ((boolean) value) {
				getActivity().recreate();
			} else {
				getActivity().recreate();
			}

			return true;
		}

		@Override
		public void onResume() {
			// Refreshing here makes the summaries follow setting changes made while this fragment
			// was not in front.
			super.onResume();

			updateSummaries();
		}
	}
}
