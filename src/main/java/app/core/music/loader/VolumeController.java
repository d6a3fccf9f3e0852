/*
 * Keeps a seek bar and the music stream volume in step both ways. bind sets the bar's range and
 * position from the AudioManager, listens to the bar and registers a receiver for volume
 * broadcasts. unbind removes both, so each bind needs one matching unbind before the screen goes
 * away.
 */
package app.core.music.loader;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.widget.SeekBar;

/**
 * Ties a seek bar to the music volume: dragging it sets the volume, and volume changes made
 * elsewhere (the hardware keys) move it.
 */
public class VolumeController implements SeekBar.OnSeekBarChangeListener {
    public final SeekBar seekBar;
    public final AudioManager audioManager;
    /**
     * Reads the current volume again on each broadcast; progress set here reports fromUser as
     * false, so it is not written back.
     */
    public final BroadcastReceiver volumeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        }
    };

    public VolumeController(SeekBar seekBar) {
        this.seekBar = seekBar;
        this.audioManager = (AudioManager) seekBar.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    public void bind() {
        // The bar's range is the stream's own step count, so a progress value is a volume index
        // directly.
        seekBar.setMax(audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
        seekBar.setProgress(audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));
        seekBar.setOnSeekBarChangeListener(this);
        seekBar.getContext().registerReceiver(volumeReceiver,
                new IntentFilter("android.media.VOLUME_CHANGED_ACTION"));
    }

    public void unbind() {
        seekBar.setOnSeekBarChangeListener(null);
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so this
        // must follow a bind.
        seekBar.getContext().unregisterReceiver(volumeReceiver);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only the user's drags change the volume; progress set by bind or by the receiver is
        // ignored, which prevents a feedback loop.
        if (fromUser) {
            // Flag 0 changes the volume without showing the system volume panel or playing a
            // sound.
            audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, progress, 0);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
    }
}
