/*
 * Prepares a MediaPlayer synchronously for the URI from the intent and starts it at once; if that
 * fails, it shows a toast and closes. play, pause and completion switch the button icon, start or
 * stop a handler loop that moves the seek bar to the playback position every 200 ms, and take or
 * release the proximity wake lock. onDestroy stops the loop, frees the lock and releases the
 * player.
 */
package polis.app.callrecorder.recordings;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.support.v7.app.AppCompatActivity;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import polis.app.callrecorder.Logger;
import polis.app.callrecorder.storage2.AppSettings;
import polis.app.callrecorder.unlimited.R;

/**
 * Plays one recording, given as the "play_Uri" extra and named by "file_Name", with a play/pause
 * button and a seek bar. Near the ear the screen goes off while it plays, if the proximity
 * sensor is to be used.
 */
public class Player extends AppCompatActivity {

    private static final String TAG = "Player";
    /**
     * How often the seek bar follows the playback, in milliseconds.
     */
    private static final int PROGRESS_INTERVAL = 200;

    private MediaPlayer mediaPlayer;
    private SeekBar seekBar;
    private ImageButton playButton;
    /**
     * Held only while playing; null when the proximity sensor is not used or not there.
     */
    private PowerManager.WakeLock proximityLock;
    /**
     * Created on the main thread, so the posted progress updates run there and may touch the
     * views.
     */
    private final Handler handler = new Handler();
    /**
     * A single Runnable instance, so removeCallbacks can find and cancel the pending update.
     */
    private final Runnable progressUpdater = this::updateProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        ((TextView) findViewById(R.id.player_file_name)).setText(getIntent().getStringExtra("file_Name"));
        playButton = findViewById(R.id.player_play_pause);
        playButton.setOnClickListener(v -> togglePlayback());
        seekBar = findViewById(R.id.player_seek_bar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                // Only drags by the user seek; the progress set by updateProgress arrives with
                // fromUser false and is ignored, so it never causes a seek.
                if (fromUser) {
                    mediaPlayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar) {
            }
        });

        AppSettings settings = AppSettings.getInstance();
        settings.init(getApplicationContext());
        // No proximity lock is set up when the external player setting is on.
        if (settings.useProximitySensor() && !settings.useExternalPlayer()) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Without support for this lock level, proximityLock stays null, and play and pause
            // then leave the screen alone.
            if (powerManager.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) {
                proximityLock = powerManager.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "callrecorder:player");
            }
        }

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(this, Uri.parse(getIntent().getStringExtra("play_Uri")));
            // prepare blocks until the source is ready; a missing play_Uri extra makes Uri.parse
            // throw, which is caught below as well.
            mediaPlayer.prepare();
        } catch (IOException | RuntimeException e) {
            Logger.log(TAG, e.toString());
            Toast.makeText(this, R.string.cannot_play, Toast.LENGTH_LONG).show();
            finish();
            // return keeps the listener setup and play() from running on a player that was never
            // prepared.
            return;
        }
        mediaPlayer.setOnCompletionListener(mp -> onPlaybackCompleted());
        // The seek bar counts in milliseconds, the same unit as getCurrentPosition and seekTo.
        seekBar.setMax(mediaPlayer.getDuration());
        play();
    }

    private void togglePlayback() {
        if (mediaPlayer.isPlaying()) {
            pause();
        } else {
            play();
        }
    }

    private void play() {
        mediaPlayer.start();
        playButton.setImageResource(android.R.drawable.ic_media_pause);
        // The isHeld check keeps repeated play calls from acquiring again, since a wake lock
        // counts acquisitions by default.
        if (proximityLock != null && !proximityLock.isHeld()) {
            proximityLock.acquire();
        }
        // Runs the first update at once; each updateProgress schedules the next.
        handler.post(progressUpdater);
    }

    private void pause() {
        mediaPlayer.pause();
        stopped();
    }

    private void onPlaybackCompleted() {
        // Moves the bar to its end, since the last update may have run up to 200 ms before
        // playback stopped.
        seekBar.setProgress(seekBar.getMax());
        stopped();
    }

    /**
     * What pausing and reaching the end share: the button offers play again, the seek bar stops
     * following and the screen stays on.
     */
    private void stopped() {
        playButton.setImageResource(android.R.drawable.ic_media_play);
        handler.removeCallbacks(progressUpdater);
        releaseProximityLock();
    }

    private void updateProgress() {
        seekBar.setProgress(mediaPlayer.getCurrentPosition());
        // Reposts itself, so the loop runs until stopped() or onDestroy removes it.
        handler.postDelayed(progressUpdater, PROGRESS_INTERVAL);
    }

    private void releaseProximityLock() {
        if (proximityLock != null && proximityLock.isHeld()) {
            proximityLock.release();
        }
    }

    @Override
    protected void onDestroy() {
        // Removed first so no pending update runs against the released player.
        handler.removeCallbacks(progressUpdater);
        releaseProximityLock();
        if (mediaPlayer != null) {
            // Released and cleared so the player's resources are freed when the screen closes.
            mediaPlayer.release();
            mediaPlayer = null;
        }
        super.onDestroy();
    }
}
