/*
 * Tests the Dropbox upload job that GCMService runs for one recording, once on a clean path and
 * once through an offline wait, a failed attempt and a retry. setUp stores a token, starts a local
 * UploadEndpoint over a temporary dropbox folder and opens a RecordingDatabase. Each test points
 * the dropbox.server system property at an endpoint's URL, and tearDown clears the property and
 * stops the endpoint. Success means the recording's upload status reaches 2 and the uploaded bytes
 * appear under the endpoint's folder.
 */
package polis.app.callrecorder.cloud.dropbox;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.dropboxapi.content.UploadEndpoint;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;

@RunWith(RobolectricTestRunner.class)
public class DropboxUploadTaskTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();
    private RecordingDatabase db;
    private UploadEndpoint endpoint;

    @Before
    public void setUp() throws Exception {
        AppSettings settings = AppSettings.getInstance();
        settings.init(app);
        settings.setPremium(true);
        // The Dropbox sign-in can't complete here; the run begins with a token of its own.
        settings.setDropboxToken("local-token");
        // Files the endpoint receives land in tmp/dropbox, which the first test reads back.
        endpoint = UploadEndpoint.start(tmp.newFolder("dropbox"));
        db = new RecordingDatabase(app);
    }

    @After
    public void tearDown() {
        db.close();
        // Cleared so the URL set by one test does not reach the next.
        System.clearProperty("dropbox.server");
        endpoint.stop();
    }

    /**
     * Returns the row id from insert, which the job is then scheduled with.
     */
    private long record(String name, byte[] bytes) throws Exception {
        File file = tmp.newFile(name);
        Files.write(file.toPath(), bytes);
        Recording recording = new Recording();
        recording.setFilePath(file.getPath());
        return db.insert(recording);
    }

    /**
     * Polls at most 500 rounds of main-looper idling and 10 ms sleeps until status 2 shows, then
     * asserts it, so it waits about 5 s at most.
     */
    private void awaitUploaded(long id) throws InterruptedException {
        for (int i = 0; i < 500 && db.getRecording(id).getUploadStatus() != 2; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(10);
        }
        assertEquals(2, db.getRecording(id).getUploadStatus());
    }

    @Test
    public void scheduledJobUploadsTheFileAndMarksTheRecording() throws Exception {
        System.setProperty("dropbox.server", endpoint.getUrl());
        // 40000 bytes whose values repeat 0 to 255, because the byte cast wraps at 256; truncation
        // or a wrong offset would show up in the byte comparison.
        byte[] bytes = new byte[40000];
        for (int i = 0; i < bytes.length; i++)
            bytes[i] = (byte) i;
        long id = record("555_1.amr", bytes);

        // Scheduling only records the service intent; GCMService is then started with it under
        // start id 1.
        GCMService.scheduleDropboxSync(app, id);
        Intent job = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GCMService.class, job).create().startCommand(0, 1);

        awaitUploaded(id);
        assertArrayEquals(bytes, Files.readAllBytes(new File(tmp.getRoot(), "dropbox/555_1.amr").toPath()));
    }

    @Test
    public void jobWaitsForTheNetworkAndAFailedUploadIsTriedAgain() throws Exception {
        // An endpoint stopped right after starting gives a URL where nothing listens, so the first
        // upload attempt fails.
        UploadEndpoint down = UploadEndpoint.start(tmp.newFolder("down"));
        down.stop();
        System.setProperty("dropbox.server", down.getUrl());
        long id = record("555_2.amr", new byte[]{1, 2, 3});
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // The real network info is saved for later restoring; a null active network makes the
        // device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        // Offline, the job waits; back online, it runs, and the server is not there.
        GCMService.scheduleDropboxSync(app, id);
        assertNull(shadowOf(app).getNextStartedService());
        shadowOf(connectivity).setActiveNetworkInfo(network);
        // The connectivity broadcast is what lets the waiting job go; idling the looper delivers
        // it, and only after that is a service start recorded.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        Intent job = shadowOf(app).getNextStartedService();
        Robolectric.buildService(GCMService.class, job).create().startCommand(0, 1);

        // The failed upload runs again later, and then reaches the server.
        for (int i = 0; i < 500 && shadowOf(app).peekNextStartedService() == null; i++) {
            Thread.sleep(10);
            // Each round moves the main looper's clock forward 30 s so a delayed retry falls due;
            // the loop ends as soon as a new service start is waiting, after at most 500 rounds.
            ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
        }
        // The failed attempt leaves status 0. Only then is the live endpoint swapped in and the
        // retried job run under start id 2.
        assertEquals(0, db.getRecording(id).getUploadStatus());
        System.setProperty("dropbox.server", endpoint.getUrl());
        Robolectric.buildService(GCMService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
        awaitUploaded(id);
    }
}
