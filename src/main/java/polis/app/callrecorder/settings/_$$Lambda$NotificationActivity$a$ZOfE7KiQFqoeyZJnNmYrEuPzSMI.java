package polis.app.callrecorder.settings;

import android.support.v7.preference.Preference;

/**
 * Preference change listener bound to one NotificationPreferenceFragment. The handler's boolean is
 * returned unchanged, and false rejects the new value.
 */
public final /* synthetic */ class _$$Lambda$NotificationActivity$a$ZOfE7KiQFqoeyZJnNmYrEuPzSMI implements android.support.v7.preference.Preference.OnPreferenceChangeListener {
    private final /* synthetic */ NotificationActivity.NotificationPreferenceFragment f$0;

    public /* synthetic */ _$$Lambda$NotificationActivity$a$ZOfE7KiQFqoeyZJnNmYrEuPzSMI(NotificationActivity.NotificationPreferenceFragment notificationPreferenceFragment) {
        this.f$0 = notificationPreferenceFragment;
    }

    @Override
    public final boolean onPreferenceChange(Preference preference, Object obj) {
        return this.f$0.onSaveRecordQuestionChange(preference, obj);
    }
}
