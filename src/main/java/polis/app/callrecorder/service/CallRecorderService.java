/*
 * Runs as a foreground service for one call. onStartCommand takes the number and direction from
 * the first start, looks up the contact, posts the ongoing notification, and then either starts a
 * recorder or stops itself. A non-null recordingFile marks a recording in progress: it makes later
 * starts ignore their intent and tells onDestroy whether there is anything to save. Audio comes
 * from MediaRecorder or from AudioRecord with a writer thread that builds a WAV file, and
 * stopRecorders ends either kind. onDestroy stops the recorder, inserts a Recording row, then asks
 * about keeping it or schedules syncs through GCMService.
 */
package polis.app.callrecorder.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.cloud.GCMService;
import polis.app.callrecorder.notification.keeprec.KeepRecordActivity;
import polis.app.callrecorder.storage.StorageUtils;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.storage2.ContactLookup;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;
import polis.app.callrecorder.unlimited.R;

/**
 * Records one call, from its start by PhoneCallReceiver (extras "PhoneNumber" and "CallState",
 * "In" or "Out") until it is stopped, into the storage folder. The finished recording is stored in
 * the database, then either offered for keeping or queued for the linked clouds.
 */
public class CallRecorderService extends Service {

    private static final String CHANNEL_RECORDING = "recording";
    private static final String CHANNEL_RECORDING_HIDDEN = "recording_hidden";
    private static final String CHANNEL_KEEP_RECORD = "keep_record";
    /**
     * Every start passes this same ID to startForeground, so a repeat start replaces the one
     * ongoing notification.
     */
    private static final int NOTIFICATION_RECORDING = 1;
    /**
     * Used both for AudioRecord and for the WAV header; if the two differed, the file would play
     * at the wrong speed.
     */
    private static final int SAMPLE_RATE = 44100;

    private AppSettings settings;
    private String phoneNumber;
    private String callType;
    private String contactName;
    /**
     * Non-null only between a successful startRecording and onDestroy; this is the one flag for a
     * recording in progress.
     */
    private File recordingFile;
    /**
     * Wall-clock start time, used for the stored date and, with onDestroy's clock reading, for the
     * duration.
     */
    private long startTime;
    private MediaRecorder mediaRecorder;
    private AudioRecord audioRecord;
    private Thread audioThread;
    /**
     * Volatile because the main thread clears it in stopRecorders while the writer thread polls it
     * in its loop.
     */
    private volatile boolean audioRecording;

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound, so binding is refused.
        return null;
    }

    /**
     * Goes to the foreground on every start, as a service started with startForegroundService
     * must, even for a call it does not record. A start while recording changes nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        settings = AppSettings.getInstance();
        settings.init(this);

        // Call details are taken only while no recording runs, so a later start cannot relabel the
        // ongoing one.
        if (recordingFile == null && intent != null) {
            phoneNumber = intent.getStringExtra("PhoneNumber");
            // A caller without a number is named as ContactLookup names one.
            if (phoneNumber == null || phoneNumber.isEmpty()) {
                phoneNumber = "hidden";
            }
            callType = intent.getStringExtra("CallState");
            // The filter and the saved recording both use this name.
            contactName = new ContactLookup(this).lookupContactName(phoneNumber);
        }

        startForeground(NOTIFICATION_RECORDING, buildRecordingNotification());

        // Checked left to right: a null intent stops at once, a call the filter rejects never
        // starts a recorder, and a failed start stops too. Each of these stops with recordingFile
        // still null, so onDestroy saves nothing.
        if (recordingFile == null && (intent == null || !isKeptByFilter() || !startRecording())) {
            stopSelf();
        }
        // The system does not recreate the service after killing it unless new starts are pending.
        return START_NOT_STICKY;
    }

    /**
     * Ends the file and stores the recording, if one was started.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (recordingFile == null) {
            return;
        }
        // Measured before stopping, so the time spent finishing the file is not counted.
        long duration = System.currentTimeMillis() - startTime;
        // Must come before the insert: for AudioRecord it waits until the writer thread has
        // written the final WAV header.
        stopRecorders();

        Recording recording = new Recording();
        recording.setFilePath(recordingFile.getAbsolutePath());
        recording.setPhoneNumber(phoneNumber);
        recording.setContactName(contactName);
        // A name from the contacts becomes the display name; otherwise the number does.
        recording.setName(isInContacts() ? contactName : phoneNumber);
        recording.setCallType(callType);
        recording.setDate(StorageUtils.formatDate(startTime));
        recording.setDuration(StorageUtils.formatDuration(duration));
        RecordingDatabase database = new RecordingDatabase(this);
        long id = database.insert(recording);
        database.close();
        recordingFile = null;
        Logger.log("CallRecorderService", "Recording saved, id = " + id);

        // Asked to keep it, the user saves or deletes it on the keep-record screen, which then
        // schedules the uploads itself.
        if (settings.isSaveRecordQuestionEnabled()) {
            showKeepRecordQuestion(recording);
        } else {
            if (settings.isGoogleDriveLinked()) {
                GCMService.scheduleDriveSync(getApplicationContext(), id);
            }
            if (settings.isDropboxEnabled()) {
                GCMService.scheduleDropboxSync(getApplicationContext(), id);
            }
        }
    }

    private boolean isInContacts() {
        // Any name other than "unknown" or "hidden" counts as a contact.
        return !contactName.contentEquals("unknown") && !contactName.contentEquals("hidden");
    }

    /**
     * With the filter on, only numbers in the contacts are recorded, or only numbers not in them.
     */
    private boolean isKeptByFilter() {
        if (!settings.isRecordingFilterEnabled()) {
            return true;
        }
        // Example: with contacts-only on and a known contact, true == true keeps the call; for an
        // unknown number, false == true drops it. With contacts-only off, only unknown numbers are
        // kept.
        boolean kept = isInContacts() == settings.isFilterContactsOnly();
        Logger.log("CallRecorderService", "Filter keeps call: " + kept);
        return kept;
    }

    /**
     * With the recording notification off, the notification goes to a channel of minimal
     * importance, which Android 8 and later show without a status bar icon; a foreground service
     * cannot run without one.
     */
    private Notification buildRecordingNotification() {
        boolean shown = settings.isRecordingNotificationEnabled();
        String channelId = shown ? CHANNEL_RECORDING : CHANNEL_RECORDING_HIDDEN;
        // Channels exist only from Android 8; earlier versions use the priority set below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(shown ? R.string.recording_channel : R.string.recording_hidden_channel),
                    shown ? NotificationManager.IMPORTANCE_LOW : NotificationManager.IMPORTANCE_MIN);
            // Creating a channel that already exists keeps its current settings, so doing it on
            // every build is harmless.
            getNotificationManager().createNotificationChannel(channel);
        }
        return new NotificationCompat.Builder(this, channelId)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(getString(R.string.recording_in_progress))
                .setContentText(phoneNumber)
                .setPriority(shown ? NotificationCompat.PRIORITY_LOW : NotificationCompat.PRIORITY_MIN)
                .setOngoing(true)
                .build();
    }

    /**
     * Starts recording into "<number>_<time>.<format>" in the storage folder. "media" records with
     * MediaRecorder in the chosen format, "audio" with AudioRecord into a WAV file. Returns false,
     * leaving no file, when the recorder cannot start.
     */
    private boolean startRecording() {
        String storagePath = settings.getStoragePath();
        settings.updateStorageDirectory(storagePath);
        boolean media = settings.getRecordingMethod().contentEquals("media");
        // Example: the "audio" method always gives "wav"; "media" with "mp4" or "amr" keeps that
        // format, and any other value such as "ogg" falls back to "3gp".
        String format = !media ? "wav" : settings.getFileFormat().matches("mp4|amr") ? settings.getFileFormat() : "3gp";
        // Locale.US keeps the digits ASCII whatever the device language, so file names stay
        // uniform.
        String time = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date());
        File file = new File(storagePath, phoneNumber + "_" + time + "." + format);
        try {
            // The audio source setting is a number kept as a string. A non-number throws
            // NumberFormatException, which is caught below like any recorder failure.
            int audioSource = Integer.parseInt(settings.getAudioSource());
            if (media) {
                startMediaRecorder(file, format, audioSource);
            } else {
                startAudioRecord(file, audioSource);
            }
        } catch (IOException | RuntimeException e) {
            Logger.log("CallRecorderService", "Recording failed: " + e);
            // Releases whatever was created before the failure, then removes the partial file.
            stopRecorders();
            file.delete();
            return false;
        }
        // Set only once the recorder runs, so a failure leaves nothing for onDestroy to save.
        recordingFile = file;
        startTime = System.currentTimeMillis();
        Logger.log("CallRecorderService", "Recording into " + file);
        return true;
    }

    private void startMediaRecorder(File file, String format, int audioSource) throws IOException {
        mediaRecorder = new MediaRecorder();
        mediaRecorder.setAudioSource(audioSource);
        switch (format) {
            case "mp4":
                // MPEG-4 container with AAC audio; "amr" gives raw AMR narrowband, and the default
                // puts AMR narrowband into a 3GP container.
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
                break;
            case "amr":
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                break;
            default:
                mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
                mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                break;
        }
        // MediaRecorder needs this order: source, format, encoder, output, prepare, start. Calling
        // them out of order throws IllegalStateException.
        mediaRecorder.setOutputFile(file.getAbsolutePath());
        mediaRecorder.prepare();
        mediaRecorder.start();
    }

    /**
     * Records 16-bit mono PCM; a thread reads it into the file after a WAV header whose sizes it
     * fills in when the recording ends.
     */
    private void startAudioRecord(File file, int audioSource) throws IOException {
        // The smallest buffer the device allows; the writer thread reads in chunks of this size.
        int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(audioSource, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        // A bad source or a missing microphone permission leaves the recorder uninitialized;
        // throwing here sends startRecording down its failure path.
        if (audioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            throw new IOException("AudioRecord not initialized");
        }
        RandomAccessFile out = new RandomAccessFile(file, "rw");
        // Truncates any existing file of the same name before the placeholder header goes in.
        out.setLength(0);
        // A header with zero sizes keeps the PCM starting at byte 44 until the real sizes are
        // known.
        out.write(wavHeader(0));
        audioRecord.startRecording();
        // Set before the thread starts so that its first loop check sees true.
        audioRecording = true;
        // The thread now owns the RandomAccessFile and closes it.
        audioThread = new Thread(() -> writePcm(out, new byte[bufferSize]));
        audioThread.start();
    }

    private void writePcm(RandomAccessFile out, byte[] buffer) {
        try {
            while (audioRecording) {
                int read = audioRecord.read(buffer, 0, buffer.length);
                // Negative results are error codes and zero means no data; neither is written.
                if (read > 0) {
                    out.write(buffer, 0, read);
                }
            }
            // Everything after the 44-byte header is samples: 10 s of audio is 44100 × 2 × 10 =
            // 882000 bytes, in a file of 882044 bytes.
            long dataLength = out.length() - 44;
            out.seek(0);
            // Overwrites the placeholder with the final sizes. The header keeps its length, so no
            // data moves.
            out.write(wavHeader(dataLength));
        } catch (IOException e) {
            Logger.log("CallRecorderService", e.toString());
        } finally {
            // The file is closed on every path, including an I/O error partway through.
            try {
                out.close();
            } catch (IOException e) {
                Logger.log("CallRecorderService", e.toString());
            }
        }
    }

    private static byte[] wavHeader(long dataLength) {
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts the file after its first 8 bytes: 36 header bytes plus the data,
        // 882036 for 10 s of audio.
        header.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt((int) (36 + dataLength))
                .put("WAVE".getBytes(StandardCharsets.US_ASCII))
                .put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16)
                .putShort((short) 1).putShort((short) 1) // PCM, mono
                .putInt(SAMPLE_RATE).putInt(SAMPLE_RATE * 2) // byte rate
                .putShort((short) 2).putShort((short) 16) // block align, bits per sample
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt((int) dataLength);
        return header.array();
    }

    /**
     * Stops and releases whichever recorder runs; the audio thread finishes the WAV file first.
     */
    private void stopRecorders() {
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stop fails when nothing was recorded
                Logger.log("CallRecorderService", e.toString());
            }
            // Released even when stop failed, so the recorder's resources are always freed.
            mediaRecorder.release();
            mediaRecorder = null;
        }
        if (audioRecord != null) {
            // Cleared first so the writer loop exits after its current read.
            audioRecording = false;
            try {
                audioRecord.stop();
                if (audioThread != null) {
                    // Waits for the thread to write the final header and close the file, so
                    // release never runs under an active read.
                    audioThread.join();
                }
            } catch (IllegalStateException | InterruptedException e) {
                Logger.log("CallRecorderService", e.toString());
            }
            audioRecord.release();
            audioRecord = null;
            audioThread = null;
        }
    }

    /**
     * Posts a notification that opens the keep-record screen for the recording; each recording
     * has its own.
     */
    private void showKeepRecordQuestion(Recording recording) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getNotificationManager().createNotificationChannel(new NotificationChannel(CHANNEL_KEEP_RECORD,
                    getString(R.string.keep_record_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        Intent intent = new Intent(this, KeepRecordActivity.class);
        intent.putExtra("call_recording_id", recording.getId());
        // FLAG_UPDATE_CURRENT replaces the extras of a matching PendingIntent; FLAG_IMMUTABLE
        // exists only from Android 6.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags |= PendingIntent.FLAG_IMMUTABLE;
        }
        // Using the recording id as request code gives each recording its own PendingIntent rather
        // than one shared by all.
        PendingIntent contentIntent = PendingIntent.getActivity(this, (int) recording.getId(), intent, flags);

        Notification notification = new NotificationCompat.Builder(this, CHANNEL_KEEP_RECORD)
                .setSmallIcon(android.R.drawable.ic_btn_speak_now)
                .setContentTitle(getString(R.string.keep_record_question))
                .setContentText(recording.getName() + " " + recording.getDuration())
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
                .build();
        // The tag and id keep this apart from the ongoing notification, whose id 1 has no tag.
        getNotificationManager().notify(CHANNEL_KEEP_RECORD, (int) recording.getId(), notification);
    }

    private NotificationManager getNotificationManager() {
        return (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
    }
}
