/*
 * Continuation bound to a contents task and a local file. When the task it is chained to
 * completes, it hands both, plus that completed task, to the fragment's writeContentsAndCreateFile
 * and returns the result as the chained task's value. Keeping the contents task lets it be used
 * even when chained after another task.
 */
package polis.app.callrecorder.cloud.drive;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.Task;

import java.io.File;

public final class WriteContentsContinuation implements Continuation {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;
    private final Task contentsTask;
    private final File file;

    public WriteContentsContinuation(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment, Task contentsTask, File file) {
        this.fragment = fragment;
        this.contentsTask = contentsTask;
        this.file = file;
    }

    @Override
    public final Object then(Task task) {
        return this.fragment.writeContentsAndCreateFile(this.contentsTask, this.file, task);
    }
}
