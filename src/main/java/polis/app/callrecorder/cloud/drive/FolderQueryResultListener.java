package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.drive.l;
import com.google.android.gms.tasks.OnSuccessListener;

/**
 * Forwards a successful folder query to the fragment; the result is cast to l, so the task must
 * yield that type.
 */
public final class FolderQueryResultListener implements OnSuccessListener {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;

    public FolderQueryResultListener(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void onSuccess( Object result) {
        fragment.onFolderQueryResult((l)result);
    }
}
