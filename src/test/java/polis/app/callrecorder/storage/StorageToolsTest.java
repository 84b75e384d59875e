/*
 * Robolectric tests of the storage settings screen: importing audio files from the storage folder,
 * deleting old unlocked recordings, and the auto-delete switch, which enables DeviceBootReceiver
 * and a daily alarm. The helpers put empty files with backdated modification times into the
 * settings' storage path, insert matching rows, open StorageActivity to reach its fragment, and
 * poll NotificationHelper until no import or delete job is running. setUp must run before the
 * helpers, because file() writes into the folder it makes.
 */
package polis.app.callrecorder.storage;

import android.app.AlarmManager;
import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.SwitchPreferenceCompat;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.util.List;

import polis.app.callrecorder.DeviceBootReceiver;
import polis.app.callrecorder.notification.NotificationHelper;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;
import polis.app.callrecorder.unlimited.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageToolsTest {

    /**
     * One day in milliseconds, used both as the unit of file ages and as the repeat interval the
     * alarm is expected to have.
     */
    private static final long DAY = AlarmManager.INTERVAL_DAY;
    private final Application app = RuntimeEnvironment.getApplication();
    private final AppSettings settings = AppSettings.getInstance();
    private final RecordingDatabase database = new RecordingDatabase(app);
    private File dir;

    @Before
    public void setUp() {
        // init runs first, so the storage path read on the next line comes from settings bound to
        // this test's application.
        settings.init(app);
        dir = new File(settings.getStoragePath());
        // The folder may not exist yet, and file() creates files directly in it.
        dir.mkdirs();
    }

    /**
     * Creates an empty file and backdates its modification time by age, so file("x", 8 * DAY)
     * looks eight days old; an existing file is reused and only backdated again.
     */
    private File file(String name, long age) throws Exception {
        File file = new File(dir, name);
        file.createNewFile();
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    /**
     * Inserts a row for the file's absolute path; locked 1 marks a row that the delete test
     * expects to survive however old it is.
     */
    private void add(File file, int locked) {
        Recording recording = new Recording();
        recording.setFilePath(file.getAbsolutePath());
        recording.setLocked(locked);
        database.insert(recording);
    }

    /**
     * setup() takes the activity through create, start and resume, so the preference fragment is
     * attached and can be found by its layout id.
     */
    private StoragePreferenceFragment open() {
        StorageActivity activity = Robolectric.buildActivity(StorageActivity.class).setup().get();
        return (StoragePreferenceFragment) activity.getSupportFragmentManager().findFragmentById(R.id.storage_preference_fragment);
    }

    /**
     * Import and delete work finishes after performClick returns, so the test sleeps in 10 ms
     * steps until both flags clear; there is no timeout, and a job that never ends hangs the test.
     */
    private static void awaitJobs() throws InterruptedException {
        while (NotificationHelper.isImportRunning() || NotificationHelper.isDeleteRunning()) {
            Thread.sleep(10);
        }
    }

    @Test
    public void importAddsOnlyAudioFilesNotYetStored() throws Exception {
        // The .wav is already in the database, the .3gp exists only on disk and the .txt is not
        // audio. Only the .3gp should be added, giving two rows. As the newest row it comes first,
        // with the number taken from the file name before the first underscore.
        add(file("5550001_2024-05-01_10-00-00.wav", 0), 0);
        file("+5551234_2024-05-02_10-00-00.3gp", 0);
        file("notes.txt", 0);

        open().findPreference("import_recordings").performClick();
        awaitJobs();

        List<Recording> recordings = database.getAll();
        assertEquals(2, recordings.size());
        assertEquals("+5551234", recordings.get(0).getPhoneNumber());
        assertTrue(recordings.get(0).getFilePath().endsWith(".3gp"));
    }

    @Test
    public void deleteOldRemovesOnlyOldUnlockedRecordings() throws Exception {
        // With a 7-day limit, the 8-day-old files are past it and the 6-day-old one is not; of the
        // old ones only the unlocked file should go.
        settings.setAutoDeleteDays(7);
        File old = file("old.wav", 8 * DAY);
        File oldLocked = file("locked.wav", 8 * DAY);
        File recent = file("recent.wav", 6 * DAY);
        add(old, 0);
        add(oldLocked, 1);
        add(recent, 0);

        open().findPreference("delete_old_recordings").performClick();
        awaitJobs();

        assertFalse(old.exists());
        assertTrue(oldLocked.exists() && recent.exists());
        // The deleted file's row goes too: three rows become two.
        assertEquals(2, database.getAll().size());
    }

    /**
     * Clicking the switch opens a dialog asking for the number of days; after the positive button
     * is pressed, idling the main looper runs whatever the click posted before the caller asserts.
     */
    private void setCleanDays(SwitchPreferenceCompat autoDelete, String days) {
        autoDelete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edit_text_input_clean_storage_deys)).setText(days);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    /**
     * Sends the alarm's PendingIntent as if it had gone off, delivers the resulting broadcast on
     * the main looper, then waits for the delete job it starts.
     */
    private static void goOff(PendingIntent alarm) throws Exception {
        alarm.send();
        ShadowLooper.idleMainLooper();
        awaitJobs();
    }

    @Test
    public void autoDeleteDaysEnableBootReceiverAndDailyAlarmThatDeletes() throws Exception {
        SwitchPreferenceCompat autoDelete = (SwitchPreferenceCompat) open().findPreference("auto_delete_recordings");
        ComponentName receiver = new ComponentName(app, DeviceBootReceiver.class);
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));

        // Seven days must both enable the receiver in the package manager and schedule a repeating
        // alarm of exactly one day.
        setCleanDays(autoDelete, "7");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        assertEquals(DAY, alarm.getIntervalMs());

        // After a restart the receiver schedules the alarm again...
        app.getSystemService(AlarmManager.class).cancel(alarm.operation);
        // The first alarm was cancelled, so any alarm found afterwards must have been set by the
        // receiver in answer to the boot broadcast.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        PendingIntent daily = alarms.getNextScheduledAlarm().operation;
        // The daily alarm targets DeviceBootReceiver itself, so one receiver handles both the boot
        // and the alarm.
        assertEquals(receiver, shadowOf(daily).getSavedIntent().getComponent());
        // ...and when the alarm goes off, it deletes the old recordings.
        File old = file("old.wav", 8 * DAY);
        add(old, 0);
        goOff(daily);
        assertFalse(old.exists());

        // Switched off, the alarm deletes nothing.
        autoDelete.performClick();
        // Turning the switch off disables the receiver; the alarm is still fired by hand below,
        // and the file it would have deleted must remain.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        add(old = file("old2.wav", 8 * DAY), 0);
        goOff(daily);
        assertTrue(old.exists());

        // Zero days counts as off: the receiver stays disabled, the switch stays unchecked and 0
        // is stored.
        setCleanDays(autoDelete, "0");
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, app.getPackageManager().getComponentEnabledSetting(receiver));
        assertFalse(autoDelete.isChecked());
        assertEquals(0, settings.getAutoDeleteDays());
    }
}
