/*
 * Runnable wrapper that calls the fragment's runUploadInBackground on whichever thread runs it; it
 * adds no threading of its own.
 */
package polis.app.callrecorder.cloud.drive;

public final class UploadInBackgroundRunnable implements Runnable {
    private final GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment;

    public UploadInBackgroundRunnable(GoogleDrivePreferencesActivity.GoogleDrivePreferencesFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public final void run() {
        fragment.runUploadInBackground();
    }
}
