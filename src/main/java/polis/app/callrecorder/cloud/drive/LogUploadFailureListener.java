/*
 * Shared stateless failure listener whose single INSTANCE passes a task's exception to the
 * fragment's static logUploadFailure without holding any fragment reference.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.tasks.OnFailureListener;

public final class LogUploadFailureListener implements OnFailureListener {
    public static final LogUploadFailureListener INSTANCE = new LogUploadFailureListener();

    private LogUploadFailureListener(){}

    @Override
    public final void onFailure( Exception it) {
        GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment.logUploadFailure(it);
    }
}
