/*
 * Checks that AppSettings reads what the preference screens wrote. The outgoing delay text and the
 * recording method are set through RecordingActivity's screen and the theme switch through
 * SettingsActivity's screen, and only then is settings.init called and its getters compared.
 */
package polis.app.callrecorder.storage2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.SwitchPreferenceCompat;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import polis.app.callrecorder.settings.RecordingActivity;
import polis.app.callrecorder.settings.SettingsActivity;
import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private final AppSettings settings = AppSettings.getInstance();

    @Test
    public void readsWhatThePreferenceScreensWrote() {
        RecordingActivity recording = Robolectric.setupActivity(RecordingActivity.class);
        // RecordingActivity holds a framework PreferenceFragment, found through
        // getFragmentManager, while SettingsActivity holds a support PreferenceFragmentCompat;
        // both sit under the same container id.
        PreferenceFragment recordingScreen = (PreferenceFragment) recording.getFragmentManager()
                .findFragmentById(R.id.content_main_general);
        ((EditTextPreference) recordingScreen.findPreference("out_call_delay")).setText("2.5");
        ((ListPreference) recordingScreen.findPreference("recording_method")).setValue("audio");

        SettingsActivity main = Robolectric.setupActivity(SettingsActivity.class);
        PreferenceFragmentCompat mainScreen = (PreferenceFragmentCompat) main.getSupportFragmentManager()
                .findFragmentById(R.id.content_main_general);
        ((SwitchPreferenceCompat) mainScreen.findPreference("theme")).setChecked(true);

        // init runs only after the screens have written, so the getters must reflect these new
        // values.
        settings.init(main);
        // The text "2.5" must come back as the float 2.5.
        assertEquals(2.5f, settings.getOutgoingDelay(), 0);
        // The incoming delay was never set, so its default of 0 is expected.
        assertEquals(0f, settings.getIncomingDelay(), 0);
        assertEquals("audio", settings.getRecordingMethod());
        assertTrue(settings.isDarkTheme());
    }
}
