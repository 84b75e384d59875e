/*
 * Forwards a click on a view to the activity's goBack method, passing the clicked view along
 * unchanged.
 */
package polis.app.callrecorder.cloud.drive;

import android.view.View;

public final class GoBackClickListener implements View.OnClickListener {
    private final GoogleDrivePreferencesActivity activity;

    public GoBackClickListener(GoogleDrivePreferencesActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick( View it) {

        activity.goBack(it);

    }
}
