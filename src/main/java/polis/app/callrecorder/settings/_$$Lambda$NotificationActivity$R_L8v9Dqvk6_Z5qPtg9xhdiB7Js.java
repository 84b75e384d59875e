package polis.app.callrecorder.settings;

import android.view.View;

/**
 * Click listener that keeps one NotificationActivity and passes every click, with its view, to
 * that activity's navigateBack.
 */
public final /* synthetic */ class _$$Lambda$NotificationActivity$R_L8v9Dqvk6_Z5qPtg9xhdiB7Js implements android.view.View.OnClickListener {
    private final /* synthetic */ NotificationActivity f$0;

    public /* synthetic */ _$$Lambda$NotificationActivity$R_L8v9Dqvk6_Z5qPtg9xhdiB7Js(NotificationActivity notificationActivity) {
        this.f$0 = notificationActivity;
    }

    @Override
    public final void onClick(View view) {
        this.f$0.navigateBack(view);
    }
}
