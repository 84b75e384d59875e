/*
 * Checks StorageActivity: the file count and space it reports for the recording folder, the offer
 * to move recordings to a removable card, the .nomedia switch, and how the auto-delete day count
 * is read. The storage figures are computed in the background, so the shown helper polls the main
 * looper until the text appears. The ShadowTwoVolumes shadow adds a second external volume to the
 * device whenever its static card field is set.
 */
package polis.app.callrecorder.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class StorageScreenTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getInstance();
    private StorageActivity activity;

    @Before
    public void setUp() {
        // AppSettings is a singleton and must be bound to this test's application before the
        // storage path is read.
        settings.init(app);
    }

    private SwitchPreferenceCompat open(String key) {
        // Each call builds a fresh activity and keeps it for shown.
        activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        return (SwitchPreferenceCompat) ((StoragePreferenceFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.storage_preference_fragment)).findPreference(key);
    }

    /** Waits for the background count to reach the screen, then gives the text of view id. */
    private String shown(int id) throws InterruptedException {
        TextView view = activity.findViewById(id);
        // The helper polls up to 500 times at 10 ms, about five seconds, and idles the looper so
        // that posted results reach the view. If the wait runs out, it returns whatever text the
        // view holds, possibly empty.
        for (int i = 0; i < 500 && view.getText().length() == 0; i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        return view.getText().toString();
    }

    @Test
    public void showsFilesSpaceUsedAndFree() throws Exception {
        File dir = new File(settings.getStoragePath());
        dir.mkdirs();
        Files.write(new File(dir, "a.wav").toPath(), new byte[1500]);
        Files.write(new File(dir, "b.wav").toPath(), new byte[1000]);

        open("removable_storage");
        assertEquals("2", shown(R.id.text_sd_card_total_files_value));
        // Two files of 1500 and 1000 bytes make 2500 bytes, shown as 2.5 kB. The default locale is
        // used so that the decimal separator matches.
        assertEquals(String.format(Locale.getDefault(), "%.1f kB", 2.5), shown(R.id.text_sd_card_memory_occupied_value));
        // Free space depends on the host, so only its form is checked: digits and an optional unit
        // prefix before B.
        assertTrue(shown(R.id.text_sd_card_free_memory_value).matches("[0-9.,]+ [kMGT]?B"));
    }

    /** A device with a memory card once card is set (Robolectric's own gives one volume only). */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowTwoVolumes extends ShadowContextImpl {
        /**
         * The field is static so the test can set it before the activity asks for volumes; null
         * means a single volume.
         */
        static File card;

        @Implementation
        protected File[] getExternalFilesDirs(String type) {
            // The first directory from the default shadow stays as the internal volume.
            File internal = super.getExternalFilesDirs(type)[0];
            return card == null ? new File[]{internal} : new File[]{internal, new File(card, "Android/data/polis.app.callrecorder/files")};
        }
    }

    @Test
    @Config(shadows = ShadowTwoVolumes.class)
    public void removableStorageIsOfferedWithASecondStorageAndMovesAfterWarning() {
        ShadowTwoVolumes.card = null;
        // With one volume, the removable-storage switch is hidden.
        assertFalse(open("removable_storage").isVisible());

        File card = ShadowTwoVolumes.card = RuntimeEnvironment.getTempDirectory().create("card").toFile();
        SwitchPreferenceCompat removable = open("removable_storage");
        assertTrue(removable.isVisible());
        removable.performClick();
        // The click alone does not turn the switch on; it first opens a warning dialog.
        assertFalse(removable.isChecked());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(removable.isChecked());
        // The new path is taken from the card's root, not from the app-specific directory the
        // shadow reports under it.
        assertEquals(card.getAbsolutePath() + "/CallRecorder/", settings.getStoragePath());
        // Moving the storage also creates the new directory.
        assertTrue(new File(settings.getStoragePath()).isDirectory());
    }

    @Test
    public void hideFromMediaPlayerSwitchAddsAndRemovesNoMedia() {
        // The .nomedia marker lives in the current storage path.
        File noMedia = new File(settings.getStoragePath(), ".nomedia");
        SwitchPreferenceCompat hide = open("hide_from_media_player");
        hide.performClick();
        assertTrue(noMedia.exists());
        hide.performClick();
        assertFalse(noMedia.exists());
    }

    @Test
    public void autoDeleteCountsEmptyOrNonNumericDaysAsOff() {
        settings.setAutoDeleteDays(5);
        SwitchPreferenceCompat autoDelete = open("auto_delete_recordings");
        // The title shows the stored day count after a "> " suffix.
        assertEquals(app.getString(R.string.delete_automatically) + " > 5", autoDelete.getTitle().toString());

        // Both empty and non-numeric input leave the switch off and store 0 days.
        for (String days : new String[]{"", "abc"}) {
            autoDelete.performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((EditText) dialog.findViewById(R.id.edit_text_input_clean_storage_deys)).setText(days);
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(autoDelete.isChecked());
            assertEquals(0, settings.getAutoDeleteDays());
            // The count is reset to 5 so each input is tried from the same starting setting.
            settings.setAutoDeleteDays(5);
        }
    }
}
