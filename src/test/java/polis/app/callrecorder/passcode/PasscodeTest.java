/*
 * Tests the passcode feature through the real screens: PasscodeActivity as the launcher, the
 * settings entry reached from the main screen's menu, and PasscodeSettingsActivity's preferences.
 * Digits are typed by clicking keypad buttons, and AppSettings holds the stored code, the
 * failed-attempt count and the wipe option that the assertions read back. The tests cover setting
 * a code, which needs two equal entries, and keeping that setup across recreation. They also cover
 * changing a code, which needs the old code first, unlocking from the launcher, and deleting the
 * recordings folder on the tenth wrong code when wiping is on.
 */
package polis.app.callrecorder.passcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;

import polis.app.callrecorder.MainActivity;
import polis.app.callrecorder.settings.SettingsActivity;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class PasscodeTest {

    /**
     * Indexed by digit value, so DIGITS[d] is the button for digit d; the order must stay 0 to 9.
     */
    private static final int[] DIGITS = {R.id.button_passcode0, R.id.button_passcode1, R.id.button_passcode2,
            R.id.button_passcode3, R.id.button_passcode4, R.id.button_passcode5, R.id.button_passcode6,
            R.id.button_passcode7, R.id.button_passcode8, R.id.button_passcode9};

    private final Application app = RuntimeEnvironment.getApplication();
    private AppSettings settings;
    private ActivityController<PasscodeSettingsActivity> controller;

    @Before
    public void setUp() {
        settings = AppSettings.getInstance();
        settings.init(app);
    }

    /**
     * Each call takes one recorded start off the application's queue, so the calls must match the
     * starts in order.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    private String nextStartedClass() {
        return nextStarted().getComponent().getClassName();
    }

    /** Opens the passcode screen the way a user does: launcher, main screen's menu, Settings. */
    private PasscodeSettingsActivity openPasscodeSettings() {
        Robolectric.setupActivity(PasscodeActivity.class);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, nextStarted()).setup().get();
        shadowOf(main).clickMenuItem(R.id.menu_settings);
        SettingsActivity settingsScreen = Robolectric.buildActivity(SettingsActivity.class, nextStarted()).setup().get();
        // The entry that names this screen in its intent.
        PreferenceScreen entries = ((PreferenceFragmentCompat) settingsScreen.getSupportFragmentManager()
                .findFragmentById(R.id.content_main_general)).getPreferenceScreen();
        // Scans every entry and clicks the one whose intent names PasscodeSettingsActivity, so
        // neither its key nor its position matters; the click records the intent used below.
        for (int i = 0; i < entries.getPreferenceCount(); i++) {
            Intent intent = entries.getPreference(i).getIntent();
            if (intent != null && PasscodeSettingsActivity.class.getName().equals(intent.getComponent().getClassName())) {
                entries.getPreference(i).performClick();
            }
        }
        // The controller is kept so a test can recreate this screen; idling lets posted fragment
        // work finish before preferences are read.
        controller = Robolectric.buildActivity(PasscodeSettingsActivity.class, nextStarted()).setup();
        PasscodeSettingsActivity screen = controller.get();
        ShadowLooper.idleMainLooper();
        return screen;
    }

    private Preference preference(AppCompatActivity activity, String key) {
        // Idles first so a screen change posted by an earlier click is done before the lookup.
        ShadowLooper.idleMainLooper();
        return ((PreferenceFragmentCompat) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_main_general)).findPreference(key);
    }

    /**
     * Each character c maps to DIGITS[c - '0'], so the code must hold only the digits 0 to 9 or
     * the index goes out of range; idling before and after lets the screen react to the full
     * entry.
     */
    private void type(Activity activity, String code) {
        ShadowLooper.idleMainLooper();
        for (char digit : code.toCharArray()) {
            activity.findViewById(DIGITS[digit - '0']).performClick();
        }
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void setupSavesTheCodeOnlyWhenEnteredTwiceAlike() {
        PasscodeSettingsActivity screen = openPasscodeSettings();
        preference(screen, "passcode_status").performClick();

        // The second entry differs, so a mismatch toast shows and the stored code stays empty. The
        // next two equal entries save 1234, check the status box and enable the change entry.
        type(screen, "1234");
        type(screen, "5678");
        assertEquals(screen.getString(R.string.passcode_did_not_match), ShadowToast.getTextOfLatestToast());
        assertEquals("", settings.getPasscode());
        type(screen, "1234");
        type(screen, "1234");
        assertEquals("1234", settings.getPasscode());
        assertTrue(((CheckBoxPreference) preference(screen, "passcode_status")).isChecked());
        assertTrue(preference(screen, "passcode_change").isEnabled());
    }

    @Test
    public void setupGoesOnAfterTheScreenIsRecreated() {
        preference(openPasscodeSettings(), "passcode_status").performClick();
        // Setup is started and the screen is recreated before any digit is typed, yet two entries
        // on the new instance still save the code.
        PasscodeSettingsActivity screen = controller.recreate().get();

        type(screen, "2468");
        type(screen, "2468");
        assertEquals("2468", settings.getPasscode());
    }

    @Test
    public void changeNeedsTheOldCode() {
        settings.setPasscode("1234");
        PasscodeSettingsActivity screen = openPasscodeSettings();
        preference(screen, "passcode_change").performClick();

        // A wrong old code shows the wrong-passcode toast, and the next entry is taken as another
        // old-code try, so 5555 alone changes nothing. After the right old code, 5555 typed twice
        // is saved.
        type(screen, "0000");
        assertEquals(screen.getString(R.string.wrong_passcode), ShadowToast.getTextOfLatestToast());
        type(screen, "5555");
        assertEquals("1234", settings.getPasscode());
        type(screen, "1234");
        type(screen, "5555");
        type(screen, "5555");
        assertEquals("5555", settings.getPasscode());
    }

    @Test
    public void launcherOpensTheMainScreenDirectlyOrAfterTheRightCode() {
        // With no passcode the launcher finishes at once and starts MainActivity.
        PasscodeActivity launcher = Robolectric.setupActivity(PasscodeActivity.class);
        assertTrue(launcher.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStartedClass());

        settings.setPasscode("1907");
        // The count starts at 3: a wrong code keeps the launcher open, and the right one opens the
        // main screen and resets the count to 0.
        settings.setFailedAttempts(3);
        launcher = Robolectric.setupActivity(PasscodeActivity.class);
        type(launcher, "1900");
        assertFalse(launcher.isFinishing());
        type(launcher, "1907");
        assertTrue(launcher.isFinishing());
        assertEquals(MainActivity.class.getName(), nextStartedClass());
        assertEquals(0, settings.getFailedAttempts());
    }

    @Test
    public void tenthWrongCodeWithWipeOnDeletesTheRecordings() throws IOException {
        File recordings = new File(settings.getStoragePath());
        recordings.mkdirs();
        assertTrue(new File(recordings, "111.3gp").createNewFile());
        settings.setPasscode("1234");
        PasscodeActivity launcher = Robolectric.setupActivity(PasscodeActivity.class);
        type(launcher, "0000");
        // With wiping still off, a wrong code leaves the count at 0.
        assertEquals(0, settings.getFailedAttempts());

        preference(openPasscodeSettings(), "passcode_delete").performClick();
        assertTrue(settings.isWipeOnFailedAttemptsEnabled());
        launcher = Robolectric.setupActivity(PasscodeActivity.class);
        // Nine wrong codes raise the count to 9 with the folder still present; the tenth removes
        // the whole recordings folder.
        for (int i = 0; i < 9; i++) {
            type(launcher, "0000");
        }
        assertEquals(9, settings.getFailedAttempts());
        assertTrue(recordings.exists());
        type(launcher, "0000");
        assertFalse(recordings.exists());
    }
}
