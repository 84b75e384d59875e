/*
 * On task success, casts the result to DriveFolder and gives it to the fragment's saveFolderId;
 * the task it is attached to must yield a DriveFolder, or a ClassCastException follows.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.tasks.OnSuccessListener;

public final class SaveFolderIdListener implements OnSuccessListener {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;

    public SaveFolderIdListener(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess( Object it) {
        fragment.saveFolderId((DriveFolder) it);
    }
}
