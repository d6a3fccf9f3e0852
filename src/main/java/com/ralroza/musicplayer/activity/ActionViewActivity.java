/*
 * Plays one media URI, taken from the launching intent, in a full-width window anchored to the
 * bottom of the screen. The window has a play/pause button, a seek bar and elapsed and total time
 * labels. onCreate builds the MediaPlayer and starts playback at once. progressUpdater then
 * reposts itself on progressHandler every second to move the seek bar and label, and pausing,
 * completion, focus loss or a seek-bar drag removes it. Audio focus is requested before each start
 * and given up in onDestroy, which also releases the player.
 */
package com.ralroza.musicplayer.activity;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.widget.PlayPauseButton;

import app.core.util.MusicUtils;
import app.music.loader.AudioFocusHelper;
import app.core.music.loader.ToastUtils;

public class ActionViewActivity extends BaseActivity
        implements SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener,
        AudioManager.OnAudioFocusChangeListener,
        MediaPlayer.OnErrorListener {
    /**
     * Created while the activity is being constructed, so it is bound to the main thread's looper
     * and the updater it runs may touch views.
     */
    public final Handler progressHandler = new Handler();
    public MediaPlayer mediaPlayer;
    public AudioFocusHelper audioFocusHelper;
    public PlayPauseButton playPauseButton;
    public SeekBar seekBar;
    public TextView currentTimeView;

    // Refreshes the seek bar and elapsed time once a second while playing
    public final Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Progress and the label both use the player position in milliseconds, the same unit
            // as the seek bar maximum taken from getDuration in onCreate.
            MediaPlayer player = getMediaPlayer(ActionViewActivity.this);
            int position = player.getCurrentPosition();
            getSeekBar(ActionViewActivity.this).setProgress(position);
            getCurrentTimeView(ActionViewActivity.this).setText(MusicUtils.formatTime(position));
            getProgressHandler(ActionViewActivity.this).postDelayed(this, 1000L);
        }
    };

    /**
     * Static accessors let the anonymous updater reach the activity's fields through an explicit
     * instance.
     */
    public static Handler getProgressHandler(ActionViewActivity activity) {
        return activity.progressHandler;
    }

    public static MediaPlayer getMediaPlayer(ActionViewActivity activity) {
        return activity.mediaPlayer;
    }

    public static SeekBar getSeekBar(ActionViewActivity activity) {
        return activity.seekBar;
    }

    public static TextView getCurrentTimeView(ActionViewActivity activity) {
        return activity.currentTimeView;
    }

    /**
     * Pauses when playing, otherwise requests focus and resumes. The pending updater is removed
     * first in both branches, so resuming never starts a second once-a-second chain. Does nothing
     * if no player exists.
     */
    private void togglePlayback(View view) {
        if (mediaPlayer != null) {
            progressHandler.removeCallbacks(progressUpdater);
            if (mediaPlayer.isPlaying()) {
                playPauseButton.setPlaying(false);
                mediaPlayer.pause();
            } else {
                audioFocusHelper.requestFocus();
                mediaPlayer.start();
                progressHandler.post(progressUpdater);
                playPauseButton.setPlaying(true);
            }
        }
    }

    /**
     * Non-positive focus codes include every loss kind (permanent, transient and may-duck), and
     * each one pauses rather than lowering volume. Gains are ignored, so playback never resumes by
     * itself after a loss.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange <= 0) {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                playPauseButton.setPlaying(false);
                progressHandler.removeCallbacks(progressUpdater);
                mediaPlayer.pause();
            }
        }
    }

    /**
     * Only the controls go back to the start here: the updater stops, the bar is set to 0 and the
     * elapsed label reads zero.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        playPauseButton.setPlaying(false);
        progressHandler.removeCallbacks(progressUpdater);
        seekBar.setProgress(0);
        currentTimeView.setText(MusicUtils.formatTime(0L));
    }

    @Override
    public String getThemeName() {
        return "ActionViewPlayer";
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_action_view);
        // Bottom gravity plus a MATCH_PARENT by WRAP_CONTENT layout makes the window a full-width
        // panel along the bottom edge.
        getWindow().setGravity(Gravity.BOTTOM);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        // The helper is built before the player so that it exists even when creation fails,
        // because finish still leads to onDestroy, which calls abandonFocus on it.
        audioFocusHelper = new AudioFocusHelper(this, this, progressHandler);
        try {
            // MediaPlayer.create reports some failures by returning null rather than throwing. The
            // null is turned into an exception so that both cases share one toast-and-finish path,
            // and the early return skips all view setup.
            mediaPlayer = MediaPlayer.create(this, getIntent().getData());
            if (mediaPlayer == null) throw new IllegalArgumentException("Create failed");
        } catch (Exception e) {
            ToastUtils.show(R.string.error);
            finish();
            return;
        }
        playPauseButton = findViewById(R.id.play_pause_button);
        seekBar = findViewById(R.id.seek_bar);
        currentTimeView = findViewById(R.id.tv_time_current);
        TextView durationView = findViewById(R.id.tv_time_duration);
        findViewById(R.id.btn_play_pause).setOnClickListener(view -> togglePlayback(view));

        // A partial wake lock keeps the CPU running during playback while the screen is off.
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setOnCompletionListener(this);

        seekBar.setOnSeekBarChangeListener(this);
        // The duration in milliseconds becomes the seek bar's range. A 215000 ms track gives
        // progress values from 0 to 215000, which seekTo accepts directly.
        int duration = mediaPlayer.getDuration();
        seekBar.setMax(duration);

        currentTimeView.setText(MusicUtils.formatTime(0L));
        durationView.setText(MusicUtils.formatTime(duration));

        // Starts in the same order togglePlayback uses to resume: focus, start, updater, button
        // state.
        audioFocusHelper.requestFocus();
        mediaPlayer.start();
        progressHandler.post(progressUpdater);
        playPauseButton.setPlaying(true);
    }

    @Override
    public void onDestroy() {
        // The updater is removed first so that no queued run reads the player after it is
        // released.
        progressHandler.removeCallbacks(progressUpdater);
        audioFocusHelper.abandonFocus();
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Returning true marks the error as handled, so MediaPlayer does not go on to call
     * onCompletion.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        ToastUtils.show(R.string.error);
        finish();
        return true;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags update the label here, because the updater has already set it for the
        // progress values it writes.
        if (fromUser) {
            currentTimeView.setText(MusicUtils.formatTime(progress));
        }
    }

    /**
     * Halts the periodic updates so the thumb is not pulled back to the playback position in the
     * middle of a drag.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        progressHandler.removeCallbacks(progressUpdater);
    }

    /**
     * Seeks to where the thumb was released. The updater is restarted only while playing, so a
     * paused player keeps showing the dragged time until play is pressed.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (mediaPlayer != null) {
            mediaPlayer.seekTo(seekBar.getProgress());
            if (mediaPlayer.isPlaying()) {
                progressHandler.removeCallbacks(progressUpdater);
                progressHandler.post(progressUpdater);
                playPauseButton.setPlaying(true);
            }
        }
    }
}
