package polis.app.callrecorder.settings;

import android.view.View;

/**
 * Click listener that keeps one RecordingFilterActivity and passes every click, with its view, to
 * that activity's navigateBack.
 */
public final /* synthetic */ class _$$Lambda$RecordingFilterActivity$En0SsblCpKJ7YZoX_60B25y2SSM implements android.view.View.OnClickListener {
    private final /* synthetic */ RecordingFilterActivity f$0;

    public /* synthetic */ _$$Lambda$RecordingFilterActivity$En0SsblCpKJ7YZoX_60B25y2SSM(RecordingFilterActivity recordingFilterActivity) {
        this.f$0 = recordingFilterActivity;
    }

    @Override
    public final void onClick(View view) {
        this.f$0.navigateBack(view);
    }
}
