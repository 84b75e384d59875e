/*
 * Preference click listener that holds one RecordingFilterPreferenceFragment and forwards each
 * click to its onEnableFilterChange, returning that result as whether the click was handled.
 */
package polis.app.callrecorder.settings;

import android.support.v7.preference.Preference;

public final /* synthetic */ class _$$Lambda$RecordingFilterActivity$RecordingFilterPreferenceFragment$Bc3NE3loOZj3IcjcLIJAtWtKw_o implements android.support.v7.preference.Preference.OnPreferenceClickListener {
    /**
     * Final and set once in the constructor, so clicks reach only the fragment that built this
     * listener.
     */
    private final /* synthetic */ RecordingFilterActivity.RecordingFilterPreferenceFragment f$0;

    public /* synthetic */ _$$Lambda$RecordingFilterActivity$RecordingFilterPreferenceFragment$Bc3NE3loOZj3IcjcLIJAtWtKw_o(RecordingFilterActivity.RecordingFilterPreferenceFragment recordingFilterPreferenceFragment) {
        this.f$0 = recordingFilterPreferenceFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return this.f$0.onEnableFilterChange(preference);
    }
}
