/*
 * doInBackground returns the uploaded file's metadata or null. onPostExecute, which runs on the
 * main thread, writes the new upload status only for a non-null result, so the database is touched
 * once per successful upload and never from the background thread.
 */
package polis.app.callrecorder.cloud.dropbox;

import android.content.Context;
import android.os.AsyncTask;

import com.dropbox.core.DbxException;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.WriteMode;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.storage2.Recording;
import polis.app.callrecorder.storage2.RecordingDatabase;

/**
 * Uploads a recording's file to the root of the linked Dropbox (the app's folder there) in the
 * background, replacing a file of the same name, then marks the recording uploaded. A failed
 * upload leaves the recording as it was.
 */
public class DropboxUploadTask extends AsyncTask<Void, Void, FileMetadata> {

    private static final String TAG = "DropboxUploadTask";

    private final Context context;
    private final String auth;
    private final DropboxClient client;
    private final Recording recording;

    public DropboxUploadTask(Context context, String auth, DropboxClient client, Recording recording) {
        this.context = context;
        this.auth = auth;
        this.client = client;
        this.recording = recording;
    }

    @Override
    protected FileMetadata doInBackground(Void... params) {
        File file = recording.getFile();
        // A missing token or a recording without a file ends the task with null, which
        // onPostExecute treats like a failed upload.
        if (auth == null || file == null)
            return null;
        try (InputStream in = new FileInputStream(file)) {
            // The Dropbox path is "/" plus the local file name, e.g. /123_456.3gp; OVERWRITE
            // replaces an earlier upload of that name instead of failing.
            return client.files().uploadBuilder("/" + file.getName())
                    .withMode(WriteMode.OVERWRITE)
                    .uploadAndFinish(in);
        } catch (DbxException | IOException e) {
            Logger.log(TAG, "Upload failed: " + e);
            return null;
        }
    }

    @Override
    protected void onPostExecute(FileMetadata uploaded) {
        if (uploaded == null)
            return;
        Logger.log(TAG, "Uploaded " + uploaded.getPathDisplay());
        // A fresh database connection is opened for this one update and closed right after it.
        RecordingDatabase db = new RecordingDatabase(context);
        recording.setUploadStatus(2); // mark as uploaded
        db.update(recording);
        db.close();
    }
}
