/*
 * Binds one local file and its recording to an upload task. On success the result is cast to
 * DriveFile and passed with them to the fragment's onFileUploaded, so the callback knows which
 * recording produced the new file.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

import polis.app.callrecorder.storage2.Recording;

public final class FileUploadedListener implements OnSuccessListener {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;
    private final File file;
    private final Recording recording;


    public FileUploadedListener(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment, File file, Recording recording) {
        this.fragment = fragment;
        this.file = file;
        this.recording = recording;
    }

    @Override
    public final void onSuccess(Object result) {
        this.fragment.onFileUploaded(this.file, this.recording, (DriveFile) result);
    }
}
