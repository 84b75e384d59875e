package polis.app.callrecorder.settings;

import android.view.View;

/**
 * Click listener that keeps one RecordingActivity and passes every click, with its view, to that
 * activity's navigateBack.
 */
public final /* synthetic */ class _$$Lambda$RecordingActivity$RxBBaJQaeiqpJPuWjj0emmlEDAM implements android.view.View.OnClickListener {
    private final /* synthetic */ RecordingActivity f$0;

    public /* synthetic */ _$$Lambda$RecordingActivity$RxBBaJQaeiqpJPuWjj0emmlEDAM(RecordingActivity recordingActivity) {
        this.f$0 = recordingActivity;
    }

    @Override
    public final void onClick(View view) {
        this.f$0.navigateBack(view);
    }
}
