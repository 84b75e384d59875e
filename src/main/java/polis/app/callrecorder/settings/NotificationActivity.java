/*
 * Shows the notification settings. The activity applies the chosen theme, sets up the toolbar and
 * shows NotificationPreferenceFragment. In the fragment, onSaveRecordQuestionChange accepts a
 * change only for premium users and otherwise opens BuyPremiumActivity.
 * onRecordingNotificationClick opens a NotificationDialog, with the fragment registered as the
 * dialog's StorageCallback so that onStorageResult can set the recording notification switch.
 */
package polis.app.callrecorder.settings;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.support.v7.widget.Toolbar;
import android.view.View;

import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.notification.NotificationDialog;
import polis.app.callrecorder.storage.StorageCallback;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

public class NotificationActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme must be set before super.onCreate to affect the views that follow.
        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        if (settings.isDarkTheme()) {
            setTheme(R.style.AppThemeDark);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_general);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar_general);
        toolbar.setTitle(getString(R.string.notifications));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new _$$Lambda$NotificationActivity$R_L8v9Dqvk6_Z5qPtg9xhdiB7Js(this));
        getSupportFragmentManager().beginTransaction().replace(R.id.content_main_general, new NotificationPreferenceFragment()).commit();
    }

    void navigateBack(View view) {
        onBackPressed();
    }

    public static class NotificationPreferenceFragment extends PreferenceFragmentCompat implements StorageCallback {
        SwitchPreferenceCompat recordingNotificationPref;
        /**
         * Shared AppSettings instance, initialised with the fragment's context before the premium
         * check reads it.
         */
        private AppSettings settings;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);

            settings = AppSettings.getInstance();
            settings.init(getContext());

            final int preferenceId = R.xml.notification_preferances;
            addPreferencesFromResource(preferenceId);

            //Setup action to execute if save post record question is changed
            getPreferenceManager().findPreference("saveReocrdQuestion").setOnPreferenceChangeListener(new SaveRecordQuestionChangeListener(this));

            //Setup action to execute if post record notification message is clicked
            recordingNotificationPref = (SwitchPreferenceCompat) getPreferenceManager().findPreference("recording_notification");
            recordingNotificationPref.setOnPreferenceClickListener(new RecordingNotificationClickListener(this));
        }

        /**
         * Returning false rejects the new value, so for non-premium users the stored setting stays
         * unchanged while the purchase screen opens.
         */
        boolean onSaveRecordQuestionChange(final Preference preference, Object newValue) {
            if (settings.isPremium()) {
                return true;
            } else {
                Intent intent = new Intent(getContext(), BuyPremiumActivity.class);
                startActivity(intent);
                return false;
            }
        }

        boolean onRecordingNotificationClick(final Preference preference){
            // The dialog opens only when the switch reads unchecked at the time of the click
            // listener.
            if (!recordingNotificationPref.isChecked()) {
                //Show notification dialog if enabling pref
                NotificationDialog permissionDialog = new NotificationDialog(getContext());
                permissionDialog.setStorageCallback(this);
                permissionDialog.show();
            }
            // Returning true marks the click as handled whether or not the dialog was shown.
            return true;
        }

        /**
         * Left empty because the preferences are added in onCreate instead.
         */
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        }

        @Override
        public void onStorageResult(boolean granted) {
            recordingNotificationPref.setChecked(!granted);
        }
    }
}
