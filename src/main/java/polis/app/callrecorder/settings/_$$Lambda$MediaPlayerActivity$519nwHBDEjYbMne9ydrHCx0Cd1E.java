package polis.app.callrecorder.settings;

import android.view.View;

/**
 * Click listener that keeps one MediaPlayerActivity and passes every click, with its view, to that
 * activity's navigateBack.
 */
public final /* synthetic */ class _$$Lambda$MediaPlayerActivity$519nwHBDEjYbMne9ydrHCx0Cd1E implements android.view.View.OnClickListener {
    private final /* synthetic */ MediaPlayerActivity f$0;

    public /* synthetic */ _$$Lambda$MediaPlayerActivity$519nwHBDEjYbMne9ydrHCx0Cd1E(MediaPlayerActivity mediaPlayerActivity) {
        this.f$0 = mediaPlayerActivity;
    }

    @Override
    public final void onClick(View view) {
        this.f$0.navigateBack(view);
    }
}
