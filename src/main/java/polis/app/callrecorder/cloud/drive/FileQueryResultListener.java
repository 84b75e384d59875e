/*
 * Carries a name, a local file and its recording through a Drive query task. On success it hands
 * them, with the query's MetadataBuffer result, to the fragment's onFileQueryResult. Each instance
 * is bound to one file, so results that finish in any order are still paired with the right file.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.File;

import polis.app.callrecorder.storage2.Recording;

public final class FileQueryResultListener implements OnSuccessListener {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;
    private final String name;
    private final File file;
    private final Recording recording;

    public FileQueryResultListener(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment, String name, File file, Recording recording) {
        this.fragment = fragment;
        this.name = name;
        this.file = file;
        this.recording = recording;
    }

    @Override
    public final void onSuccess(Object result) {
        this.fragment.onFileQueryResult(this.name, this.file, this.recording, (MetadataBuffer) result);
    }
}
