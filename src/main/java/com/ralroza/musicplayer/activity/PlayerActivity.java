/*
 * Drives the full-screen player: it mirrors the playback service's state in the title, artist,
 * art, time labels, seek bar, control buttons and a queue list, and sends user actions back to
 * PlayerService through static calls. Playback-driven view changes come from onEvent, which
 * handles the ids listed in getEventIds, including the PLAYER_STATE snapshot requested at the end
 * of onCreate. currentSong is shared by the menu, the favorite toggle and the event handlers, and
 * stays null until SONG_STARTED or PLAYER_STATE sets it. The queue list sits in a sliding panel:
 * swiping a row removes that song from the service queue, and dragging a row moves it.
 */
package com.ralroza.musicplayer.activity;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.SongAdapter;
import app.music.callback.ItemChangeListener;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.SongMenuListener;
import app.music.callback.SwipeDragCallback;
import app.core.music.loader.PlaylistManager;
import app.music.loader.ObserverRegistry;
import app.core.music.loader.VolumeController;
import app.glide.api.GlideApp;

import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.service.PlayerService;
import com.ralroza.musicplayer.widget.MaskProgressView;
import com.ralroza.musicplayer.widget.PlayPauseButton;
import com.ralroza.slidinguppanel.SlidingUpPanelLayout;

import app.core.util.MusicUtils;

import java.util.List;

public class PlayerActivity extends BaseActivity implements
        MaskProgressView.OnProgressChangeListener,
        ItemClickListener<Song>,
        ItemLongClickListener<Song>,
        ItemChangeListener<Song>,
        SwipeDragCallback.ViewHolderSelectListener,
        SwipeDragCallback.ItemTouchAdapter {

    /**
     * Gets this screen as its progress listener only once a song is known, in the SONG_STARTED and
     * PLAYER_STATE branches; its progress shares the units of Song.getDuration, since that value
     * sets its max.
     */
    public MaskProgressView seekBar;
    public TextView currentTimeView;
    public RecyclerView queueRecyclerView;
    public ImageButton shuffleButton, repeatButton, favoriteButton;
    public PlayPauseButton playPauseButton;
    public TextView maxTimeView, titleView, artistView;
    public ImageView albumArtView;
    public SlidingUpPanelLayout slidingPanel;
    public ItemTouchHelper itemTouchHelper;
    public SwipeDragCallback touchCallback;
    public SongAdapter queueAdapter;
    /**
     * Null until the first SONG_STARTED or PLAYER_STATE event; showMoreMenu and toggleFavorite do
     * nothing while it is null, and FAVORITE_CHANGED events are matched against it.
     */
    public Song currentSong;
    /**
     * Bound to the volume seek bar in onCreate and unbound in onDestroy.
     */
    public VolumeController volumeController;

    @Override
    public String getThemeName() {
        return "AppThemePlayer";
    }

    private void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * Menu for the playing song, not for a queue row, so the items that act on queue rows,
     * playlists, deletion or favorites are removed. The effects entry shows only on API 23 (M) and
     * later, and saving the queue is offered only when the queue is not empty. The listener also
     * receives the whole queue through setSongs.
     */
    private void showMoreMenu(View v) {
        if (currentSong == null) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.song_popup);
        popupMenu.getMenu().findItem(R.id.action_effects).setVisible(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        popupMenu.getMenu().findItem(R.id.action_save_queue).setVisible(!queueAdapter.isEmpty());
        popupMenu.getMenu().removeItem(R.id.action_remove_from_playlist);
        popupMenu.getMenu().removeItem(R.id.action_remove_from_queue);
        popupMenu.getMenu().removeItem(R.id.action_add_to_queue);
        popupMenu.getMenu().removeItem(R.id.action_delete);
        popupMenu.getMenu().removeItem(R.id.action_add_to_favorites);
        popupMenu.getMenu().removeItem(R.id.action_remove_from_favorites);
        SongMenuListener listener = new SongMenuListener(this, currentSong);
        listener.setSongs(queueAdapter.getSongs());
        popupMenu.setOnMenuItemClickListener(listener);
        popupMenu.show();
    }

    private void collapsePanel(View v) {
        slidingPanel.setPanelState(SlidingUpPanelLayout.COLLAPSED);
    }

    /**
     * Changes no view itself: the button's selected state and its animation come from the
     * FAVORITE_CHANGED branch of onEvent, which reads the flag sent here: true after adding, false
     * after removing.
     */
    private void toggleFavorite(View v) {
        if (currentSong != null) {
            if (PlaylistManager.getInstance().isFavorite(currentSong)) {
                PlaylistManager.getInstance().removeFavorite(currentSong);
                ObserverRegistry.notifyObservers(ObserverRegistry.FAVORITE_CHANGED, currentSong, false);
            } else {
                PlaylistManager.getInstance().addFavorite(currentSong);
                ObserverRegistry.notifyObservers(ObserverRegistry.FAVORITE_CHANGED, currentSong, true);
            }
        }
    }

    /**
     * The default cover shows while loading and again on error, so a song without art still
     * replaces the previous cover.
     */
    public final void loadAlbumArt(@NonNull Song song) {
        GlideApp.with(this)
                .load(song.getUri())
                .centerCrop()
                .placeholder(R.drawable.default_song_cover)
                .error(R.drawable.default_song_cover)
                .into(albumArtView);
    }

    @Override
    public void finish() {
        super.finish();
        // Pairs with the transition in start: the caller fades back in while this screen slides
        // out downward.
        overridePendingTransition(android.R.anim.fade_in, R.anim.slide_out_bottom);
    }

    @Override
    public void onViewHolderSelected(RecyclerView.ViewHolder holder) {
        // Lets the adapter start a drag on a row's holder through setDragStartListener.
        itemTouchHelper.startDrag(holder);
    }

    @Override
    public void onProgressChanged(long progress) {
        // Keeps the elapsed-time label in step with the bar while the user drags it, because
        // PLAYBACK_PROGRESS updates are switched off during tracking.
        currentTimeView.setText(MusicUtils.formatTime(progress));
    }

    @Override
    public void onItemSwiped(int position) {
        // The adapter drops the row later, in the QUEUE_ITEM_REMOVED branch of onEvent.
        PlayerService.removeFromQueue(queueAdapter.getSong(position));
    }

    @Override
    public boolean onItemMoved(int from, int to) {
        PlayerService.moveQueueItem(from, to);
        // Returning true accepts every move the drag requests.
        return true;
    }

    @Override
    public int[] getEventIds() {
        // Each of the 14 ids here has a matching branch in onEvent.
        return new int[]{
                ObserverRegistry.PLAYBACK_STOPPED,
                ObserverRegistry.QUEUE_CLEARED,
                ObserverRegistry.SONG_STARTED,
                ObserverRegistry.PLAYBACK_PAUSED,
                ObserverRegistry.SHUFFLE_CHANGED,
                ObserverRegistry.QUEUE_ITEM_MOVED,
                ObserverRegistry.QUEUE_ITEM_REMOVED,
                ObserverRegistry.SONG_DELETED,
                ObserverRegistry.QUEUE_ITEM_ADDED,
                ObserverRegistry.SERVICE_STOPPED,
                ObserverRegistry.PLAYBACK_PROGRESS,
                ObserverRegistry.REPEAT_MODE_CHANGED,
                ObserverRegistry.FAVORITE_CHANGED,
                ObserverRegistry.PLAYER_STATE,
        };
    }

    @Override
    public void onBackPressed() {
        // A first back press collapses any panel that is not collapsed; only from the collapsed
        // state does back leave the screen.
        if (slidingPanel.getPanelState() != SlidingUpPanelLayout.COLLAPSED) {
            slidingPanel.setPanelState(SlidingUpPanelLayout.COLLAPSED);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Takes an Activity rather than any Context because overridePendingTransition is an Activity
     * method; the slide-in here pairs with the slide-out in finish.
     */
    public static void start(@NonNull Activity context) {
        context.startActivity(new Intent(context, PlayerActivity.class));
        context.overridePendingTransition(R.anim.slide_in_top, android.R.anim.fade_out);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);
        slidingPanel = findViewById(R.id.sliding_layout);
        queueRecyclerView = findViewById(R.id.recycler_view);
        titleView = findViewById(R.id.tv_song_title);
        artistView = findViewById(R.id.tv_song_artist);
        playPauseButton = findViewById(R.id.play_pause_button);
        shuffleButton = findViewById(R.id.btn_shuffle);
        repeatButton = findViewById(R.id.btn_repeat);
        favoriteButton = findViewById(R.id.btn_favorite);
        seekBar = findViewById(R.id.player_seek_bar);
        currentTimeView = findViewById(R.id.tv_current_progress);
        maxTimeView = findViewById(R.id.tv_max_progress);
        albumArtView = findViewById(R.id.iv_album_art);
        // Used only to build the VolumeController below.
        SeekBar volumeSeekBar = findViewById(R.id.volume_seek_bar);

        findViewById(R.id.btn_back).setOnClickListener(this::onBackClick);
        findViewById(R.id.btn_more).setOnClickListener(this::showMoreMenu);
        findViewById(R.id.btn_play_pause).setOnClickListener(v -> PlayerService.togglePlayPause());
        View next = findViewById(R.id.btn_next);
        next.setOnClickListener(v -> PlayerService.playNext());
        next.setOnLongClickListener(v -> {
            PlayerService.seekTo(-1);
            return true;
        });
        View previous = findViewById(R.id.btn_previous);
        previous.setOnClickListener(v -> PlayerService.playPrevious());
        previous.setOnLongClickListener(v -> {
            PlayerService.seekTo(-2);
            return true;
        });
        favoriteButton.setOnClickListener(this::toggleFavorite);
        shuffleButton.setOnClickListener(v -> PlayerService.toggleShuffle());
        repeatButton.setOnClickListener(v -> PlayerService.toggleRepeat());

        // Clicking the faded area over the content collapses the queue panel.
        slidingPanel.setFadeOnClickListener(this::collapsePanel);
        queueAdapter = new SongAdapter();
        queueAdapter.setOnItemClickListener(this);
        queueAdapter.setOnItemLongClickListener(this);
        queueAdapter.setOnMoreClickListener(this);
        queueAdapter.setDragStartListener(this);
        queueRecyclerView.setAdapter(queueAdapter);
        queueRecyclerView.setHasFixedSize(true);
        touchCallback = new SwipeDragCallback(this);
        // The adapter is still empty here, so 0 > 1 is false and swiping stays off until a queue
        // arrives. Every handler that changes the queue size rechecks count > 1, so a lone
        // remaining song cannot be swiped away.
        touchCallback.setSwipeEnabled(queueAdapter.getItemCount() > 1);
        itemTouchHelper = new ItemTouchHelper(touchCallback);
        itemTouchHelper.attachToRecyclerView(queueRecyclerView);

        // Both labels show a formatted zero until the state reply fills them.
        currentTimeView.setText(MusicUtils.formatTime(0));
        maxTimeView.setText(MusicUtils.formatTime(0));

        volumeController = new VolumeController(volumeSeekBar);
        volumeController.bind();

        // Comes last because the PLAYER_STATE handler uses the panel views, the adapter and the
        // touch callback built above.
        PlayerService.requestState();
    }

    @Override
    public void onDestroy() {
        // Matches the bind call in onCreate and runs before super.onDestroy.
        volumeController.unbind();
        super.onDestroy();
    }

    @Override
    public void onStartTracking() {
        // Pausing progress events keeps PLAYBACK_PROGRESS from moving the bar while the user holds
        // it.
        PlayerService.setProgressUpdates(false);
    }

    @Override
    public void onStopTracking() {
        // Seeks to the position where the thumb was released, then turns progress events back on.
        PlayerService.seekTo((int) seekBar.getProgress());
        PlayerService.setProgressUpdates(true);
    }

    @Override
    public void onItemClick(View itemView, Song model) {
        // Leaves the queue as it is and moves playback to the tapped song.
        PlayerService.selectSong(model);
        PlayerService.play();
    }

    @Override
    public boolean onItemLongClick(View itemView, Song model) {
        // A long press opens the same menu as the row's more button, which the adapter also routes
        // to onItemChange.
        onItemChange(itemView, model);
        return true;
    }

    @Override
    public void onItemChange(View itemView, Song model) {
        // Add-to-queue, remove-from-playlist and delete never apply to queue rows.
        // Remove-from-queue is hidden when one or no song is queued, the same rule as for swiping.
        // Exactly one of the two favorite actions remains, chosen by what PlaylistManager reports.
        PopupMenu popupMenu = new PopupMenu(this, itemView);
        popupMenu.inflate(R.menu.song_popup);
        popupMenu.getMenu().removeItem(R.id.action_add_to_queue);
        popupMenu.getMenu().removeItem(R.id.action_remove_from_playlist);
        popupMenu.getMenu().removeItem(R.id.action_delete);
        if (queueAdapter.getItemCount() <= 1) {
            popupMenu.getMenu().removeItem(R.id.action_remove_from_queue);
        }
        if (PlaylistManager.getInstance().isFavorite(model)) {
            popupMenu.getMenu().removeItem(R.id.action_add_to_favorites);
        } else {
            popupMenu.getMenu().removeItem(R.id.action_remove_from_favorites);
        }
        popupMenu.setOnMenuItemClickListener(new SongMenuListener(this, model));
        popupMenu.show();
    }

    public final void scrollToCurrent() {
        int current = queueAdapter.getCurrentIndex();
        // Skips scrolling when the adapter's current index is not a valid row.
        if (queueAdapter.isValidPosition(current)) {
            queueRecyclerView.smoothScrollToPosition(current);
        }
    }

    /**
     * REPEAT_ALL shows the full repeat icon, REPEAT_ONE the repeat-one icon. Any other value,
     * unknown ones too, shows the dimmed repeat icon.
     */
    public final void updateRepeatButton(int repeatMode) {
        // Placing default first does not change matching: Java checks every case label before
        // falling back to default.
        switch (repeatMode) {
            default:
                repeatButton.setImageResource(R.drawable.ic_repeat);
                repeatButton.setAlpha(0.5f);
                break;

            case PlayerService.REPEAT_ALL:
                repeatButton.setImageResource(R.drawable.ic_repeat);
                repeatButton.setAlpha(1.0f);
                break;

            case PlayerService.REPEAT_ONE:
                repeatButton.setImageResource(R.drawable.ic_repeat_one);
                repeatButton.setAlpha(1.0f);
                break;
        }
    }

    public final void updateShuffleButton(boolean shuffleMode) {
        // Only the alpha changes: 1.0 when shuffle is on and 0.5 when off, the same dim level the
        // repeat button uses for its off state.
        shuffleButton.setAlpha(shuffleMode ? 1.0f : 0.5f);
    }

    @Override
    public void onEvent(int eventId, Object... args) {
        super.onEvent(eventId, args);
        // args[0] is the started song and args[1] is a flag; album art is reloaded only when that
        // flag is false. The seek bar's max becomes the song's duration before the listener is
        // attached.
        if (eventId == ObserverRegistry.SONG_STARTED) {
            currentSong = (Song) args[0];
            playPauseButton.setPlaying(true);
            if (!((Boolean) args[1])) loadAlbumArt(currentSong);
            titleView.setText(currentSong.getTitle());
            artistView.setText(currentSong.getArtist());
            favoriteButton.setSelected(PlaylistManager.getInstance().isFavorite(currentSong));
            maxTimeView.setText(MusicUtils.formatTime(currentSong.getDuration()));
            seekBar.setMax(currentSong.getDuration());
            seekBar.setOnProgressChangeListener(this);
            queueAdapter.setCurrentSong((Song) args[0]);
            queueAdapter.setPlaying(true);
            scrollToCurrent();
        } else if (eventId == ObserverRegistry.PLAYBACK_PROGRESS) {
            // args[0] is the playback position, in the same units as the duration that set the
            // bar's max.
            int position = (int) args[0];
            seekBar.setProgress(position);
            currentTimeView.setText(MusicUtils.formatTime(position));
        } else if (eventId == ObserverRegistry.PLAYBACK_PAUSED) {
            // Keeps the current row highlighted but shows it as paused, then scrolls to it.
            playPauseButton.setPlaying(false);
            queueAdapter.setPlaying(false);
            scrollToCurrent();
        } else if (eventId == ObserverRegistry.PLAYBACK_STOPPED) {
            // Clears the progress and the highlighted row, but leaves the last song's title, art
            // and max time on screen.
            currentTimeView.setText(MusicUtils.formatTime(0));
            seekBar.setProgress(0);
            playPauseButton.setPlaying(false);
            queueAdapter.setCurrentSong(null);
            queueAdapter.setPlaying(false);
        } else if (eventId == ObserverRegistry.QUEUE_CLEARED) {
            queueAdapter.setCurrentSong(null);
            queueAdapter.setPlaying(false);
        } else if (eventId == ObserverRegistry.SERVICE_STOPPED) {
            // The player screen closes when the service stops.
            finish();
        } else if (eventId == ObserverRegistry.SHUFFLE_CHANGED) {
            // args[0] is the new shuffle flag and args[1] the reordered queue, which replaces the
            // adapter's list outright.
            updateShuffleButton((boolean) args[0]);
            queueAdapter.setSongs((List<Song>) args[1]);
            touchCallback.setSwipeEnabled(queueAdapter.getItemCount() > 1);
            scrollToCurrent();
        } else if (eventId == ObserverRegistry.QUEUE_ITEM_MOVED) {
            // Only the order changes here, so the swipe rule needs no recheck.
            queueAdapter.moveSong((Integer) args[0], (Integer) args[1]);
        } else if (eventId == ObserverRegistry.QUEUE_ITEM_REMOVED || eventId == ObserverRegistry.SONG_DELETED) {
            // Both events carry the song in args[0]; the swipe rule is rechecked because the count
            // fell.
            queueAdapter.removeSong((Song) args[0]);
            touchCallback.setSwipeEnabled(queueAdapter.getItemCount() > 1);
        } else if (eventId == ObserverRegistry.QUEUE_ITEM_ADDED) {
            queueAdapter.addSong((Song) args[0]);
            touchCallback.setSwipeEnabled(queueAdapter.getItemCount() > 1);
        } else if (eventId == ObserverRegistry.REPEAT_MODE_CHANGED) {
            updateRepeatButton((int) args[0]);
        } else if (eventId == ObserverRegistry.FAVORITE_CHANGED) {
            // Events for other songs are ignored. args[1] true marks the current song as a
            // favorite and false clears it, and the button animates in both cases.
            if (currentSong != null && currentSong.equals(args[0])) {
                favoriteButton.setSelected((boolean) args[1]);
                animateFavoriteButton();
            }
        } else if (eventId == ObserverRegistry.PLAYER_STATE) {
            // Snapshot layout: args[0] is the queue, args[1] the current song, args[2] the playing
            // flag, args[3] the shuffle flag, args[4] the repeat mode and args[5] the position. An
            // empty argument list or a null queue skips the whole snapshot.
            if (args.length > 0 && args[0] != null) {
                currentSong = (Song) args[1];
                int position = (int) args[5];
                playPauseButton.setPlaying((boolean) args[2]);
                titleView.setText(currentSong.getTitle());
                artistView.setText(currentSong.getArtist());
                maxTimeView.setText(MusicUtils.formatTime(currentSong.getDuration()));
                currentTimeView.setText(MusicUtils.formatTime(position));
                seekBar.setMax(currentSong.getDuration());
                seekBar.setProgress(position);
                seekBar.setOnProgressChangeListener(this);
                // The snapshot has no favorite flag, so it is read from PlaylistManager.
                favoriteButton.setSelected(PlaylistManager.getInstance().isFavorite(currentSong));
                updateShuffleButton((boolean) args[3]);
                updateRepeatButton((int) args[4]);
                loadAlbumArt(currentSong);
                queueAdapter.setSongs((List<Song>) args[0]);
                queueAdapter.setCurrentSong((Song) args[1]);
                queueAdapter.setPlaying((boolean) args[2]);
                // Rechecked after the list is replaced, since onCreate left swiping off while the
                // queue was empty.
                touchCallback.setSwipeEnabled(queueAdapter.getItemCount() > 1);
                scrollToCurrent();
            }
        }
    }

    /**
     * Animate favorite button
     */
    public final void animateFavoriteButton() {
        AnimatorSet set = new AnimatorSet();
        AccelerateInterpolator interpolator = new AccelerateInterpolator();

        ObjectAnimator rotation = ObjectAnimator.ofFloat(favoriteButton, "rotation", 0f, 360f);
        rotation.setDuration(300);
        rotation.setInterpolator(interpolator);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(favoriteButton, "scaleX", 0.2f, 1f);
        scaleX.setDuration(300);
        scaleX.setInterpolator(interpolator);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(favoriteButton, "scaleY", 0.2f, 1f);
        scaleY.setDuration(300);
        scaleY.setInterpolator(interpolator);

        // The rotation runs first for 300 ms, then the X and Y scale-ups from 0.2 to 1 play
        // together for another 300 ms, 600 ms in all.
        set.play(scaleX).with(scaleY).after(rotation);
        set.start();
    }
}
