/*
 * Builds each settings activity under Robolectric and works its preferences as a user would. The
 * tests check that entries open their screens and that the theme switch recreates the activity.
 * They also check that summaries refresh on resume, that the recording method swaps the file
 * formats, that delay input is validated, and that options which depend on another option are
 * enabled and disabled together. AppSettings is a singleton, and setUp binds it to each test's
 * fresh application before any screen reads it.
 */
package polis.app.callrecorder.settings;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.TwoStatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import polis.app.callrecorder.billing.BuyPremiumActivity;
import polis.app.callrecorder.cloud.CloudSettingsActivity;
import polis.app.callrecorder.info.InfoActivity;
import polis.app.callrecorder.passcode.PasscodeSettingsActivity;
import polis.app.callrecorder.storage.StorageActivity;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class SettingsScreensTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getInstance();

    @Before
    public void setUp() {
        settings.init(app);
    }

    /** The preference of the support screen the activity shows in its general container. */
    private static Preference pref(AppCompatActivity activity, String key) {
        // The cast holds only where the general container holds a support preference fragment; the
        // recording screen uses a framework fragment and is looked up on its own.
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_main_general)).findPreference(key);
    }

    @Test
    public void settingsEntriesOpenTheirScreens() {
        SettingsActivity activity = Robolectric.setupActivity(SettingsActivity.class);
        // Keys and activity classes alternate, so the loop steps by two.
        Object[] entries = {"recording", RecordingActivity.class, "recording_filter", RecordingFilterActivity.class,
                "notifications", NotificationActivity.class, "player", MediaPlayerActivity.class,
                "storage", StorageActivity.class, "cloud", CloudSettingsActivity.class,
                "passcode_settings", PasscodeSettingsActivity.class, "info", InfoActivity.class};
        for (int i = 0; i < entries.length; i += 2) {
            pref(activity, (String) entries[i]).performClick();
            // Each click must start exactly the paired activity, taken from the queue of started
            // activities.
            assertEquals(((Class<?>) entries[i + 1]).getName(),
                    shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        }
    }

    @Test
    public void themeSwitchRecreatesDarkAndSummariesFollowOnResume() {
        ActivityController<SettingsActivity> controller = Robolectric.buildActivity(SettingsActivity.class).setup();
        // The theme entry recreates the activity; idling the looper lets the recreation finish
        // before the theme is read.
        pref(controller.get(), "theme").performClick();
        ShadowLooper.idleMainLooper();
        assertEquals(R.style.AppThemeDark, controller.get().getThemeResId());

        // These values are set after the screen was built. The summaries show them only because
        // they are recomputed when the activity resumes.
        settings.setDropboxToken("token");
        settings.setGoogleDriveLinked(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("enable_filter", true).apply();
        controller.pause().resume();
        assertEquals(app.getString(R.string.enabled), pref(controller.get(), "recording_filter").getSummary().toString());
        // With both services linked, the names are joined with a space, Dropbox first.
        assertEquals("Dropbox Google Drive", pref(controller.get(), "cloud").getSummary().toString());
    }

    /** What the framework preference's dialog asks its change listener when the user answers. */
    private static boolean change(android.preference.Preference pref, Object value) {
        // Calling the listener directly skips the dialog; true means the preference accepts and
        // stores the value.
        return pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
    }

    @Test
    public void recordingMethodSwapsFormatsAndDelaysRefuseEmptyInput() {
        RecordingActivity activity = Robolectric.setupActivity(RecordingActivity.class);
        PreferenceFragment screen = (PreferenceFragment) activity.getFragmentManager().findFragmentById(R.id.content_main_general);
        ListPreference method = (ListPreference) screen.findPreference("recording_method");
        ListPreference format = (ListPreference) screen.findPreference("fileFormat");

        // The audio method allows only wav, and the current format is forced to it.
        assertTrue(change(method, "audio"));
        assertArrayEquals(new CharSequence[]{"wav"}, format.getEntryValues());
        assertEquals("wav", format.getValue());
        // The media method restores the three MediaRecorder formats and resets the value to the
        // first of them.
        assertTrue(change(method, "media"));
        assertArrayEquals(new CharSequence[]{"3gp", "mp4", "amr"}, format.getEntryValues());
        assertEquals("3gp", format.getValue());

        EditTextPreference delay = (EditTextPreference) screen.findPreference("in_call_delay");
        // Empty input and a lone dot are refused, and the summary keeps the previous delay of 0.
        assertFalse(change(delay, ""));
        assertFalse(change(delay, "."));
        assertEquals("0", delay.getSummary().toString());
        // A decimal delay is accepted and becomes the summary.
        assertTrue(change(delay, "2.5"));
        assertEquals("2.5", delay.getSummary().toString());
    }

    @Test
    public void filterMethodIsUsableOnlyWhileFilterIsOn() {
        RecordingFilterActivity activity = Robolectric.setupActivity(RecordingFilterActivity.class);
        PreferenceFragmentCompat screen = (PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.recording_filter_fragment);
        Preference method = screen.findPreference("filtering_method");
        // The filtering method starts disabled because the filter is off by default. It follows
        // every toggle of enable_filter.
        assertFalse(method.isEnabled());
        screen.findPreference("enable_filter").performClick();
        assertTrue(method.isEnabled());
        screen.findPreference("enable_filter").performClick();
        assertFalse(method.isEnabled());
    }

    @Test
    public void saveRecordQuestionNeedsPremium() {
        NotificationActivity activity = Robolectric.setupActivity(NotificationActivity.class);
        TwoStatePreference question = (TwoStatePreference) pref(activity, "saveReocrdQuestion");
        // Without premium, the click opens the purchase screen and the switch stays off.
        question.performClick();
        assertEquals(BuyPremiumActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertFalse(question.isChecked());

        settings.setPremium(true);
        // With premium, the same click turns the switch on and stores it in AppSettings.
        question.performClick();
        assertTrue(question.isChecked());
        assertTrue(settings.isSaveRecordQuestionEnabled());
    }

    @Test
    public void externalPlayerDisablesProximityOption() {
        MediaPlayerActivity activity = Robolectric.setupActivity(MediaPlayerActivity.class);
        Preference proximity = pref(activity, "use_proximity_sensor");
        // Turning on the external player disables the proximity option; turning it off enables it
        // again.
        pref(activity, "useExternalPlayer").performClick();
        assertFalse(proximity.isEnabled());
        pref(activity, "useExternalPlayer").performClick();
        assertTrue(proximity.isEnabled());
    }
}
