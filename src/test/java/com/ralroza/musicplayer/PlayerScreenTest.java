/*
 * Drives the player screen, the mini player inside the main activity, the playback service's queue
 * and the small player for outside audio files through Robolectric. It clicks views and feeds in
 * synthetic touch, sensor and broadcast events. Most tests start with playFromList, which returns
 * a PlayerActivity, and then check both what the views show and what PlayerService holds in its
 * static queue, current song and speed. The helpers touch and drag turn a position into
 * MotionEvents and idle the looper between them so gestures can complete; songRow and drawer look
 * inside the shared main activity. setUp runs first so the library and sample songs exist before
 * any screen is built.
 */
package com.ralroza.musicplayer;

import static com.ralroza.musicplayer.PlaybackTest.main;
import static com.ralroza.musicplayer.PlaybackTest.playFromList;
import static com.ralroza.musicplayer.PlaybackTest.playing;
import static com.ralroza.musicplayer.PlaybackTest.row;
import static com.ralroza.musicplayer.Ui.choose;
import static com.ralroza.musicplayer.Ui.dialog;
import static com.ralroza.musicplayer.Ui.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.recyclerview.widget.RecyclerView;
import com.bumptech.glide.request.Request;

import com.google.android.material.navigation.NavigationView;
import com.ralroza.musicplayer.activity.ActionViewActivity;
import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.activity.PlayerActivity;
import com.ralroza.musicplayer.fragment.SongsFragment;
import com.ralroza.musicplayer.service.PlayerService;
import com.ralroza.musicplayer.widget.CustomProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import app.core.music.loader.PlaylistManager;
import app.core.music.loader.PreferenceUtils;
import app.core.util.MusicUtils;
import host.Host;

/**
 * The player screen, the mini player, the queue, the song menu's effects, the notification, the
 * sleep timer, shaking and the small player for audio files from other apps.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class PlayerScreenTest {
    @Before
    public void setUp() {
        // Both host steps run before each test, so every screen built later loads the same sample
        // library.
        Host.installLibrary();
        Host.addSampleSongs();
    }

    /**
     * MediaPlayer as on the phone, keeping the speed and pitch it was given.
     */
    @Implements(MediaPlayer.class)
    public static class ParamsMediaPlayer extends ShadowMediaPlayer {
        /**
         * Static so a test can read the last value after the call; it holds whatever the most
         * recent setPlaybackParams passed and stays null until such a call is made.
         */
        static PlaybackParams params;

        /**
         * Replaces the shadow's handling of setPlaybackParams so that each call is recorded; the
         * effects test reads speed and pitch from it.
         */
        @Implementation
        protected void setPlaybackParams(PlaybackParams value) {
            params = value;
        }
    }

    /**
     * One touch event at (x, y) in the view, then a frame for the list's gestures to follow.
     */
    static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, so each call makes a fresh single-pointer event
        // with no meta state.
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event goes back to the pool once dispatched, since the view handled it
        // synchronously.
        event.recycle();
        // 20 ms of looper time lets the animations and delayed callbacks queued by this event run
        // before the next one.
        Host.idleFor(20);
    }

    static View songRow(String title) {
        // The songs tab is taken as the first fragment of the shared main activity.
        SongsFragment songs = (SongsFragment) main.getSupportFragmentManager().getFragments().get(0);
        // Walks adapter positions from 0 and skips placeholder entries; the title must belong to a
        // real song in the adapter, because the loop only ends by returning that row.
        for (int i = 0; ; i++) {
            if (!songs.mAdapter.getSong(i).isPlaceholder() && title.equals(songs.mAdapter.getSong(i).getTitle())) {
                return row(songs.recyclerView, i);
            }
        }
    }

    static void drag(SeekBar bar, int progress) {
        // Maps progress onto the track between the paddings. With left and right padding 10, width
        // 1020 and max 10, progress 4 lands at x = 10 + 1000 * 4 / 10 = 410. The float division
        // keeps fractional positions.
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight())
                * progress / (float) bar.getMax();
        // The press lands 30 px left of the target so the move that follows travels to it, and the
        // release at the target sets the final progress; all three events use the bar's vertical
        // middle.
        touch(bar, MotionEvent.ACTION_DOWN, x - 30, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, x, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f);
    }

    static String text(View root, int id) {
        // The id must name a TextView under root, or the cast fails.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    static NavigationView drawer() {
        // Reads from the shared main field, so a test that replaces main sees the new drawer.
        return main.findViewById(R.id.nav_view);
    }

    @Test
    public void queueRowsAreRemovedMovedPlayedAddedAndSaved() {
        // The queue holds the five sample songs in title order, as deletedSongsLeaveTheQueue
        // shows. Removing row 3 drops Morning Light and the swipe on row 0 drops Copper Sky, which
        // leaves the three titles asserted below.
        PlayerActivity player = playFromList("Harbor");
        RecyclerView list = player.queueRecyclerView;
        // Clicking the sliding panel's second child must move the panel to state 0 before the
        // queue rows are used.
        player.slidingPanel.getChildAt(1).performClick();
        assertEquals(0, player.slidingPanel.getPanelState());

        row(list, 3).findViewById(R.id.iv_more_icon).performClick();
        choose(R.id.action_remove_from_queue);
        View first = row(list, 0);
        // The vertical centre of the first row, held fixed so the gesture is a horizontal swipe.
        float y = first.getY() + first.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, 20, y);
        // Steps of 100 px from x = 60 to the list's width give a run of moves, like a finger,
        // instead of one jump.
        for (int x = 60; x <= list.getWidth(); x += 100) touch(list, MotionEvent.ACTION_MOVE, x, y);
        touch(list, MotionEvent.ACTION_UP, list.getWidth(), y);
        // A second of looper time lets the swipe finish before the queue is read.
        Host.idleFor(1_000);
        assertEquals(Arrays.asList("Harbor", "Last Tram", "Quiet Roads"), titles(PlayerService.queue));
        // The adapter and the service queue must agree, so the list shows what the service will
        // play.
        assertEquals(titles(PlayerService.queue), titles(player.queueAdapter.getSongs()));

        // The drag starts at the handle's centre; after the removals, row 0 is Harbor.
        View handle = row(list, 0).findViewById(R.id.iv_drag_handle);
        float x = handle.getX() + handle.getWidth() / 2f;
        y = handle.getY() + handle.getHeight() / 2f;
        // Moving 2.2 row heights carries Harbor past two rows, from position 0 to 2; the move at
        // 1.2 heights passes the first neighbour before the second.
        float step = row(list, 0).getHeight();
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        touch(list, MotionEvent.ACTION_MOVE, x, y + step * 1.2f);
        touch(list, MotionEvent.ACTION_MOVE, x, y + step * 2.2f);
        touch(list, MotionEvent.ACTION_UP, x, y + step * 2.2f);
        Host.idleFor(1_000);
        assertEquals(Arrays.asList("Last Tram", "Quiet Roads", "Harbor"), titles(PlayerService.queue));
        assertEquals(titles(PlayerService.queue), titles(player.queueAdapter.getSongs()));
        // Reordering leaves the playing song unchanged.
        assertEquals("Harbor", playing());

        // Clicking a queue row plays that song; idling lets the service switch.
        row(list, 0).performClick();
        Host.idle();
        assertEquals("Last Tram", playing());

        // A long press on a row of the main song list opens the song menu, and adding to the queue
        // appends at the end.
        songRow("Morning Light").performLongClick();
        choose(R.id.action_add_to_queue);
        assertEquals(Arrays.asList("Last Tram", "Quiet Roads", "Harbor", "Morning Light"),
                titles(player.queueAdapter.getSongs()));

        // Saving the queue goes through two dialogs: the first one's positive button leads to a
        // dialog with a name field, whose positive button creates the playlist.
        player.findViewById(R.id.btn_more).performClick();
        choose(R.id.action_save_queue);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        ((EditText) dialog().findViewById(R.id.edit_text)).setText("Road trip");
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        // Looks up the new playlist's id by name and checks that it holds the queue in queue
        // order.
        int id = PlaylistManager.getInstance().getPlaylistIds().get("Road trip");
        assertEquals(titles(PlayerService.queue), titles(PlaylistManager.getInstance().getPlaylist(id).getSongDetails()));
    }

    @Test
    public void playerScreenShowsTheStateAndItsControls() throws Exception {
        playFromList("Harbor");
        // Five seconds of playback give the 0:05 shown below; the PlayerActivity is built
        // afterwards, so it reads the existing service state when it is created.
        Host.idleFor(5_000);
        PlayerActivity player = Robolectric.buildActivity(PlayerActivity.class).setup().get();
        assertEquals("Harbor", player.titleView.getText().toString());
        assertEquals("Ana Reyes", player.artistView.getText().toString());
        assertEquals("0:05", player.currentTimeView.getText().toString());
        // 3:21 is the 201 000 ms duration that the mini player test also asserts for Harbor.
        assertEquals("3:21", player.maxTimeView.getText().toString());
        assertEquals("Pause", player.playPauseButton.getText().toString());
        assertEquals(5, player.queueAdapter.getItemCount());
        // The cover is asked of Glide for the song.
        assertTrue(String.valueOf(player.albumArtView.getTag(R.id.glide_custom_view_target_tag))
                .contains("model=" + PlayerService.getCurrentSong().getUri() + ","));
        // The song has no embedded picture, so the load ends and the default cover stays.
        Request cover = (Request) player.albumArtView.getTag(R.id.glide_custom_view_target_tag);
        // Polls until the Glide request stops, so the assert below checks the finished load.
        Host.waitFor(() -> !cover.isRunning());
        assertFalse(cover.isRunning());

        // The click stores the favourite in the shared PlaylistManager and selects the button.
        player.favoriteButton.performClick();
        assertTrue(PlaylistManager.getInstance().isFavorite(PlayerService.getCurrentSong()));
        assertTrue(player.favoriteButton.isSelected());
        // After 600 ms the button's spin has ended at a full turn.
        Host.idleFor(600);
        assertEquals(360f, player.favoriteButton.getRotation(), 0);
        // The next song is not a favorite
        player.findViewById(R.id.btn_next).performClick();
        Host.idle();
        assertFalse(player.favoriteButton.isSelected());

        player.slidingPanel.getChildAt(1).performClick();
        assertEquals(0, player.slidingPanel.getPanelState());
        // Back first moves the panel from state 0 to 1 and keeps the activity open.
        player.onBackPressed();
        assertEquals(1, player.slidingPanel.getPanelState());
        assertFalse(player.isFinishing());

        player.findViewById(R.id.btn_more).performClick();
        // Reads the popup menu's ids in display order, so the assert fixes both which actions the
        // player offers and their order.
        ListView menu = Ui.findList(shadowOf(Host.app()).getLatestPopupWindow().getContentView());
        List<Integer> items = new ArrayList<>();
        for (int i = 0; i < menu.getCount(); i++) items.add(((android.view.MenuItem) menu.getItemAtPosition(i)).getItemId());
        assertEquals(Arrays.asList(R.id.action_add_to_playlist, R.id.action_save_queue, R.id.action_effects,
                R.id.action_set_ringtone, R.id.action_trim, R.id.action_share, R.id.action_details), items);

        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        SeekBar volume = player.findViewById(R.id.volume_seek_bar);
        // The bar's range equals the music stream's maximum, so bar progress maps one to one onto
        // the stream volume.
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), volume.getMax());
        drag(volume, 4);
        assertEquals(4, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        // A volume change made outside the bar, followed by the system volume broadcast, must move
        // the bar to 9; this needs a stream maximum of at least 9.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
        Host.app().sendBroadcast(new Intent("android.media.VOLUME_CHANGED_ACTION"));
        Host.idle();
        assertEquals(9, volume.getProgress());
    }

    @Test
    public void miniPlayerFollowsPlaybackAndOpensThePlayer() {
        playFromList("Harbor");
        // The mini player sits in the shared main activity and follows the service.
        View bottom = main.findViewById(R.id.bottom_player);
        assertEquals(View.VISIBLE, bottom.getVisibility());
        assertEquals("Harbor", text(bottom, R.id.tv_song_title));
        assertEquals("Ana Reyes", text(bottom, R.id.tv_song_artist));
        Host.idleFor(3_000);
        CustomProgressBar progress = main.findViewById(R.id.custom_progress_bar);
        // The maximum is the duration in milliseconds. After 3 s the progress must be at least 2
        // 000, which leaves a second of slack for update timing.
        assertEquals(201_000, progress.max);
        assertTrue(progress.progress >= 2_000);

        // Pausing shows Play and leaves no song playing; the second click resumes.
        main.findViewById(R.id.btn_play_pause).performClick();
        assertEquals("Play", text(bottom, R.id.play_pause_button));
        assertNull(playing());
        main.findViewById(R.id.btn_play_pause).performClick();
        Host.idle();
        assertEquals("Pause", text(bottom, R.id.play_pause_button));
        main.findViewById(R.id.btn_next).performClick();
        Host.idle();
        assertEquals("Last Tram", text(bottom, R.id.tv_song_title));
        // Previous after next returns to Harbor, both in the service and in the mini player's
        // title.
        main.findViewById(R.id.btn_previous).performClick();
        Host.idle();
        assertEquals("Harbor", playing());
        assertEquals("Harbor", text(bottom, R.id.tv_song_title));

        // Clicking the mini player itself starts PlayerActivity.
        bottom.performClick();
        assertEquals(PlayerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    @Config(shadows = ParamsMediaPlayer.class)
    public void effectsDialogChangesSpeedAndPitchAndCancelRestoresThem() {
        // Runs with ParamsMediaPlayer so the speed and pitch handed to the media player can be
        // read.
        PlayerActivity player = playFromList("Harbor");
        player.findViewById(R.id.btn_more).performClick();
        choose(R.id.action_effects);
        AlertDialog dialog = dialog();
        // Speed progress 10 shows 1.5 and pitch progress 2 gives a pitch of 0.7 within 0.001; both
        // are applied at once while playback continues.
        drag(dialog.findViewById(R.id.speed_seek_bar), 10);
        drag(dialog.findViewById(R.id.pitch_seek_bar), 2);
        assertEquals("1.5", text(dialog.getWindow().getDecorView(), R.id.tv_speed_value));
        assertEquals(1.5f, ParamsMediaPlayer.params.getSpeed(), 0);
        assertEquals(0.7f, ParamsMediaPlayer.params.getPitch(), 0.001);
        assertEquals("Harbor", playing());

        // Cancel returns speed and pitch to 1, both in the service and on the media player.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Host.idle();
        assertEquals(1f, PlayerService.getSpeed(), 0);
        assertEquals(1f, ParamsMediaPlayer.params.getSpeed(), 0);
        assertEquals(1f, ParamsMediaPlayer.params.getPitch(), 0);
    }

    @Test
    public void notificationOpensThePlayer() throws Exception {
        playFromList("Harbor");
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The notification is looked up by the service's NOTIFICATION_ID and carries the playing
        // song as its title.
        Notification notification = shadowOf(notifications).getNotification(PlayerService.NOTIFICATION_ID);
        assertEquals("Harbor", notification.extras.getString(Notification.EXTRA_TITLE));

        // The content intent starts an activity with the expand action. The test builds
        // MainActivity from that captured intent, and MainActivity in turn starts PlayerActivity.
        notification.contentIntent.send();
        Intent intent = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("com.ralroza.intent.action.EXPAND_PLAYER", intent.getAction());
        MainActivity opened = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        Host.idle();
        assertEquals(PlayerActivity.class.getName(), shadowOf(opened).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Harbor", text(opened.findViewById(R.id.bottom_player), R.id.tv_song_title));
    }

    @Test
    public void sleepTimerStopsPlaybackAndClosesThePlayers() {
        PlayerActivity player = playFromList("Harbor");
        // Opens the timer dialog from the drawer, turns the switch on and confirms; the stop time
        // is stored in preferences under "time_stop".
        drawer().getMenu().performIdentifierAction(R.id.nav_timer, 0);
        ((SwitchCompat) dialog().findViewById(R.id.timer_switch)).performClick();
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        long stop = PreferenceUtils.getLong("time_stop");
        // The stored stop time must be about five minutes from now, within two seconds.
        assertEquals(System.currentTimeMillis() + 5 * 60_000, stop, 2_000);
        View remaining = drawer().getMenu().findItem(R.id.nav_timer).getActionView().findViewById(R.id.tv_time_remaining);
        assertEquals(View.VISIBLE, remaining.getVisibility());

        // Five minutes pass on the clock the countdown reads; the service reads the wall clock,
        // which the host does not move, so the stop time moves back by as much.
        Host.idleFor(5 * 60_000);
        // Once the countdown has run out, the remaining-time view hides.
        assertEquals(View.GONE, remaining.getVisibility());
        // Moving the stored stop time five minutes back puts it in the past on the wall clock the
        // service reads; one more second lets the service act on it.
        PreferenceUtils.putLong("time_stop", stop - 5 * 60_000);
        Host.idleFor(1_000);
        // After the stopped service is destroyed, instance is null, the stored time is reset to 0,
        // the player finishes and the mini player hides.
        PlaybackTest.destroyStoppedService();
        assertNull(PlayerService.instance);
        assertEquals(0, PreferenceUtils.getLong("time_stop"));
        assertTrue(player.isFinishing());
        assertEquals(View.GONE, main.findViewById(R.id.bottom_player).getVisibility());
    }

    @Test
    public void shakingPlaysTheNextSongWhenTheSettingIsOn() {
        // Replaces the shared main activity, which drawer reads, with one built before the
        // accelerometer is added; its drawer then has no shake item.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(drawer().getMenu().findItem(R.id.nav_shake));
        SensorManager sensors = (SensorManager) Host.app().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);
        playFromList("Harbor");
        // An x reading of 30 on top of gravity on z is a strong shake, but while the setting is
        // off it must not change the song.
        SensorEvent shake = SensorEventBuilder.newBuilder(accelerometer, new float[]{30f, 0f, 9.8f}).build();
        shadowOf(sensors).sendSensorEventToListeners(shake);
        Host.idle();
        assertEquals("Harbor", playing());

        // Choosing the first entry of the shake dialog and confirming turns shaking on, so the
        // same event then skips to the next song.
        drawer().getMenu().performIdentifierAction(R.id.nav_shake, 0);
        dialog().getListView().performItemClick(null, 0, 0);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        shadowOf(sensors).sendSensorEventToListeners(shake);
        Host.idle();
        assertEquals("Last Tram", playing());
    }

    @Test
    public void deletedSongsLeaveTheQueue() {
        PlayerActivity player = playFromList("Harbor");
        // Deleting Copper Sky from the library removes it from both the service queue and the
        // queue adapter while Harbor keeps playing.
        songRow("Copper Sky").performLongClick();
        choose(R.id.action_delete);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.idle();
        assertEquals(Arrays.asList("Harbor", "Last Tram", "Morning Light", "Quiet Roads"), titles(PlayerService.queue));
        assertEquals(titles(PlayerService.queue), titles(player.queueAdapter.getSongs()));
        assertEquals("Harbor", playing());
    }

    @Test
    public void audioFileFromAnotherAppPlaysInTheSmallPlayer() {
        // The host adds a 90 000 ms song and returns its content URI; a view intent for it with
        // type audio/mpeg must resolve to ActionViewActivity.
        Uri uri = Host.addSong("Voice memo", "Me", "Memos", "Recordings/", 90_000);
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "audio/mpeg");
        assertEquals(ActionViewActivity.class.getName(),
                Host.app().getPackageManager().resolveActivity(view, 0).activityInfo.name);
        ActionViewActivity screen = Robolectric.buildActivity(ActionViewActivity.class, view).setup().get();
        // The small player starts playing on creation and shows the 1:30 duration.
        assertTrue(screen.mediaPlayer.isPlaying());
        assertEquals("1:30", text(screen.getWindow().getDecorView(), R.id.tv_time_duration));
        screen.findViewById(R.id.btn_play_pause).performClick();
        assertFalse(screen.mediaPlayer.isPlaying());
        assertEquals("Play", screen.playPauseButton.getText().toString());
        // Playback resumes before the seek, so the position keeps advancing: from 45 000 ms, 2 s
        // of playback puts it near 47 000, within a second.
        screen.findViewById(R.id.btn_play_pause).performClick();
        drag(screen.seekBar, 45_000);
        Host.idleFor(2_000);
        assertTrue(Math.abs(screen.mediaPlayer.getCurrentPosition() - 47_000) < 1_000);
        // The elapsed-time label must match the seek bar's progress formatted by
        // MusicUtils.formatTime.
        assertEquals(MusicUtils.formatTime(screen.seekBar.getProgress()), screen.currentTimeView.getText().toString());

        // The host never added this URI, so it cannot be played: the screen shows the error toast
        // and finishes.
        Intent broken = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("content://downloads/7"), "audio/mpeg");
        ActionViewActivity failed = Robolectric.buildActivity(ActionViewActivity.class, broken).setup().get();
        assertEquals(Host.app().getString(R.string.error), ShadowToast.getTextOfLatestToast());
        assertTrue(failed.isFinishing());
    }
}
