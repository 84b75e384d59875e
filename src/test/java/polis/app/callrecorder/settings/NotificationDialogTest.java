/*
 * Checks the confirmation dialog that NotificationActivity shows when the recording-notification
 * switch is turned off. Turning the switch off and accepting keeps it off. Declining puts it back
 * on, and the shared AppSettings singleton must agree with the switch each time.
 */
package polis.app.callrecorder.settings;

import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class NotificationDialogTest {

    /**
     * The dialog delivers button clicks through a handler on the main looper, so the looper is
     * idled before the result is read.
     */
    private static void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void dialogAnswerDecidesRecordingNotificationSwitch() {
        NotificationActivity activity = Robolectric.buildActivity(NotificationActivity.class).setup().get();
        NotificationActivity.NotificationPreferenceFragment fragment = (NotificationActivity.NotificationPreferenceFragment)
                activity.getSupportFragmentManager().findFragmentById(R.id.content_main_general);
        SwitchPreferenceCompat notificationSwitch = (SwitchPreferenceCompat) fragment.findPreference("recording_notification");

        // Turned off: accepting that the notification is hidden leaves it off.
        notificationSwitch.performClick();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertFalse(notificationSwitch.isChecked());
        assertFalse(AppSettings.getInstance().isRecordingNotificationEnabled());

        // Turned on again, then off: declining turns it back on.
        notificationSwitch.performClick();
        notificationSwitch.performClick();
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertTrue(notificationSwitch.isChecked());
        assertTrue(AppSettings.getInstance().isRecordingNotificationEnabled());
    }
}
