/*
 * Passes preference-change events on to the fragment's onAutoDeleteChanged and returns its answer
 * to the preference framework.
 */
package polis.app.callrecorder.storage;

import android.support.v7.preference.Preference;

public final class StoragePreferenceChangeListener implements Preference.OnPreferenceChangeListener {
    private final StoragePreferenceFragment fragment;

    public StoragePreferenceChangeListener(StoragePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        // A false result makes the framework discard the new value instead of storing it.
        return this.fragment.onAutoDeleteChanged(preference, obj);
    }
}
