package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Forwards a successful folder query to the fragment; the result is cast to MetadataBuffer, so the
 * task must yield that type.
 */
public final class FolderQueryResultListener implements OnSuccessListener {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;

    public FolderQueryResultListener(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess( Object result) {
        fragment.onFolderQueryResult((MetadataBuffer) result);
    }
}
