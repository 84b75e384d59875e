/*
 * Adapts a task success callback to the fragment: the untyped result is cast to DriveFolder and
 * handed to onAppFolderReady, so a task yielding any other type throws ClassCastException here.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.tasks.OnSuccessListener;

public final class AppFolderReadyListener implements OnSuccessListener {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;

    public AppFolderReadyListener(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess( Object appFolder) {
        fragment.onAppFolderReady((DriveFolder) appFolder);
    }

}
