/*
 * Keeps one shared instance whose single-thread executor queues the import and the deletion of old
 * recordings. So at most one job runs at a time, and a second request waits behind the first. Each
 * start sets a static volatile flag that the job's finally block clears, and callers read it to
 * avoid starting a job twice. Both jobs read AppSettings and walk either the storage folder or all
 * database entries, updating one progress notification per step and ending with a count.
 */
package polis.app.callrecorder.notification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.storage.StorageUtils;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.ContactLookup;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;
import polis.app.callrecorder.unlimited.R;

/**
 * Runs the storage screen's long jobs, importing recordings and deleting old ones, one at a time
 * on a background thread, each with a progress notification.
 */
public class NotificationHelper {

    /**
     * The channel the progress notifications are posted on; init creates it on Android 8.0 and
     * later.
     */
    private static final String CHANNEL_ID = "storage";
    /**
     * Both jobs post under this one id, so each update replaces the current notification instead
     * of adding another.
     */
    private static final int NOTIFICATION_ID = 2;
    /**
     * Compared with the lower-cased file name, so names ending in .3GP or .Mp4 count too.
     */
    private static final String[] AUDIO_EXTENSIONS = {".3gp", ".mp4", ".amr", ".wav"};

    private static final NotificationHelper instance = new NotificationHelper();
    /**
     * Volatile so a flag cleared on the worker thread is seen at once by callers on other threads.
     */
    private static volatile boolean importRunning;
    private static volatile boolean deleteRunning;

    /**
     * One thread for all jobs: a deletion requested during an import starts only after the import
     * finishes.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    public static NotificationHelper getInstance() {
        return instance;
    }

    public static boolean isImportRunning() {
        return importRunning;
    }

    public static boolean isDeleteRunning() {
        return deleteRunning;
    }

    /**
     * Creates the channel of the progress notifications.
     */
    public void init(Context context) {
        // Channels exist only from Android 8.0 on, and earlier versions post without one; creating
        // a channel that already exists updates its name instead of failing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.storage), NotificationManager.IMPORTANCE_LOW);
            context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
        }
    }

    /**
     * Adds the audio files of the storage folder that no recording points to yet.
     */
    public void startImport(Context context) {
        // Set before queueing, not on the worker, so the flag is already true when this method
        // returns, even while the job still waits behind another.
        importRunning = true;
        // Only the application context goes to the queued job, so it holds no reference to the
        // calling activity or receiver.
        Context appContext = context.getApplicationContext();
        worker.execute(() -> {
            try {
                importRecordings(appContext);
            } finally {
                importRunning = false;
            }
        });
    }

    /**
     * Deletes the unlocked recordings, file and entry, whose file is older than the auto-delete
     * day count. Nothing is deleted while that count is 0.
     */
    public void startDeleteOldRecordings(Context context) {
        deleteRunning = true;
        Context appContext = context.getApplicationContext();
        worker.execute(() -> {
            try {
                deleteOldRecordings(appContext);
            } finally {
                deleteRunning = false;
            }
        });
    }

    private void importRecordings(Context context) {
        AppSettings settings = AppSettings.getInstance();
        settings.init(context);
        // The filter keeps only regular files with an audio extension; listFiles returns null for
        // a missing or unreadable folder, treated below as an empty folder.
        File[] files = new File(settings.getStoragePath()).listFiles(NotificationHelper::isAudioFile);
        if (files == null) {
            files = new File[0];
        }

        RecordingDatabase database = new RecordingDatabase(context);
        // Absolute paths of the files the database already has, so each file is checked in
        // constant time and is never imported twice.
        Set<String> known = new HashSet<>();
        for (Recording recording : database.getAll()) {
            if (recording.getFilePath() != null) {
                known.add(new File(recording.getFilePath()).getAbsolutePath());
            }
        }

        ContactLookup contactLookup = new ContactLookup(context);
        NotificationCompat.Builder progress = startProgress(context, R.string.import_recordings);
        int imported = 0;
        for (int i = 0; i < files.length; i++) {
            // Progress is shown before each file, skipped ones included, so the bar runs from 0 to
            // files.length - 1 of files.length before the final notification replaces it.
            showProgress(context, progress, files.length, i);
            File file = files[i];
            if (known.contains(file.getAbsolutePath())) {
                continue;
            }
            // Recorded files are named "<number>_<time>.<ext>"; a renamed one starts with the
            // name the user gave it instead of the number.
            String prefix = file.getName().split("[_.]")[0];
            // e.g. "+123456_2020.3gp" gives the prefix "+123456", taken as the number, while
            // "Meeting_1.3gp" gives "Meeting" and the number "unknown".
            String number = prefix.matches("\\+?[0-9]+") ? prefix : "unknown";
            String contactName = contactLookup.lookupContactName(number);

            Recording recording = new Recording();
            recording.setFilePath(file.getAbsolutePath());
            recording.setPhoneNumber(number);
            recording.setContactName(contactName);
            // When the lookup yields "unknown", the recording is named after the file-name prefix
            // instead, e.g. "Meeting" or the number itself.
            recording.setName(contactName.contentEquals("unknown") ? prefix : contactName);
            recording.setCallType("");
            recording.setDate(StorageUtils.formatDate(file.lastModified()));
            recording.setDuration(readDuration(file));
            database.insert(recording);
            imported++;
        }
        database.close();
        Logger.log("NotificationHelper", "Imported " + imported);
        endProgress(context, progress, context.getString(R.string.recordings_imported, imported));
    }

    private void deleteOldRecordings(Context context) {
        AppSettings settings = AppSettings.getInstance();
        settings.init(context);
        int days = settings.getAutoDeleteDays();
        // A count of 0 or below turns automatic deletion off and returns before any notification
        // is shown.
        if (days <= 0) {
            return;
        }
        // 24L makes the product a long, so large counts don't overflow int: 30 days is
        // 2,592,000,000 ms, above Integer.MAX_VALUE.
        long oldest = System.currentTimeMillis() - days * 24L * 60 * 60 * 1000;

        RecordingDatabase database = new RecordingDatabase(context);
        List<Recording> recordings = database.getAll();
        NotificationCompat.Builder progress = startProgress(context, R.string.delete_old_recordings);
        int deleted = 0;
        for (int i = 0; i < recordings.size(); i++) {
            showProgress(context, progress, recordings.size(), i);
            Recording recording = recordings.get(i);
            // A missing file counts as last modified at 0, so its entry goes too.
            File file = new File(String.valueOf(recording.getFilePath()));
            // Locked recordings stay whatever their age, and a file last modified exactly at the
            // cut-off stays too.
            if (recording.getLocked() == 0 && file.lastModified() < oldest) {
                // The result of delete is not checked, so the entry below is removed even if the
                // file stays.
                file.delete();
                database.delete(recording);
                deleted++;
            }
        }
        database.close();
        Logger.log("NotificationHelper", "Deleted " + deleted);
        endProgress(context, progress, context.getString(R.string.recordings_deleted, deleted));
    }

    private static boolean isAudioFile(File file) {
        // Locale.US keeps lower-casing the same whatever the device language.
        String name = file.getName().toLowerCase(Locale.US);
        for (String extension : AUDIO_EXTENSIONS) {
            // isFile keeps folders whose names end in an audio extension out of the import.
            if (file.isFile() && name.endsWith(extension)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The file's play time as the lists show it, or "" when it cannot be read.
     */
    private static String readDuration(File file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getAbsolutePath());
            String millis = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // The metadata is the play time in milliseconds as text; a non-numeric value makes
            // parseLong throw NumberFormatException, caught below as "".
            return millis == null ? "" : StorageUtils.formatDuration(Long.parseLong(millis));
        } catch (RuntimeException e) {
            return "";
        } finally {
            try {
                // Released in finally so the retriever is freed on every path; a failing release
                // is only logged.
                retriever.release();
            } catch (Exception e) {
                Logger.log("NotificationHelper", e.toString());
            }
        }
    }

    /**
     * Ongoing keeps the notification from being swiped away while the job runs, and
     * setOnlyAlertOnce keeps the many updates from sounding again after the first.
     */
    private static NotificationCompat.Builder startProgress(Context context, int titleId) {
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.stat_notify_sdcard)
                .setContentTitle(context.getString(titleId))
                .setOnlyAlertOnce(true)
                .setOngoing(true);
    }

    private static void showProgress(Context context, NotificationCompat.Builder progress, int max, int done) {
        // A determinate bar: e.g. max 10 and done 3 show 30 percent.
        progress.setProgress(max, done, false);
        notify(context, progress);
    }

    private static void endProgress(Context context, NotificationCompat.Builder progress, String result) {
        // Max 0 removes the bar; the notification becomes dismissible and shows the result text.
        progress.setProgress(0, 0, false).setOngoing(false).setContentText(result);
        notify(context, progress);
    }

    private static void notify(Context context, NotificationCompat.Builder builder) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(NOTIFICATION_ID, builder.build());
    }
}
