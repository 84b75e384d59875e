/*
 * Forwards a storage preference's clicks, with the clicked preference, to
 * StoragePreferenceFragment.applyHideFromMediaPlayer.
 */
package polis.app.callrecorder.storage;

import android.support.v7.preference.Preference;

/**
 * Holds the fragment strongly, so it stays reachable while any preference keeps this listener
 * registered.
 */
public final class HideFromMediaClickListener implements Preference.OnPreferenceClickListener {
    private final StoragePreferenceFragment fragment;

    /**
     * Stored as given, so one listener serves only the fragment it was built with.
     */
    public HideFromMediaClickListener(StoragePreferenceFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        // The result passes back unchanged; true marks the click handled, so the preference skips
        // launching its intent.
        return this.fragment.applyHideFromMediaPlayer(preference);
    }
}
