/*
 * Serves as a task continuation that passes the completed previous task to the fragment's
 * createFolderRequest and returns its value as the result of the chained task.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

public final class CreateFolderContinuation implements Continuation {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;

    public CreateFolderContinuation(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final Object then(Task it) {
        return fragment.createFolderRequest(it);
    }
}
