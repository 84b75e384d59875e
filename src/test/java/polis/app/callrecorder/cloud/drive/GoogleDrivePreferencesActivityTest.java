/*
 * Robolectric tests for the Google Drive settings screen. They cover linking through sign-in,
 * creation of the CallRecorder folder, manual sync, an upload that outlives the screen, sign-in on
 * recreation, scheduled GCMService jobs and unlinking. Each test gets AppSettings with premium on,
 * its own RecordingDatabase, and a temporary folder whose path goes into the gms.drive.root system
 * property; Drive contents are then checked as plain files under that folder. Helpers create
 * recordings (a file plus a row), open the activity and take its PreferenceFragmentCompat, and run
 * the full sign-in round trip. Drive work finishes off the main thread, so waitFor and settle
 * alternate between idling the main looper and short sleeps.
 */
package polis.app.callrecorder.cloud.drive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceFragmentCompat;

import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;
import polis.app.callrecorder.unlimited.R;

@RunWith(RobolectricTestRunner.class)
public class GoogleDrivePreferencesActivityTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AppSettings settings;
    private RecordingDatabase db;
    private File drive;
    /**
     * Kept so a test can recreate or destroy the screen that link() opened.
     */
    private ActivityController<GoogleDrivePreferencesActivity> controller;
    private Activity screen;
    /**
     * Set by open(); click() and the upload test read preferences from it, so open() must run
     * before either of them.
     */
    private PreferenceFragmentCompat fragment;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        settings = AppSettings.getInstance();
        // init binds the shared settings instance to this run's application before anything reads
        // it.
        settings.init(app);
        settings.setPremium(true);
        db = new RecordingDatabase(app);
        drive = tmp.newFolder("drive");
        // Every later assertion about the Drive folder and its files looks under this directory.
        System.setProperty("gms.drive.root", drive.getPath());
    }

    @After
    public void tearDown() {
        // Cleared so the next test's setUp starts from its own folder; closing the database
        // releases the handle opened in setUp.
        System.clearProperty("gms.drive.root");
        db.close();
    }

    /**
     * Polls at most 500 rounds, each idling the main looper and then sleeping 10 ms, so it waits
     * about 5 s and stops early once the condition holds; the final assertTrue fails the test if
     * the condition never became true.
     */
    static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Lets the background Drive calls and their callbacks finish.
     */
    private static void settle() throws InterruptedException {
        // Unlike waitFor it has no condition to stop on: it always runs 30 rounds, about 300 ms of
        // sleep plus looper idling.
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
    }

    /**
     * Writes the file's own name as its content, so an uploaded copy can be checked byte for byte,
     * as b.amr is later; status() and the scheduling calls read the id from the returned object.
     */
    private Recording record(String name) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), name.getBytes());
        Recording recording = new Recording();
        recording.setFilePath(file.getPath());
        db.insert(recording);
        return recording;
    }

    /**
     * Reads a fresh row on every call, so polling in waitFor sees status changes made by
     * background uploads.
     */
    private int status(Recording recording) {
        return db.getRecording(recording.getId()).getUploadStatus();
    }

    /**
     * File.list gives no fixed order, so the names are sorted before they are compared with
     * expected arrays.
     */
    private String[] list(File folder) {
        String[] names = folder.list();
        Arrays.sort(names);
        return names;
    }

    private void click(String key) {
        fragment.findPreference(key).performClick();
    }

    /**
     * Opens the screen, clicks the link and signs in on the sign-in screen.
     */
    private void link() throws Exception {
        open();
        signIn();
    }

    /**
     * setup() takes the activity through create, start and resume; the preference fragment is then
     * found in the content_main_general container.
     */
    private void open() {
        controller = Robolectric.buildActivity(GoogleDrivePreferencesActivity.class).setup();
        screen = controller.get();
        fragment = (PreferenceFragmentCompat) controller.get()
                .getSupportFragmentManager().findFragmentById(R.id.content_main_general);
    }

    /**
     * Clicking the link preference starts the sign-in activity. That activity is built from the
     * captured intent, its button1 is pressed, and its result code is handed back to the settings
     * screen as if the activity had returned. Linking counts as done once a folder id is stored,
     * and settle then lets the remaining callbacks run.
     */
    private void signIn() throws Exception {
        click("google_drive_link");
        Intent request = shadowOf(screen).getNextStartedActivity();
        Activity signIn = Robolectric.buildActivity(GoogleSignInActivity.class, request).setup().get();
        signIn.findViewById(android.R.id.button1).performClick();
        shadowOf(screen).receiveResult(request, shadowOf(signIn).getResultCode(), null);
        waitFor(() -> settings.getGoogleDriveFolderId() != null);
        settle();
    }

    @Test
    public void linkMakesTheFolderAndSyncUploadsOnlyTheRecordingsNotThere() throws Exception {
        // a.amr is later copied into the Drive folder by hand so it already counts as present
        // there, while b.amr stays absent.
        Recording there = record("a.amr");
        Recording missing = record("b.amr");
        link();
        assertTrue(settings.isGoogleDriveLinked());
        File folder = new File(drive, "CallRecorder");
        // Linking alone leaves exactly one entry, CallRecorder, at the Drive root.
        assertArrayEquals(new String[]{"CallRecorder"}, list(drive));
        Files.copy(there.getFile().toPath(), new File(folder, "a.amr").toPath());

        // Only the missing recording is uploaded: b.amr reaches status 2 and its Drive copy holds
        // its own name, while a.amr keeps status 0.
        click("google_drive_sync");
        waitFor(() -> status(missing) == 2);
        settle();
        assertArrayEquals(new String[]{"a.amr", "b.amr"}, list(folder));
        assertEquals("b.amr", new String(Files.readAllBytes(new File(folder, "b.amr").toPath())));
        assertEquals(0, status(there));

        // A second sync with every file present has no status change to wait on, so it waits for
        // the latest dialog to close and then checks that the folder is unchanged.
        click("google_drive_sync");
        waitFor(() -> !ShadowDialog.getLatestDialog().isShowing());
        settle();
        assertArrayEquals(new String[]{"a.amr", "b.amr"}, list(folder));
    }

    @Test
    public void anUploadEndsAfterTheScreenIsLeft() throws Exception {
        // The fragment object is kept after its activity is destroyed and uploadFile is called on
        // it directly; the upload must still write e.amr into the Drive folder.
        link();
        Recording recording = record("e.amr");
        controller.pause().stop().destroy();
        ((GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment) fragment).uploadFile(recording.getFile(), recording);
        waitFor(() -> new File(drive, "CallRecorder/e.amr").exists());
        settle();
    }

    @Test
    public void recreatedScreenAsksForTheSignInOnce() throws Exception {
        // After recreation the application records exactly one started activity: the first call
        // returns it and the second returns null, so the sign-in request is not sent twice.
        link();
        controller.recreate();
        assertNotNull(shadowOf(app).getNextStartedActivity());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void scheduledJobUploadsAndDeletesWhenAsked() throws Exception {
        link();
        // The delete-after-upload option goes into the default shared preferences before the job
        // runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("google_drive_delete_uploaded_records", true).apply();
        Recording recording = record("c.amr");

        // Scheduling only records a service intent on the application, and GCMService is then run
        // with that intent. The row being removed (getRecording returns null) marks the end of the
        // job; the file must then be in Drive and gone locally.
        GCMService.scheduleDriveSync(app, recording.getId());
        Intent job = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GCMService.class, job).create().startCommand(0, 1);

        waitFor(() -> db.getRecording(recording.getId()) == null);
        assertTrue(new File(drive, "CallRecorder/c.amr").exists());
        assertFalse(new File(recording.getFilePath()).exists());
    }

    @Test
    public void unlinkSignsOutAndCancelsScheduledJobs() throws Exception {
        link();
        Recording recording = record("d.amr");
        GCMService.scheduleDriveSync(app, recording.getId());
        // The job intent is taken before unlinking so it can still be run once the account has
        // been unlinked and linked again.
        Intent job = shadowOf(app).getNextStartedService();

        // While linked, the link preference unlinks: Google sign-in reports no last account and
        // the settings report not linked.
        click("google_drive_link");
        assertNull(GoogleSignIn.getLastSignedInAccount(app));
        assertFalse(settings.isGoogleDriveLinked());

        // Linked again, the folder is found, and the cancelled job uploads nothing.
        signIn();
        assertArrayEquals(new String[]{"CallRecorder"}, list(drive));
        Robolectric.buildService(GCMService.class, job).create().startCommand(0, 1);
        settle();
        assertEquals(0, status(recording));
        assertEquals(0, list(new File(drive, "CallRecorder")).length);
    }
}
