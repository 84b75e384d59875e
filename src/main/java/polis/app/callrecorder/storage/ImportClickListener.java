/*
 * Forwards the import preference's clicks to StoragePreferenceFragment.startImport.
 */
package polis.app.callrecorder.storage;

import android.support.v7.preference.Preference;

public final class ImportClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Fixed at construction; every click goes here.
     */
    private final StoragePreferenceFragment fragment;

    public ImportClickListener(StoragePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The result passes back unchanged; returning false lets the preference fall through to
        // its default click behaviour.
        return this.fragment.startImport(preference);
    }
}
