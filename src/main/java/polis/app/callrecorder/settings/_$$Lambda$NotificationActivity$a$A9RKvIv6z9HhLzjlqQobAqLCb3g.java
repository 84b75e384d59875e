package polis.app.callrecorder.settings;

import android.support.v7.preference.Preference;

/**
 * Preference click listener bound to one NotificationPreferenceFragment. The fragment handler's
 * boolean is returned unchanged as the click result.
 */
public final /* synthetic */ class _$$Lambda$NotificationActivity$a$A9RKvIv6z9HhLzjlqQobAqLCb3g implements android.support.v7.preference.Preference.OnPreferenceClickListener {
    private final /* synthetic */ NotificationActivity.NotificationPreferenceFragment f$0;

    public /* synthetic */ _$$Lambda$NotificationActivity$a$A9RKvIv6z9HhLzjlqQobAqLCb3g(NotificationActivity.NotificationPreferenceFragment notificationPreferenceFragment) {
        this.f$0 = notificationPreferenceFragment;
    }

    @Override
    public final boolean onPreferenceClick(Preference preference) {
        return this.f$0.onRecordingNotificationClick(preference);
    }
}
