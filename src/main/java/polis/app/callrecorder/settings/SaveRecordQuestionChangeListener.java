/*
 * Forwards a preference change, with the preference and the proposed value, to
 * NotificationPreferenceFragment.onSaveRecordQuestionChange.
 */
package polis.app.callrecorder.settings;

import android.support.v7.preference.Preference;

/**
 * Preference change listener bound to one NotificationPreferenceFragment. The handler's boolean is
 * returned unchanged, and false rejects the new value.
 */
public final class SaveRecordQuestionChangeListener implements Preference.OnPreferenceChangeListener {
    private final NotificationActivity.NotificationPreferenceFragment fragment;

    public SaveRecordQuestionChangeListener(NotificationActivity.NotificationPreferenceFragment notificationPreferenceFragment) {
        this.fragment = notificationPreferenceFragment;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Called before the value is stored, so the handler still sees the old setting.
        return this.fragment.onSaveRecordQuestionChange(preference, newValue);
    }
}
