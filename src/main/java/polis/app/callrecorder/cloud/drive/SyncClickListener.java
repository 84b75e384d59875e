/*
 * Sends a preference click to the fragment's onSyncClicked and returns its boolean, which the
 * preference framework takes as whether the click was handled.
 */
package polis.app.callrecorder.cloud.drive;

import android.support.v7.preference.Preference;

public final class SyncClickListener implements Preference.OnPreferenceClickListener {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;

    public SyncClickListener(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference it) {
        return fragment.onSyncClicked(it);
    }
}
