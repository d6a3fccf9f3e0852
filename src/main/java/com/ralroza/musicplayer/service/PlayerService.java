package com.ralroza.musicplayer.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;

import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.ralroza.musicplayer.MainApplication;
import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import app.core.music.loader.PreferenceUtils;
import app.core.music.loader.ToastUtils;
import app.core.util.MusicUtils;
import app.music.loader.AudioFocusHelper;
import app.music.loader.ObserverRegistry;
import lib.core.music.helper.ShakeHelper;

/**
 * Plays the queue with a MediaPlayer in a foreground service. Screens drive it through the static
 * methods, which keep the queue, shuffle and repeat state while the service is not running and
 * start it when playback is asked for. Every change goes out through ObserverRegistry:
 * PLAYER_STATE [queue, song, playing, shuffle, repeat mode, position], SONG_STARTED [song,
 * keep-art flag], PLAYBACK_PROGRESS [position], SHUFFLE_CHANGED [flag, queue], QUEUE_ITEM_MOVED
 * [from, to], QUEUE_ITEM_REMOVED / QUEUE_ITEM_ADDED / SONG_DELETED [song], REPEAT_MODE_CHANGED
 * [mode], and PLAYBACK_PAUSED, PLAYBACK_STOPPED, SERVICE_STOPPED.
 */
public class PlayerService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener,
        AudioManager.OnAudioFocusChangeListener {
    public static final String ACTION_EXPAND_PLAYER = "com.ralroza.intent.action.EXPAND_PLAYER";
    public static final String CHANNEL_ID = "playback";
    public static final int NOTIFICATION_ID = 1;
    public static final int REPEAT_OFF = 0;
    public static final int REPEAT_ALL = 1;
    public static final int REPEAT_ONE = 2;
    /**
     * How far a long press on next (seekTo(-1)) or previous (seekTo(-2)) jumps, in milliseconds.
     */
    public static final int SEEK_STEP = 10000;

    public static final List<Song> queue = new ArrayList<>();
    /**
     * The queue in the order it was given, which turning shuffle off brings back.
     */
    public static final List<Song> originalQueue = new ArrayList<>();
    public static int currentIndex;
    public static boolean shuffle;
    public static int repeatMode = REPEAT_OFF;
    public static boolean progressUpdates = true;
    public static float speed = 1f;
    public static float pitch = 1f;
    /**
     * Set when another song was chosen, so the next play() loads it from its start.
     */
    public static boolean songChanged;
    public static PlayerService instance;

    public final Handler handler = new Handler(Looper.getMainLooper());
    public MediaPlayer mediaPlayer;
    public boolean prepared;
    public AudioFocusHelper audioFocusHelper;
    public ShakeHelper shakeHelper;

    /**
     * Runs every second while the service lives: reports the position while playing and stops
     * the service once the sleep timer's "time_stop" has passed.
     */
    public final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            long timeStop = PreferenceUtils.getLong("time_stop");
            if (timeStop > 0 && timeStop <= Calendar.getInstance().getTimeInMillis()) {
                PreferenceUtils.remove("time_stop");
                stopSelf();
                return;
            }
            if (progressUpdates && isPlaying()) {
                ObserverRegistry.notifyObservers(ObserverRegistry.PLAYBACK_PROGRESS, mediaPlayer.getCurrentPosition());
            }
            handler.postDelayed(this, 1000);
        }
    };

    public static Song getCurrentSong() {
        return currentIndex >= 0 && currentIndex < queue.size() ? queue.get(currentIndex) : null;
    }

    /**
     * Replaces the queue, shuffled when shuffle is on; playback starts from its first song.
     */
    public static void setQueue(List<Song> songs) {
        originalQueue.clear();
        originalQueue.addAll(songs);
        queue.clear();
        queue.addAll(songs);
        if (shuffle) Collections.shuffle(queue);
        currentIndex = 0;
        songChanged = true;
    }

    public static void selectSong(Song song) {
        int index = queue.indexOf(song);
        if (index != -1) {
            currentIndex = index;
            songChanged = true;
        }
    }

    /**
     * Shuffles the queue or brings back its order. The song playing stays current (first, when
     * shuffled); with none playing, a shuffled queue starts from its new first song.
     */
    public static void setShuffle(boolean enabled) {
        Song current = getCurrentSong();
        boolean keepCurrent = instance != null && !songChanged && current != null;
        shuffle = enabled;
        queue.clear();
        queue.addAll(originalQueue);
        if (enabled) {
            Collections.shuffle(queue);
            if (keepCurrent) MusicUtils.moveItem(queue, queue.indexOf(current), 0);
            currentIndex = 0;
        } else {
            currentIndex = Math.max(0, queue.indexOf(current));
        }
        ObserverRegistry.notifyObservers(ObserverRegistry.SHUFFLE_CHANGED, shuffle, new ArrayList<>(queue));
    }

    public static void toggleShuffle() {
        setShuffle(!shuffle);
    }

    /**
     * Off, all, one, then off again.
     */
    public static void toggleRepeat() {
        repeatMode = (repeatMode + 1) % 3;
        ObserverRegistry.notifyObservers(ObserverRegistry.REPEAT_MODE_CHANGED, repeatMode);
    }

    /**
     * Plays the current song: a newly chosen one from its start, a paused one from where it
     * stopped. Starts the service first when it is not running.
     */
    public static void play() {
        if (queue.isEmpty()) return;
        if (instance == null) {
            ContextCompat.startForegroundService(MainApplication.getAppContext(),
                    new Intent(MainApplication.getAppContext(), PlayerService.class));
        } else {
            instance.playCurrent();
        }
    }

    public static void togglePlayPause() {
        if (instance != null && instance.isPlaying()) {
            instance.pause();
        } else {
            play();
        }
    }

    public static void playNext() {
        if (instance != null) instance.skip(1);
    }

    /**
     * Past the first three seconds this goes back to the start of the song, otherwise to the song
     * before.
     */
    public static void playPrevious() {
        if (instance == null) return;
        if (instance.prepared && instance.mediaPlayer.getCurrentPosition() > 3000) {
            seekTo(0);
        } else {
            instance.skip(-1);
        }
    }

    /**
     * Seeks to a position in milliseconds; -1 jumps SEEK_STEP forward and -2 SEEK_STEP back.
     */
    public static void seekTo(int position) {
        if (instance == null || !instance.prepared) return;
        MediaPlayer player = instance.mediaPlayer;
        if (position == -1) {
            position = Math.min(player.getDuration(), player.getCurrentPosition() + SEEK_STEP);
        } else if (position == -2) {
            position = Math.max(0, player.getCurrentPosition() - SEEK_STEP);
        }
        player.seekTo(position);
        ObserverRegistry.notifyObservers(ObserverRegistry.PLAYBACK_PROGRESS, position);
    }

    public static void setProgressUpdates(boolean enabled) {
        progressUpdates = enabled;
    }

    /**
     * Answers with PLAYER_STATE; without a running service the event carries no state.
     */
    public static void requestState() {
        if (instance == null || queue.isEmpty()) {
            ObserverRegistry.notifyObservers(ObserverRegistry.PLAYER_STATE);
        } else {
            ObserverRegistry.notifyObservers(ObserverRegistry.PLAYER_STATE, new ArrayList<>(queue),
                    getCurrentSong(), instance.isPlaying(), shuffle, repeatMode,
                    instance.prepared ? instance.mediaPlayer.getCurrentPosition() : 0);
        }
    }

    public static void addToQueue(Song song) {
        if (!queue.contains(song)) {
            queue.add(song);
            originalQueue.add(song);
            ObserverRegistry.notifyObservers(ObserverRegistry.QUEUE_ITEM_ADDED, song);
        }
    }

    /**
     * Takes a song out of the queue, never its last one. Removing the current song moves
     * playback on to the song after it.
     */
    public static void removeFromQueue(Song song) {
        if (queue.size() > 1 && removeSong(song)) {
            ObserverRegistry.notifyObservers(ObserverRegistry.QUEUE_ITEM_REMOVED, song);
        }
    }

    public static void moveQueueItem(int from, int to) {
        Song current = getCurrentSong();
        MusicUtils.moveItem(queue, from, to);
        currentIndex = queue.indexOf(current);
        if (!shuffle) {
            originalQueue.clear();
            originalQueue.addAll(queue);
        }
        ObserverRegistry.notifyObservers(ObserverRegistry.QUEUE_ITEM_MOVED, from, to);
    }

    /**
     * A song that left the media library leaves the queue too; once nothing is left to play, the
     * queue is reported cleared and the service stops.
     */
    public static void onSongDeleted(Song song) {
        removeSong(song);
        ObserverRegistry.notifyObservers(ObserverRegistry.SONG_DELETED, song);
        if (queue.isEmpty() && instance != null) {
            ObserverRegistry.notifyObservers(ObserverRegistry.QUEUE_CLEARED);
            instance.stopSelf();
        }
    }

    public static boolean removeSong(Song song) {
        int index = queue.indexOf(song);
        if (index == -1) return false;
        queue.remove(index);
        originalQueue.remove(song);
        if (index < currentIndex) {
            currentIndex--;
        } else if (index == currentIndex) {
            currentIndex = queue.isEmpty() ? 0 : index % queue.size();
            songChanged = true;
            if (instance != null && !queue.isEmpty()) {
                if (instance.isPlaying()) {
                    instance.playCurrent();
                } else {
                    instance.releasePlayer();
                }
            }
        }
        return true;
    }

    public static float getSpeed() {
        return speed;
    }

    public static float getPitch() {
        return pitch;
    }

    public static void setSpeed(float value) {
        speed = value;
        if (instance != null) instance.applyPlaybackParams();
    }

    public static void setPitch(float value) {
        pitch = value;
        if (instance != null) instance.applyPlaybackParams();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        audioFocusHelper = new AudioFocusHelper(this, this, handler);
        shakeHelper = new ShakeHelper(this);
        shakeHelper.start(PlayerService::playNext);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        handler.post(ticker);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification notification = buildNotification();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            startForeground(NOTIFICATION_ID, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK);
        } else {
            startForeground(NOTIFICATION_ID, notification);
        }
        playCurrent();
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        shakeHelper.stop();
        releasePlayer();
        audioFocusHelper.abandonFocus();
        stopForeground(true);
        instance = null;
        ObserverRegistry.notifyObservers(ObserverRegistry.PLAYBACK_STOPPED);
        ObserverRegistry.notifyObservers(ObserverRegistry.SERVICE_STOPPED);
        super.onDestroy();
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public boolean isPlaying() {
        return prepared && mediaPlayer.isPlaying();
    }

    public void playCurrent() {
        if (songChanged || mediaPlayer == null) {
            load(getCurrentSong(), false);
        } else if (prepared && !mediaPlayer.isPlaying()) {
            start(true);
        }
    }

    /**
     * Starts preparing the song; onPrepared starts it.
     */
    public void load(Song song, boolean keepArt) {
        releasePlayer();
        songChanged = false;
        mediaPlayer = new MediaPlayer();
        mediaPlayer.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build());
        mediaPlayer.setWakeMode(this, PowerManager.PARTIAL_WAKE_LOCK);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(this, song.getUri());
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    public void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        prepared = false;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        start(false);
    }

    /**
     * @param keepArt true when the same song goes on, so screens keep its cover
     */
    public void start(boolean keepArt) {
        audioFocusHelper.requestFocus();
        mediaPlayer.start();
        applyPlaybackParams();
        ObserverRegistry.notifyObservers(ObserverRegistry.SONG_STARTED, getCurrentSong(), keepArt);
        updateNotification();
    }

    public void pause() {
        mediaPlayer.pause();
        ObserverRegistry.notifyObservers(ObserverRegistry.PLAYBACK_PAUSED);
        updateNotification();
    }

    /**
     * Steps through the queue, wrapping at both ends.
     */
    public void skip(int step) {
        if (queue.isEmpty()) return;
        currentIndex = (currentIndex + step + queue.size()) % queue.size();
        load(getCurrentSong(), false);
    }

    /**
     * Repeat one plays the song again, repeat all wraps to the first song, and with repeat off
     * playback stops after the last song.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        if (repeatMode == REPEAT_ONE) {
            mediaPlayer.seekTo(0);
            start(true);
        } else if (currentIndex < queue.size() - 1 || repeatMode == REPEAT_ALL) {
            skip(1);
        } else {
            releasePlayer();
            currentIndex = 0;
            songChanged = true;
            ObserverRegistry.notifyObservers(ObserverRegistry.PLAYBACK_STOPPED);
            updateNotification();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        releasePlayer();
        songChanged = true;
        ToastUtils.show(R.string.error);
        ObserverRegistry.notifyObservers(ObserverRegistry.PLAYBACK_STOPPED);
        return true;
    }

    /**
     * Any loss of audio focus pauses; regaining it does not resume.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
        if (focusChange <= 0 && isPlaying()) {
            pause();
        }
    }

    /**
     * Speed and pitch apply while playing; a paused player takes them when it starts again, as a
     * nonzero speed would start it.
     */
    public void applyPlaybackParams() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && isPlaying()) {
            mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed).setPitch(pitch));
        }
    }

    public Notification buildNotification() {
        Song song = getCurrentSong();
        PendingIntent openPlayer = PendingIntent.getActivity(this, 0,
                new Intent(this, MainActivity.class).setAction(ACTION_EXPAND_PLAYER)
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.default_song_cover)
                .setContentTitle(song != null ? song.getTitle() : getString(R.string.app_name))
                .setContentText(song != null ? song.getArtist() : null)
                .setContentIntent(openPlayer)
                .setOngoing(isPlaying())
                .build();
    }

    public void updateNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(NOTIFICATION_ID, buildNotification());
    }
}
