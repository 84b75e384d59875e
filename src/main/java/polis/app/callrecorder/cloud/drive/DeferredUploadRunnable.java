package polis.app.callrecorder.cloud.drive;

/**
 * Wraps the fragment's deferred upload so it can be posted as a Runnable and run later.
 */
public final class DeferredUploadRunnable implements Runnable {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;

    public DeferredUploadRunnable(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.runDeferredUpload();
    }
}
