/*
 * Stateless shared failure listener: the private constructor leaves INSTANCE as the only object,
 * and it forwards any task exception to the fragment's static logFolderCreateFailure.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.tasks.OnFailureListener;

public final class LogFolderCreateFailureListener implements OnFailureListener {
    public static final LogFolderCreateFailureListener INSTANCE = new LogFolderCreateFailureListener();

    private LogFolderCreateFailureListener() {
    }

    @Override
    public final void onFailure( Exception it) {
        GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment.logFolderCreateFailure(it);
    }
}
