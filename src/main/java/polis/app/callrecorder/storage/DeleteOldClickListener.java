/*
 * Forwards a storage preference's clicks to StoragePreferenceFragment.startDeleteOldRecordings.
 */
package polis.app.callrecorder.storage;

import android.support.v7.preference.Preference;

public final class DeleteOldClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Fixed at construction; every click goes to this fragment.
     */
    private final StoragePreferenceFragment fragment;

    public DeleteOldClickListener(StoragePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The result passes back unchanged; true marks the click handled, so the preference skips
        // launching its intent.
        return this.fragment.startDeleteOldRecordings(preference);
    }
}
