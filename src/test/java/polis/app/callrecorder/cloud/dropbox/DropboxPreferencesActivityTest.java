/*
 * Checks that the Dropbox settings screen enables its Wi-Fi-only option while a token is stored.
 * Clicking the link preference then clears the token and disables that option again. Settings are
 * initialised with premium on and the token set before the activity is built.
 */
package polis.app.callrecorder.cloud.dropbox;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.v7.preference.PreferenceFragmentCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class DropboxPreferencesActivityTest {

    @Test
    public void linkedAccountEnablesWifiOnlyAndUnlinkForgetsTheToken() {
        AppSettings settings = AppSettings.getInstance();
        settings.init(RuntimeEnvironment.getApplication());
        settings.setPremium(true);
        // The Dropbox sign-in can't complete here; the run begins with a token of its own.
        settings.setDropboxToken("local-token");

        DropboxPreferencesActivity activity =
                Robolectric.buildActivity(DropboxPreferencesActivity.class).setup().get();
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) activity
                .getSupportFragmentManager().findFragmentById(R.id.content_main_general);
        // setup() has already run onCreate, so the enabled state reflects the token stored above.
        assertTrue(fragment.findPreference("dropbox_wifi_only").isEnabled());

        // With a token present, the link preference acts as unlink.
        fragment.findPreference("dropbox_link").performClick();
        assertNull(settings.getDropboxToken());
        assertFalse(fragment.findPreference("dropbox_wifi_only").isEnabled());
    }
}
