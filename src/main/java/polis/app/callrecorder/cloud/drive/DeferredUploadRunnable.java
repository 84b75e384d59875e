package polis.app.callrecorder.cloud.drive;

/**
 * Posted to the UI thread once the background upload loop has issued its queries; closes the
 * fragment's progress dialog there.
 */
public final class DeferredUploadRunnable implements Runnable {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;

    public DeferredUploadRunnable(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.dismissProgress();
    }
}
