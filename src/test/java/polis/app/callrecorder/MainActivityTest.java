/*
 * Robolectric tests of the main screen reached through the passcode launcher: which permissions it
 * asks for, that the settings menu opens SettingsActivity, and when the rate dialog shows. All
 * settings come from the shared AppSettings instance, pointed at the test application.
 */
package polis.app.callrecorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

import polis.app.callrecorder.passcode.PasscodeActivity;
import polis.app.callrecorder.settings.SettingsActivity;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private AppSettings settings;

    @Before
    public void setUp() {
        settings = AppSettings.getInstance();
        // Re-init so the singleton reads this test's application preferences.
        settings.init(app);
    }

    /** Starts the app from its launcher, which opens the main screen when no passcode is set. */
    private MainActivity start() {
        Robolectric.setupActivity(PasscodeActivity.class);
        // MainActivity is built from the intent PasscodeActivity started, so it runs with whatever
        // extras that intent carries.
        return Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
    }

    @Test
    public void asksForMissingPermissionsAndOpensSettingsFromTheMenu() {
        // With READ_CONTACTS already granted, the request is expected to hold only the other four,
        // in this order.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        MainActivity main = start();

        assertEquals(Arrays.asList(Manifest.permission.RECORD_AUDIO, Manifest.permission.READ_PHONE_STATE,
                        Manifest.permission.PROCESS_OUTGOING_CALLS, Manifest.permission.WRITE_EXTERNAL_STORAGE),
                Arrays.asList(shadowOf(main).getLastRequestedPermission().requestedPermissions));
        assertTrue(shadowOf(main).clickMenuItem(R.id.menu_settings));
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void rateDialogShowsAfterEnoughStartsUntilLaterOrRated() {
        settings.setRateDialogCounter(8);
        start();
        // From a counter of 8, the first start shows no dialog and the next one does.
        assertNull(ShadowDialog.getLatestDialog());

        start();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.rate_dialog_button).performClick();
        // The rate button sets the counter back to 0.
        assertEquals(0, settings.getRateDialogCounter());

        settings.setRateDialogCounter(20);
        settings.setRating(3);
        // Clears the latest dialog so the null check below sees only the next start.
        ShadowDialog.reset();
        start();
        // With a rating of 3 stored, a high counter neither shows the dialog nor changes the
        // counter.
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(20, settings.getRateDialogCounter());
    }
}
