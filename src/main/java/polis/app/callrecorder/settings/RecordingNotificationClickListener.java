/*
 * Forwards preference clicks to NotificationPreferenceFragment.onRecordingNotificationClick,
 * passing on the clicked preference.
 */
package polis.app.callrecorder.settings;

import android.support.v7.preference.Preference;

/**
 * Preference click listener bound to one NotificationPreferenceFragment. The fragment handler's
 * boolean is returned unchanged as the click result.
 */
public final class RecordingNotificationClickListener implements Preference.OnPreferenceClickListener {
    /**
     * Set once by the constructor; every click goes to this same fragment.
     */
    private final NotificationActivity.NotificationPreferenceFragment fragment;

    public RecordingNotificationClickListener(NotificationActivity.NotificationPreferenceFragment notificationPreferenceFragment) {
        this.fragment = notificationPreferenceFragment;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        return this.fragment.onRecordingNotificationClick(preference);
    }
}
