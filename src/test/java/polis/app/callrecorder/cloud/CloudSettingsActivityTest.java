/*
 * Checks where the two cloud entries lead: both open BuyPremiumActivity while premium is off, and
 * each opens its own provider settings once premium is on.
 */
package polis.app.callrecorder.cloud;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.cloud.drive.GoogleDrivePreferencesActivity;
import polis.app.callrecorder.cloud.dropbox.DropboxPreferencesActivity;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class CloudSettingsActivityTest {

    /**
     * Clicks the entry at position on the Cloud screen and names the screen it opened.
     */
    private static String click(int position) {
        // A fresh activity per click, so the screen is built with the premium value current at
        // that moment.
        Activity activity = Robolectric.buildActivity(CloudSettingsActivity.class).setup().get();
        // Lets the pending fragment transaction run so the preference fragment exists.
        ShadowLooper.idleMainLooper();
        PreferenceScreen screen = ((PreferenceFragment) activity.getFragmentManager()
                .findFragmentById(R.id.content_main_general)).getPreferenceScreen();
        // The position counts the screen's list items from 0.
        screen.onItemClick(null, null, position, 0);
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void providersOpenThePurchaseScreenUnlessPremium() {
        AppSettings settings = AppSettings.getInstance();
        settings.init(RuntimeEnvironment.getApplication());

        assertEquals(BuyPremiumActivity.class.getName(), click(0));
        assertEquals(BuyPremiumActivity.class.getName(), click(1));

        settings.setPremium(true);
        // With premium on, position 0 opens Dropbox and position 1 opens Google Drive.
        assertEquals(DropboxPreferencesActivity.class.getName(), click(0));
        assertEquals(GoogleDrivePreferencesActivity.class.getName(), click(1));
    }
}
