/*
 * Robolectric tests of playback: tapping songs in the list, the player screen's buttons and seek
 * bar, audio focus, and PlayerService's static methods for the queue, shuffle, repeat, removal and
 * seeking. playFromList reaches a playing song by tapping a row on a fresh main screen and running
 * the service that tap requests. It then builds the player screen from the intent the tap started.
 * Checks read the service's static queue, index and modes, and playing() ties the current song to
 * the media player's actual source. Host.idleFor moves the clock forward so songs reach their
 * ends.
 */
package com.ralroza.musicplayer;

import static com.ralroza.musicplayer.Ui.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.media.AudioManager;

import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.activity.PlayerActivity;
import com.ralroza.musicplayer.fragment.SongsFragment;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.service.PlayerService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.music.loader.ObserverRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import host.Host;

/**
 * Playback as the user drives it from the song list and the player screen, and the service's
 * rules for the queue, shuffle, repeat and seeking.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PlaybackTest {
    /**
     * Main screen from the last playFromList call.
     */
    static MainActivity main;

    @Before
    public void setUp() {
        Host.installLibrary();
        Host.addSampleSongs();
    }

    /**
     * Starts the main screen, taps the song row with that title (the shuffle row for null) and
     * opens the player screen that the tap starts, as the service plays.
     */
    static PlayerActivity playFromList(String title) {
        main = Host.startMain(true).get();
        SongsFragment songs = (SongsFragment) main.getSupportFragmentManager().getFragments().get(0);
        for (int i = 0; i < songs.mAdapter.getItemCount(); i++) {
            Song song = songs.mAdapter.getSong(i);
            // A null title picks the empty Song that stands for the shuffle row; otherwise the
            // first non-placeholder row with exactly that title. Only one row is clicked.
            if (title == null ? song.isEmpty() : !song.isPlaceholder() && title.equals(song.getTitle())) {
                row(songs.recyclerView, i).performClick();
                break;
            }
        }
        Host.runRequestedService();
        // The player screen is built from the very intent the tap started.
        Intent next = shadowOf(main).getNextStartedActivity();
        return Robolectric.buildActivity(PlayerActivity.class, next).setup().get();
    }

    static View row(RecyclerView list, int position) {
        // A RecyclerView has no holder for a position it has not laid out, so the list scrolls
        // there and runs pending layout before the lookup.
        list.scrollToPosition(position);
        Host.idle();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The title of the song the service's player plays, which must be the current one.
     */
    static String playing() {
        // Null means paused or stopped, not a missing song.
        if (!PlayerService.instance.isPlaying()) return null;
        // Fails the test if the service reports one song while its player holds another.
        assertEquals(PlayerService.getCurrentSong().getUri(), shadowOf(PlayerService.instance.mediaPlayer).getSourceUri());
        return PlayerService.getCurrentSong().getTitle();
    }

    static int position() {
        // Milliseconds into the current song, from the service's media player.
        return PlayerService.instance.mediaPlayer.getCurrentPosition();
    }

    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // One event at x and half the view's height, with both down time and event time set to
        // now.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled once dispatched.
        event.recycle();
    }
    /**
     * The system's part when the service has stopped itself: it destroys it.
     */
    static void destroyStoppedService() {
        assertTrue(shadowOf(PlayerService.instance).isStoppedBySelf());
        // Called by hand as the system would; the tests expect instance to be null afterwards.
        PlayerService.instance.onDestroy();
        Host.idle();
    }

    @Test
    public void playFromTheListAndDriveThePlayer() {
        PlayerActivity player = playFromList("Harbor");
        assertEquals("Harbor", playing());
        // Playing from a song row queues every song in title order.
        assertEquals(Arrays.asList("Copper Sky", "Harbor", "Last Tram", "Morning Light", "Quiet Roads"),
                titles(PlayerService.queue));

        player.findViewById(R.id.btn_play_pause).performClick();
        assertNull(playing());
        // While paused, the button offers Play.
        assertEquals("Play", player.playPauseButton.getText().toString());
        player.findViewById(R.id.btn_play_pause).performClick();
        Host.idle();
        assertEquals("Harbor", playing());

        player.findViewById(R.id.btn_next).performClick();
        Host.idle();
        // Next from Harbor is Last Tram, the following title in the queue.
        assertEquals("Last Tram", playing());
        assertEquals("Last Tram", player.titleView.getText().toString());
        player.findViewById(R.id.btn_previous).performClick();
        Host.idle();
        assertEquals("Harbor", playing());

        int start = position();
        player.findViewById(R.id.btn_next).performLongClick();
        Host.idle();
        // A long press on next skips ten seconds ahead.
        assertEquals(start + 10_000, position());
        Host.idleFor(3_000);
        // Ten seconds on plus three of idling must show 0:12 or 0:13 on the player.
        assertTrue(player.currentTimeView.getText().toString().matches("0:1[23]"));
        player.findViewById(R.id.btn_previous).performLongClick();
        Host.idle();
        // A long press on previous goes back ten seconds: start + 10 000 + 3 000 − 10 000 = start
        // + 3 000.
        assertEquals(start + 3_000, position());

        // Dragging the bar to its middle seeks to half the song.
        touch(player.seekBar, MotionEvent.ACTION_DOWN, 0);
        touch(player.seekBar, MotionEvent.ACTION_MOVE, player.seekBar.getWidth() / 2f);
        // While dragging, the time label follows the thumb; halfway shows 1:40, so Harbor is 200
        // seconds long.
        assertEquals("1:40", player.currentTimeView.getText().toString());
        touch(player.seekBar, MotionEvent.ACTION_UP, player.seekBar.getWidth() / 2f);
        Host.idle();
        assertEquals(100_500, position());

        // The song ends and the next one starts.
        Host.idleFor(101_000);
        // From about 100.5 s, 101 more seconds pass Harbor's 200 s end, and Last Tram follows.
        assertEquals("Last Tram", playing());
    }

    @Test
    public void shuffleAndRepeatChangeTheOrderAndTheModeShownOnThePlayer() {
        // Playback starts from the shuffle row, so shuffle is on and the playing song is at queue
        // index 0.
        PlayerActivity player = playFromList(null);
        Song first = PlayerService.queue.get(0);
        assertEquals(first.getTitle(), playing());
        // An active mode shows its button at full opacity, an inactive one at half.
        assertEquals(1f, player.shuffleButton.getAlpha(), 0);

        player.shuffleButton.performClick();
        // Turning shuffle off restores title order and keeps the same song current; the player's
        // queue list shows that order too.
        assertEquals(Arrays.asList("Copper Sky", "Harbor", "Last Tram", "Morning Light", "Quiet Roads"),
                titles(PlayerService.queue));
        assertEquals(titles(PlayerService.queue), titles(player.queueAdapter.getSongs()));
        assertEquals(first, PlayerService.getCurrentSong());
        assertEquals(0.5f, player.shuffleButton.getAlpha(), 0);
        player.shuffleButton.performClick();
        // Turning it on again puts the current song first without interrupting playback.
        assertEquals(first, PlayerService.queue.get(0));
        assertEquals(0, PlayerService.currentIndex);
        assertEquals(first.getTitle(), playing());

        int[] icons = {R.drawable.ic_repeat, R.drawable.ic_repeat_one, R.drawable.ic_repeat};
        float[] alphas = {1f, 1f, 0.5f};
        // Each click steps repeatMode through 1, 2, 0. Mode 1 shows the repeat icon, mode 2 the
        // repeat-one icon, and mode 0 the repeat icon dimmed.
        for (int i = 0; i < 3; i++) {
            player.repeatButton.performClick();
            assertEquals((i + 1) % 3, PlayerService.repeatMode);
            assertEquals(icons[i], shadowOf(player.repeatButton.getDrawable()).getCreatedFromResId());
            assertEquals(alphas[i], player.repeatButton.getAlpha(), 0);
        }
    }

    @Test
    public void losingAudioFocusPauses() {
        PlayerActivity player = playFromList("Harbor");
        AudioManager audio = (AudioManager) Host.app().getSystemService(android.content.Context.AUDIO_SERVICE);
        AudioManager.OnAudioFocusChangeListener listener = shadowOf(audio).getLastAudioFocusRequest().listener;
        // A transient loss pauses, and the player screen shows Play.
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.idle();
        assertNull(playing());
        assertEquals("Play", player.playPauseButton.getText().toString());
        listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        // Regaining focus does not resume playback.
        assertNull(playing());
    }

    @Test
    public void repeatModesDecideWhatFollowsTheLastSong() {
        PlayerActivity player = playFromList("Quiet Roads");
        // Quiet Roads is last in the queue. With repeat off, 244 seconds run it out, and playback
        // stops with current wrapped to Copper Sky.
        Host.idleFor(244_000);
        assertNull(playing());
        assertEquals("Copper Sky", PlayerService.getCurrentSong().getTitle());
        assertEquals("Play", player.playPauseButton.getText().toString());

        PlayerService.toggleRepeat();
        // Two toggles from 0 reach mode 2, repeat one.
        PlayerService.toggleRepeat();
        PlayerService.togglePlayPause();
        Host.idle();
        Host.idleFor(175_000);
        assertEquals("Copper Sky", playing());
        // 175 seconds pass Copper Sky's end and it restarts, so it is back under two seconds.
        assertTrue(position() < 2_000);

        PlayerService.toggleRepeat();
        // Two more toggles go 2, 0, 1: repeat all.
        PlayerService.toggleRepeat();
        // Previous from index 0 wraps to the last song.
        PlayerService.playPrevious();
        Host.idle();
        assertEquals("Quiet Roads", playing());
        Host.idleFor(244_000);
        // With repeat all, the end of the last song leads back to the first.
        assertEquals("Copper Sky", playing());
    }

    @Test
    public void removingAndDeletingSongsKeepsTheQueuePlayable() {
        playFromList("Harbor");
        // Removing the playing song plays the one after it.
        PlayerService.removeFromQueue(PlayerService.getCurrentSong());
        Host.idle();
        assertEquals("Last Tram", playing());
        // Removing a song before the current one leaves playback alone.
        PlayerService.removeFromQueue(PlayerService.queue.get(0));
        assertEquals(Arrays.asList("Last Tram", "Morning Light", "Quiet Roads"), titles(PlayerService.queue));
        assertEquals("Last Tram", playing());

        PlayerService.selectSong(PlayerService.queue.get(2));
        PlayerService.play();
        Host.idle();
        PlayerService.togglePlayPause();
        // Removing the paused last song wraps current to the queue's first song and stays paused.
        PlayerService.removeFromQueue(PlayerService.getCurrentSong());
        assertEquals("Last Tram", PlayerService.getCurrentSong().getTitle());
        assertNull(playing());
        PlayerService.play();
        Host.idle();
        assertEquals("Last Tram", playing());

        // Deleting the current song acts like removing it: the next song plays.
        PlayerService.onSongDeleted(PlayerService.getCurrentSong());
        Host.idle();
        assertEquals("Morning Light", playing());
        PlayerService.removeFromQueue(PlayerService.queue.get(0));
        assertEquals(Arrays.asList("Morning Light"), titles(PlayerService.queue));
        List<Integer> events = new ArrayList<>();
        ObserverRegistry.addObserver((event, args) -> events.add(event), ObserverRegistry.QUEUE_CLEARED);
        PlayerService.onSongDeleted(PlayerService.queue.get(0));
        // Deleting the only remaining song empties the queue and fires QUEUE_CLEARED exactly once.
        assertEquals(Arrays.asList(ObserverRegistry.QUEUE_CLEARED), events);
        // Removing an observer from an event that never had one changes nothing.
        ObserverRegistry.removeObserver((event, args) -> events.add(event), ObserverRegistry.nextEventId);
        // With the queue empty, the service has stopped itself.
        destroyStoppedService();
        assertNull(PlayerService.instance);
    }

    @Test
    public void shuffleAndMovesKeepThePlayingSongCurrent() {
        playFromList("Last Tram");
        Song current = PlayerService.getCurrentSong();
        // Shuffling moves the current song to index 0 and keeps all five songs.
        PlayerService.setShuffle(true);
        assertEquals(current, PlayerService.queue.get(0));
        assertEquals(5, PlayerService.queue.size());
        PlayerService.moveQueueItem(0, 3);
        // Moving the current song keeps it current.
        assertEquals(current, PlayerService.getCurrentSong());
        PlayerService.setShuffle(false);
        // Unshuffling returns to title order with Last Tram at index 2.
        assertEquals(2, PlayerService.currentIndex);

        PlayerService.moveQueueItem(0, 4);
        // Moving Copper Sky from 0 to the end shifts Last Tram from 2 to 1.
        assertEquals(1, PlayerService.currentIndex);
        PlayerService.moveQueueItem(3, 0);
        // Moving Quiet Roads from 3 to the front shifts Last Tram back to 2.
        assertEquals(Arrays.asList("Quiet Roads", "Harbor", "Last Tram", "Morning Light", "Copper Sky"),
                titles(PlayerService.queue));
        assertEquals(current, PlayerService.getCurrentSong());
        PlayerService.setShuffle(true);
        PlayerService.setShuffle(false);
        // Moves made while unshuffled are kept in originalQueue, so shuffling on and off returns
        // this moved order, not title order.
        assertEquals(titles(PlayerService.originalQueue), titles(PlayerService.queue));
        assertEquals(2, PlayerService.currentIndex);
        assertEquals("Last Tram", playing());
    }

    @Test
    public void seekingStaysWithinTheSong() {
        playFromList("Copper Sky");
        ShadowMediaPlayer player = shadowOf(PlayerService.instance.mediaPlayer);
        Host.idleFor(3_000);
        // Seeking to -2 becomes a seek to 0.
        PlayerService.seekTo(-2);
        assertEquals(0, player.getPendingSeek());
        Host.idle();
        PlayerService.seekTo(170_000);
        Host.idle();
        PlayerService.playPrevious();
        // Previous, well into a song, restarts it rather than going back.
        assertEquals(0, player.getPendingSeek());
        Host.idle();
        assertEquals("Copper Sky", playing());

        PlayerService.seekTo(170_000);
        Host.idle();
        PlayerService.seekTo(-1);
        // Seeking to -1 instead goes to 174 000 ms, near Copper Sky's end, and once that plays out
        // Harbor follows.
        assertEquals(174_000, player.getPendingSeek());
        Host.idle();
        assertEquals("Harbor", playing());
    }
}
