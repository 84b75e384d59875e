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

    @Test
    public void scheduledJobUploadsTheFileAndMarksTheRecording() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance();
        settings.init(app);
        settings.setPremium(true);
        // The Dropbox sign-in can't complete here; the run begins with a token of its own.
        settings.setDropboxToken("local-token");
        File served = tmp.newFolder("dropbox");
        UploadEndpoint endpoint = UploadEndpoint.start(served);
        System.setProperty("dropbox.server", endpoint.getUrl());
        RecordingDatabase db = new RecordingDatabase(app);
        try {
            byte[] bytes = new byte[40000];
            for (int i = 0; i < bytes.length; i++)
                bytes[i] = (byte) i;
            File file = tmp.newFile("555_1.amr");
            Files.write(file.toPath(), bytes);
            Recording recording = new Recording();
            recording.setFilePath(file.getPath());
            long id = db.insert(recording);

            GCMService.scheduleDropboxSync(app, id);
            Intent job = shadowOf(app).getNextStartedService();
            Robolectric.buildService(GCMService.class, job).create().startCommand(0, 1);

            for (int i = 0; i < 500 && db.getRecording(id).getUploadStatus() != 2; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertEquals(2, db.getRecording(id).getUploadStatus());
            assertArrayEquals(bytes, Files.readAllBytes(new File(served, "555_1.amr").toPath()));
        } finally {
            db.close();
            System.clearProperty("dropbox.server");
            endpoint.stop();
        }
    }

    @Test
    public void jobWaitsForTheNetworkAndAFailedUploadIsTriedAgain() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AppSettings settings = AppSettings.getInstance();
        settings.init(app);
        settings.setPremium(true);
        settings.setDropboxToken("local-token");
        UploadEndpoint down = UploadEndpoint.start(tmp.newFolder("down"));
        down.stop();
        System.setProperty("dropbox.server", down.getUrl());
        UploadEndpoint endpoint = UploadEndpoint.start(tmp.newFolder("dropbox"));
        RecordingDatabase db = new RecordingDatabase(app);
        try {
            File file = tmp.newFile("555_2.amr");
            Files.write(file.toPath(), new byte[]{1, 2, 3});
            Recording recording = new Recording();
            recording.setFilePath(file.getPath());
            long id = db.insert(recording);
            ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo network = connectivity.getActiveNetworkInfo();
            shadowOf(connectivity).setActiveNetworkInfo(null);

            // Offline, the job waits; back online, it runs, and the server is not there.
            GCMService.scheduleDropboxSync(app, id);
            assertNull(shadowOf(app).getNextStartedService());
            shadowOf(connectivity).setActiveNetworkInfo(network);
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            Intent job = shadowOf(app).getNextStartedService();
            Robolectric.buildService(GCMService.class, job).create().startCommand(0, 1);

            // The failed upload runs again later, and then reaches the server.
            for (int i = 0; i < 500 && shadowOf(app).peekNextStartedService() == null; i++) {
                Thread.sleep(10);
                ShadowLooper.idleMainLooper(30, TimeUnit.SECONDS);
            }
            assertEquals(0, db.getRecording(id).getUploadStatus());
            System.setProperty("dropbox.server", endpoint.getUrl());
            Robolectric.buildService(GCMService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 2);
            for (int i = 0; i < 500 && db.getRecording(id).getUploadStatus() != 2; i++) {
                ShadowLooper.idleMainLooper();
                Thread.sleep(10);
            }
            assertEquals(2, db.getRecording(id).getUploadStatus());
        } finally {
            db.close();
            System.clearProperty("dropbox.server");
            endpoint.stop();
        }
    }
}
