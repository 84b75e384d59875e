/*
 * Drives the app's call handling under Robolectric in two ways. Phone-state and outgoing-call
 * broadcasts go through the manifest receivers, to check when CallRecorderService is started and
 * stopped. The service is also built directly, to check the recording it leaves behind: the
 * database row, the WAV header, the notification channel importance, the contact filter, and what
 * follows a finished recording. Settings go through the default SharedPreferences, which the
 * service reads when it is created. The shadow application's queues of started and stopped
 * services are consumed in order, so each assertion takes the next entry.
 */
package polis.app.callrecorder.service;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;
import java.util.concurrent.TimeUnit;

import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.notification.keeprec.KeepRecordActivity;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class CallRecordingTest {

    /**
     * Robolectric gives each test a fresh application, so the preferences and the database start
     * empty in every test.
     */
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowApplication shadowApp = shadowOf(app);
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // The default preferences are the file the service and receivers read their options from.
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A microphone that delivers silence in real time rather than as fast as it is read.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                try {
                    // Returning size reports every read as a completely filled request; an
                    // interrupt only cuts the pause short.
                    Thread.sleep(5);
                } catch (InterruptedException ignored) {
                }
                return size;
            }
        });
    }

    @After
    public void tearDown() {
        // The audio source is static shadow state, so it is cleared to keep it out of later tests
        // in the same run.
        ShadowAudioRecord.clearSource();
    }

    /** Sent as the phone sends it, to the receivers of the manifest. */
    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // Delivery to the receivers is queued on the main looper, so idling it makes the receivers
        // run before the test looks at the service queues.
        ShadowLooper.idleMainLooper();
    }

    private void phoneState(String state, String number) {
        // The number extra may be null, as in the idle broadcasts below.
        broadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, state)
                .putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number));
    }

    private void setCallState(int state) {
        // This sets what TelephonyManager reports as the current call state, which the receiver
        // code consults once its delay has passed.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setCallState(state);
    }

    private void assertService(Intent intent) {
        assertEquals(CallRecorderService.class.getName(), intent.getComponent().getClassName());
    }

    @Test
    public void answeredCallStartsServiceAfterDelayAndIdleStopsIt() {
        // Off-hook is set before the broadcasts so that the check made at the end of the delay
        // still finds the call active.
        setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        phoneState(TelephonyManager.EXTRA_STATE_RINGING, "5551234");
        phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, "5551234");
        // Nothing starts at once: the start waits for a delay on the main looper.
        assertNull(shadowApp.getNextStartedService());

        // 100 ms of looper time covers the delay with the default settings, so the pending start
        // runs here.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        Intent started = shadowApp.getNextStartedService();
        assertService(started);
        assertEquals("5551234", started.getStringExtra("PhoneNumber"));
        // A call that rang before going off-hook is passed on as "In", with the ringing number.
        assertEquals("In", started.getStringExtra("CallState"));

        setCallState(TelephonyManager.CALL_STATE_IDLE);
        // Idle stops the service whether or not a recording is running.
        phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertService(shadowApp.getNextStoppedService());
    }

    @Test
    public void outgoingCallIsRecordedOnlyWhileStillActiveAfterDelay() {
        // First pass: the call state is already idle when the delay ends, so nothing starts.
        // Second pass: the call is still off-hook, so the service starts. The idle broadcast
        // issues a stop in both passes.
        for (int callState : new int[]{TelephonyManager.CALL_STATE_IDLE, TelephonyManager.CALL_STATE_OFFHOOK}) {
            setCallState(callState);
            broadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, "5559876"));
            phoneState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            phoneState(TelephonyManager.EXTRA_STATE_IDLE, null);
            assertService(shadowApp.getNextStoppedService());
        }
        // Only the second call, still off-hook when the delay ended, started the service.
        Intent started = shadowApp.getNextStartedService();
        assertEquals("5559876", started.getStringExtra("PhoneNumber"));
        assertEquals("Out", started.getStringExtra("CallState"));
        // The first pass left nothing in the queue of started services.
        assertNull(shadowApp.getNextStartedService());
    }

    /**
     * This bypasses the receivers and hands the service the same extras they would put in the
     * intent, then runs onCreate and one start command (flags 0, start id 1).
     */
    private ServiceController<CallRecorderService> record(String number) {
        Intent intent = new Intent(app, CallRecorderService.class)
                .putExtra("PhoneNumber", number).putExtra("CallState", "In");
        return Robolectric.buildService(CallRecorderService.class, intent).create().startCommand(0, 1);
    }

    private List<Recording> recordings() {
        // Each lookup opens its own database and closes it again, so it reads the rows the service
        // has committed.
        RecordingDatabase database = new RecordingDatabase(app);
        List<Recording> all = database.getAll();
        database.close();
        return all;
    }

    private int foregroundImportance(ServiceController<CallRecorderService> controller) {
        // The importance is taken from the channel of the last foreground notification, not from
        // the notification itself.
        Notification notification = shadowOf(controller.get()).getLastForegroundNotification();
        return app.getSystemService(NotificationManager.class)
                .getNotificationChannel(notification.getChannelId()).getImportance();
    }

    @Test
    public void audioMethodRecordsWavFileIntoStorageAndDatabase() throws Exception {
        // commit() writes synchronously, so the service sees these values when it is created.
        prefs.edit().putString("recording_method", "audio").putString("fileFormat", "wav").commit();
        ServiceController<CallRecorderService> controller = record("5551234");
        // With the recording notification left on, the foreground notification uses a
        // low-importance channel.
        assertEquals(NotificationManager.IMPORTANCE_LOW, foregroundImportance(controller));
        // 100 ms of real time lets the recorder do about twenty 5 ms reads, so the file has audio
        // after its header.
        Thread.sleep(100);
        // Destroying the service ends the recording, finishes the file and adds its row.
        controller.destroy();

        Recording recording = recordings().get(0);
        assertEquals("5551234", recording.getPhoneNumber());
        assertEquals("In", recording.getCallType());
        File file = new File(recording.getFilePath());
        // The file is placed directly in the storage path from AppSettings and named after the
        // number, as checked next.
        assertEquals(new File(AppSettings.getInstance().getStoragePath()), file.getParentFile());
        assertTrue(file.getName(), file.getName().matches("5551234_.*\\.wav"));
        byte[] header = new byte[44];
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            in.readFully(header);
        }
        // WAV header fields are little-endian.
        ByteBuffer fields = ByteBuffer.wrap(header).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(header, 0, 4, "US-ASCII"));
        // The RIFF size is the file length minus 8; for example a 44-byte header with 1000 data
        // bytes gives 1044 − 8 = 1036.
        assertEquals(file.length() - 8, fields.getInt(4));
        assertEquals("data", new String(header, 36, 4, "US-ASCII"));
        // The data chunk size is the file length minus the 44-byte header; for the same file that
        // is 1000.
        assertEquals(file.length() - 44, fields.getInt(40));
        assertTrue(file.length() > 44);
    }

    @Test
    public void filterDropsTheCallsItDoesNotKeep() {
        // With the filter on and the filtering method left at its default, only contacts are kept.
        // The recording notification is turned off here, and the mp4 format selects MediaRecorder.
        prefs.edit().putBoolean("enable_filter", true).putBoolean("recording_notification", false)
                .putString("fileFormat", "mp4").commit();
        // The number is in no contact: "contacts only" drops it...
        ServiceController<CallRecorderService> dropped = record("5551234");
        // A dropped call makes the service stop itself before any recording is stored.
        assertTrue(shadowOf(dropped.get()).isStoppedBySelf());
        dropped.destroy();
        assertTrue(recordings().isEmpty());

        // ...and "not in the contacts" records it, here with MediaRecorder and a hidden notification.
        prefs.edit().putBoolean("filtering_method", false).commit();
        // Once the filtering method is switched, the same unknown number is kept.
        ServiceController<CallRecorderService> kept = record("5551234");
        // With the recording notification off, the channel importance drops to minimum.
        assertEquals(NotificationManager.IMPORTANCE_MIN, foregroundImportance(kept));
        kept.destroy();
        assertTrue(recordings().get(0).getFilePath().endsWith(".mp4"));
    }

    @Test
    public void finishedRecordingGoesToLinkedCloudOrToKeepRecordQuestion() throws Exception {
        // A linked Google Drive makes the finished recording go to GCMService.
        prefs.edit().putBoolean("google_drive_linked", true).commit();
        record("5551234").destroy();
        assertEquals(GCMService.class.getName(), shadowApp.getNextStartedService().getComponent().getClassName());

        prefs.edit().putBoolean("saveReocrdQuestion", true).commit();
        record("5551234").destroy();
        // Once the keep-record question is on, the cloud service is not started even though Drive
        // is still linked.
        assertNull(shadowApp.getNextStartedService());
        // This id must reach KeepRecordActivity through the notification.
        long id = recordings().get(0).getId();

        // Every notification that has a content intent is tapped; the keep-record notification is
        // the one that opens an activity.
        for (Notification notification : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            if (notification.contentIntent != null) {
                notification.contentIntent.send();
            }
        }
        Intent opened = shadowApp.getNextStartedActivity();
        assertEquals(KeepRecordActivity.class.getName(), opened.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the comparison.
        assertEquals(id, opened.getLongExtra("call_recording_id", -1));
    }
}
