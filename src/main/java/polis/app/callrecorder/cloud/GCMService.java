/*
 * Uploads a recording to Dropbox or Google Drive in the background through GcmNetworkManager. The
 * two schedule methods put the recording id into the task extras and queue a one-off task tagged
 * per provider. When the user chose Wi-Fi only, the task requires an unmetered network. onRunTask
 * later loads the recording by that id, picks the provider from the tag, and uploads only if that
 * provider is still enabled or linked, blocking until the upload finishes. The tag strings are
 * shared by scheduling, dispatch and the cancel methods, so all of them must match.
 */
package polis.app.callrecorder.cloud;

import android.content.Context;
import android.os.Bundle;

import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.OneoffTask;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.cloud.drive.DriveUploader;
import polis.app.callrecorder.cloud.dropbox.DropboxAuth;
import polis.app.callrecorder.cloud.dropbox.DropboxClient;
import polis.app.callrecorder.cloud.dropbox.DropboxUploadTask;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;

public class GCMService extends GcmTaskService {

    @Override
    public void onInitializeTasks() {
        super.onInitializeTasks();

    }

    @Override
    public int onRunTask(TaskParams taskParams) {

        Logger.log("GCMService", "Dropbox, Google Drive onRunTask!!!");


        Bundle bundle = taskParams.getExtras();

        // getLong yields 0 when the extra is absent, so a task without an id looks up recording 0.
        long id = bundle.getLong("id");

        Logger.log("id ", String.valueOf(id));

        RecordingDatabase database = new RecordingDatabase(getApplicationContext());

        Recording record = database.getRecording(id);
        // The database is closed straight after the single lookup; only the returned Recording
        // object is used afterwards.
        database.close();

        // A deleted recording or missing file returns failure rather than reschedule, since a
        // retry could not bring it back.
        if (record == null || record.getFile() == null) {
            Logger.log("GCMService", "Record was deleted");
            return GcmNetworkManager.RESULT_FAILURE;
        }

        Logger.log("GCMService", record.getTitle());

        AppSettings settings = AppSettings.getInstance();
        // Settings are read again at run time, so turning a provider off after scheduling makes
        // the task skip the upload and still report success.
        settings.init(getApplicationContext());


        if (taskParams.getTag().equals("oneoff_sync_dropbox")) {

            if (settings.isDropboxEnabled()) {
                // upload to dropbox
                Logger.log("Execute Dropbox upload ", record.getTitle());
                DropboxClient client = new DropboxClient(getApplicationContext());

                DropboxUploadTask dropboxUploadTask = new DropboxUploadTask(getApplicationContext(),
                        DropboxAuth.getAuth(), client, record);
                // Waits for the upload; a failed upload is rescheduled, so it is tried again.
                try {
                    // execute().get() blocks until the upload task yields its result, and a null
                    // result is treated as a failed upload.
                    if (dropboxUploadTask.execute().get() == null)
                        return GcmNetworkManager.RESULT_RESCHEDULE;
                } catch (Exception e) {
                    return GcmNetworkManager.RESULT_RESCHEDULE;
                }
            }

        } else if (taskParams.getTag().equals("oneoff_sync_google_drive")) {

            if (settings.isGoogleDriveLinked()) {
                // upload to google drive
                Logger.log("Execute Google Drive upload ", record.getTitle());
                // If upload returns null, nothing is awaited and the method falls through to
                // success; Tasks.await throws when the Drive task fails, which triggers a
                // reschedule.
                Task<DriveFile> upload = new DriveUploader(getApplicationContext()).upload(record);
                try {
                    if (upload != null)
                        Tasks.await(upload);
                } catch (Exception e) {
                    return GcmNetworkManager.RESULT_RESCHEDULE;
                }
            }
        }

        // Success is returned whether the upload succeeded, was skipped, or the tag matched
        // neither provider.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    public static void scheduleDropboxSync(Context context, long id) {
        AppSettings settings = AppSettings.getInstance();
        settings.init(context);

        Bundle bundle = new Bundle();
        bundle.putLong("id", id);

        try {
            OneoffTask task;

            // The execution window runs from 0 to 3600 seconds, so the upload may start once its
            // network condition holds but within an hour. Because the task is not persisted, it is
            // dropped if the device reboots first.
            if (settings.isDropboxWifiOnly()) {

                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_dropbox")
                        .setExecutionWindow(0, 60 * 60)
                        .setRequiredNetwork(OneoffTask.NETWORK_STATE_UNMETERED)
                        .setRequiresCharging(false)
                        .setExtras(bundle)
                        .setPersisted(false).build();

            } else {
                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_dropbox")
                        .setExecutionWindow(0, 60 * 60)
                        .setRequiredNetwork(OneoffTask.NETWORK_STATE_CONNECTED)
                        .setRequiresCharging(false)
                        .setExtras(bundle)
                        .setPersisted(false)
                        .build();
            }

            GcmNetworkManager.getInstance(context).schedule(task);
            Logger.log("GCMService", "!!!oneoff Dropbox task scheduled");
        } catch (Exception e) {
            // A scheduling error is only printed, so the caller gets no signal that the upload was
            // never queued.
            e.printStackTrace();
        }
    }

    public static void scheduleDriveSync(Context context, long id) {

        AppSettings settings = AppSettings.getInstance();
        settings.init(context);

        Bundle bundle = new Bundle();
        bundle.putLong("id", id);

        try {
            OneoffTask task;

            if (settings.isDriveWifiOnly()) {

                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_google_drive")
                        .setExecutionWindow(0, 60 * 60)
                        .setRequiredNetwork(OneoffTask.NETWORK_STATE_UNMETERED)
                        .setRequiresCharging(false)
                        .setExtras(bundle)
                        .setPersisted(false)
                        .build();
            } else {

                task = new OneoffTask.Builder()
                        .setService(GCMService.class)
                        .setTag("oneoff_sync_google_drive")
                        .setExecutionWindow(0, 60 * 60)
                        .setRequiredNetwork(OneoffTask.NETWORK_STATE_CONNECTED)
                        .setRequiresCharging(false)
                        .setExtras(bundle)
                        .setPersisted(false)
                        .build();
            }

            GcmNetworkManager.getInstance(context).schedule(task);

            Logger.log("GCMService", "!!!oneoff Google Drive task scheduled");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels by the same tag used in scheduleDropboxSync, so any pending Dropbox upload is
     * removed whichever recording it was for.
     */
    public static void cancelDropboxSync(Context context) {
        GcmNetworkManager.getInstance(context).cancelTask("oneoff_sync_dropbox", GCMService.class);
    }

    public static void cancelDriveSync(Context context) {
        // Cancels by the Drive tag, so any pending Drive upload is removed regardless of its
        // recording id.
        GcmNetworkManager.getInstance(context).cancelTask("oneoff_sync_google_drive", GCMService.class);
    }
}
