/*
 * Preference screen for the passcode lock: a checkbox shows whether a four-digit passcode is
 * stored, and the change and delete entries are enabled only in that case. Checking the box swaps
 * in PasscodeSetupFragment, and unchecking it stores an empty passcode. The change entry swaps in
 * PasscodeChangeFragment. Each swap replaces this fragment in content_main_general of the host
 * activity.
 */
package polis.app.callrecorder.passcode;

import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class PasscodeSettingsFragment extends PreferenceFragmentCompat {


    AppSettings settings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settings = AppSettings.getInstance();
        settings.init(getActivity().getApplicationContext());
        // The hierarchy is built here from passcode_preferances; onCreatePreferences below adds
        // nothing.
        addPreferencesFromResource(R.xml.passcode_preferances);

        final CheckBoxPreference statusPreference = (CheckBoxPreference) findPreference("passcode_status");
        final Preference changePreference = findPreference("passcode_change");
        final Preference deletePreference = findPreference("passcode_delete");

        // A stored passcode of any length other than four, including the empty one, counts as no
        // passcode.
        if(settings.getPasscode().length() != 4) {
            statusPreference.setChecked(false);
            changePreference.setEnabled(false);
            deletePreference.setEnabled(false);
        } else {
            statusPreference.setChecked(true);
            changePreference.setEnabled(true);
            deletePreference.setEnabled(true);
        }
        statusPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {

                if (newValue instanceof Boolean) {
                    boolean status = (Boolean) newValue;

                    // Enabling saves nothing here; PasscodeSetupFragment stores either the code or
                    // an empty one and then brings back a new settings fragment, which reads the
                    // state again.
                    if (status) {
                        FragmentManager fragmentManager = getFragmentManager();
                        PasscodeSetupFragment fragment = new PasscodeSetupFragment();
                        fragmentManager.beginTransaction()
                                .replace(R.id.content_main_general, fragment)
                                .commit();

                    } else { //Disabling Passcode
                        settings.setPasscode("");
                        changePreference.setEnabled(false);
                        deletePreference.setEnabled(false);
                    }
                }
                // Returning true lets the checkbox keep its new value.
                return true;
            }

        });

        changePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
            @Override
            public boolean onPreferenceClick(Preference preference) {

                FragmentManager fragmentManager = getFragmentManager();
                PasscodeChangeFragment fragment = new PasscodeChangeFragment();
                fragmentManager.beginTransaction()
                        .replace(R.id.content_main_general, fragment)
                        .commit();

                // Returning false reports the click as not handled, after the replace has already
                // been committed.
                return false;
            }
        });

    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {

    }
}
