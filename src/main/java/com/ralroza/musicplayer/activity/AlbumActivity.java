/*
 * Shows the songs of one album, passed as a parcelable extra, with its art in a collapsing app
 * bar, a shuffle-all button and a search filter over the list. On start, an AlbumSongsLoader task
 * loads the songs and returns them through onResult into the adapter, and onStop cancels a load
 * still in flight. Player events keep the adapter's now-playing row and playing flag in step.
 * Deletions remove rows, and library changes force a reload. refreshNeeded lets exactly one return
 * from the player screen skip the reload.
 */
package com.ralroza.musicplayer.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.model.Album;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.service.PlayerService;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.core.design.AppBarStateChangeListener;
import app.music.callback.ResultCallback;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.ItemChangeListener;
import app.music.callback.SongMenuListener;
import app.core.music.loader.AlbumSongsLoader;
import app.music.loader.ObserverRegistry;
import app.core.music.loader.PlaylistManager;
import app.core.music.loader.PreferenceUtils;
import app.adapter.AlbumSongAdapter;
import app.glide.api.GlideApp;
import app.core.util.MusicUtils;

import java.util.List;

public class AlbumActivity extends ToolbarActivity
        implements ResultCallback<List<Song>>,
        ItemClickListener<Song>,
        ItemChangeListener<Song>,
        ItemLongClickListener<Song> {

    public TextView emptyView;
    public AlbumSongAdapter adapter;
    public RecyclerView recyclerView;
    public MenuItem searchItem;
    public AppBarLayout appBar;
    /**
     * The running load task, or null when none runs. onResult and cancelLoad both clear it.
     */
    public AsyncTask loadTask;
    public CircularProgressIndicator progressBar;
    public Album album;
    /**
     * Starts true so the first onStart loads. It is set to false just before the player opens so
     * that the next onStart skips one reload.
     */
    public boolean refreshNeeded = true;

    public static TextView getEmptyView(AlbumActivity activity) {
        return activity.emptyView;
    }

    public static void refreshVisibility(AlbumActivity activity) {
        activity.updateVisibility();
    }

    /**
     * Does nothing on an empty list. Otherwise the whole playable list becomes the queue with
     * shuffle on, and refreshNeeded is cleared so coming back from the player does not reload.
     */
    private void onPlayAllClicked(View view) {
        if (adapter.isEmptyOfSongs()) return;
        refreshNeeded = false;
        PlayerService.setQueue(adapter.getPlayableSongs());
        PlayerService.setShuffle(true);
        playAndOpenPlayer();
    }

    /**
     * Starts the queue the caller has just set and then opens the player screen.
     */
    private void openPlayer(boolean shown) {
        PlayerService.play();
        PlayerActivity.start(this);
    }

    /**
     * The album travels as "extra_album", which onCreate reads back. transitionView is paired with
     * the art transition name so the tapped art animates into this screen's header.
     */
    public static void startWithTransition(@NonNull Activity activity, View transitionView, Album album) {
        Intent intent = new Intent(activity, AlbumActivity.class);
        intent.putExtra("extra_album", album);
        final Pair<View, String> artTransitionPair = Pair.create(transitionView, activity.getString(R.string.album_art_transition));
        final ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, artTransitionPair);
        ContextCompat.startActivity(activity, intent, options.toBundle());
    }

    public static AlbumSongAdapter getAdapter(AlbumActivity activity) {
        return activity.adapter;
    }

    public static MenuItem getSearchItem(AlbumActivity activity) {
        return activity.searchItem;
    }

    public static RecyclerView getRecyclerView(AlbumActivity activity) {
        return activity.recyclerView;
    }

    /**
     * Cancels with interruption allowed and drops the reference. With no task pending it does
     * nothing.
     */
    public final void cancelLoad() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public int[] getEventIds() {
        // Only these actions reach onEvent; a new case there also needs its action listed
        // here.
        return new int[]{
                ObserverRegistry.SONG_STARTED,
                ObserverRegistry.PLAYBACK_PAUSED,
                ObserverRegistry.QUEUE_CLEARED,
                ObserverRegistry.PLAYBACK_STOPPED,
                ObserverRegistry.SONG_DELETED,
                ObserverRegistry.LIBRARY_CHANGED,
                ObserverRegistry.PLAYER_STATE
        };
    }

    @Override
    public String getThemeName() {
        return "AppThemeTransparentStatusBar";
    }

    /**
     * Queues every playable song in list order and selects the tapped one. Unlike shuffle-all,
     * this leaves the shuffle setting untouched.
     */
    @Override
    public void onItemClick(View view, Song song) {
        refreshNeeded = false;
        PlayerService.setQueue(adapter.getPlayableSongs());
        PlayerService.selectSong(song);
        playAndOpenPlayer();
    }

    /**
     * A long press opens the same popup as the row's menu button, and returning true consumes the
     * touch.
     */
    @Override
    public boolean onItemLongClick(View view, Song song) {
        onItemChange(view, song);
        return true;
    }

    /**
     * The popup never offers removing from queue or playlist, since the list is an album. Only one
     * of the two favorite actions survives, chosen by the song's current favorite state.
     */
    @Override
    public void onItemChange(View view, Song song) {
        final PopupMenu menu = new PopupMenu(this, view);
        menu.inflate(R.menu.song_popup);
        menu.getMenu().removeItem(R.id.action_remove_from_queue);
        menu.getMenu().removeItem(R.id.action_remove_from_playlist);
        if (song.equals(adapter.getNowPlaying())) { // Disable menu item for playing song
            menu.getMenu().removeItem(R.id.action_add_to_queue);
            menu.getMenu().removeItem(R.id.action_delete);
        }
        if (PlaylistManager.getInstance().isFavorite(song)) {
            menu.getMenu().removeItem(R.id.action_add_to_favorites);
        } else {
            menu.getMenu().removeItem(R.id.action_remove_from_favorites);
        }
        menu.setOnMenuItemClickListener(new SongMenuListener(this, song));
        menu.show();
    }

    /**
     * Hides the spinner, replaces the whole list and recomputes which of list, empty text and
     * search are shown. It then clears loadTask so a later cancelLoad has nothing to cancel.
     */
    @Override
    public void onResult(List<Song> list) {
        progressBar.hide();
        adapter.replaceSongs(list);
        updateVisibility();
        loadTask = null;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_album);
        appBar = findViewById(R.id.app_bar);
        ImageView albumArtView = findViewById(R.id.iv_album_art);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.tv_empty);
        progressBar = findViewById(R.id.progress_bar);
        FloatingActionButton shuffleAllButton = findViewById(R.id.fab);
        // The icon tint is chosen from the accent colour's lightness: a light accent gets the
        // fixed ARGB tint, any other accent gets white.
        shuffleAllButton.setColorFilter(MusicUtils.isLightColor(MusicUtils.getAccentColor(this)) ? 0xFF306E50 : Color.WHITE);
        shuffleAllButton.setOnClickListener(view -> onPlayAllClicked(view));
        // The extra is required, because getName is called on it straight away.
        album = getIntent().getParcelableExtra("extra_album");
        setTitle(album.getName());
        // Load image
        GlideApp.with(this)
                .load(album.getArtUri())
                .centerCrop()
                .error(R.drawable.default_album_cover)
                .placeholder(R.drawable.default_album_cover)
                .into(albumArtView);
        // Setup list song view
        adapter = new AlbumSongAdapter();
        adapter.setItemClickListener(this);
        adapter.setItemLongClickListener(this);
        adapter.setItemMenuListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // Asks for the current state so the playing row is marked without waiting for the next
        // playback event; the reply arrives as PLAYER_STATE.
        PlayerService.requestState();
        // The adapter receives preference changes from here until onDestroy unregisters it.
        PreferenceUtils.registerOnChangeListener(adapter);
    }

    /**
     * The search item starts visible only when songs exist. After that, the app-bar listener also
     * requires the bar to be collapsed, while updateVisibility decides from emptiness alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchItem = menu.findItem(R.id.action_search);
        appBar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, int state) {
                // Search is offered only while the bar is collapsed and only when the list has songs.
                AlbumActivity.getSearchItem(AlbumActivity.this).setVisible(
                        AlbumActivity.getAdapter(AlbumActivity.this) != null
                                && !AlbumActivity.getAdapter(AlbumActivity.this).isEmptyOfSongs()
                                && state == AppBarStateChangeListener.COLLAPSED);
            }
        });
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_for_songs));
        // Removes SearchView's default width cap so the field can span the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling, since filtering
                // already follows every text change.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Each change filters by the trimmed text and scrolls to the top so the first
                // match is in view.
                AlbumActivity.getAdapter(AlbumActivity.this).filter(newText.trim());
                AlbumActivity.getRecyclerView(AlbumActivity.this).scrollToPosition(0);
                return true;
            }
        };
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The query listener is attached only while search is open. Opening shows the
                // unfiltered list through filter(null) and hides the empty text.
                searchView.setOnQueryTextListener(queryTextListener);
                AlbumActivity.getAdapter(AlbumActivity.this).filter(null);
                AlbumActivity.getEmptyView(AlbumActivity.this).setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing detaches the listener before clearing the filter, so text changes made
                // while closed do not refilter. updateVisibility then brings back the list or the
                // empty text.
                searchView.setOnQueryTextListener(null);
                AlbumActivity.getAdapter(AlbumActivity.this).clearFilter();
                AlbumActivity.refreshVisibility(AlbumActivity.this);
                return true;
            }
        });
        searchItem.setVisible(adapter != null && !adapter.isEmptyOfSongs());
        return true;
    }

    @Override
    public void onDestroy() {
        PreferenceUtils.unregisterOnChangeListener(adapter);
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Loads the songs unless the last action was starting playback from this screen.
        reloadIfNeeded();
    }

    @Override
    public void onStop() {
        // A load still running is cancelled here. onStart starts a fresh one when the screen
        // returns, unless refreshNeeded was cleared.
        cancelLoad();
        super.onStop();
    }

    /**
     * The base class sees each action first, and every branch below returns once it has handled
     * its own action.
     */
    @Override
    public void onEvent(int action, Object... args) {
        super.onEvent(action, args);
        if (action == ObserverRegistry.SONG_STARTED) {
            // SONG_STARTED carries the started song in args[0].
            adapter.setNowPlaying((Song) args[0]);
            adapter.setPlaying(true);
            return;
        }
        if (action == ObserverRegistry.PLAYBACK_PAUSED) {
            adapter.setPlaying(false);
            return;
        }
        if (action == ObserverRegistry.PLAYBACK_STOPPED ||
                action == ObserverRegistry.QUEUE_CLEARED) {
            // Stopped playback and a cleared queue both leave no row marked as playing.
            adapter.setNowPlaying(null);
            adapter.setPlaying(false);
            return;
        }
        if (action == ObserverRegistry.LIBRARY_CHANGED) {
            adapter.setNowPlaying(null);
            adapter.setPlaying(false);
            // Forces the reload even if a playback start had cleared the flag.
            refreshNeeded = true;
            reloadIfNeeded();
            return;
        }
        if (action == ObserverRegistry.SONG_DELETED) {
            // SONG_DELETED carries the removed song. Its row is dropped without a reload, and the
            // empty text appears if it was the last one.
            adapter.removeSong((Song) args[0]);
            updateVisibility();
            return;
        }
        if (action == ObserverRegistry.PLAYER_STATE) {
            // The state reply is used only when args[0] is non-null. It then takes the song from
            // args[1] and the playing flag from args[2].
            if (args.length > 0 && args[0] != null) {
                adapter.setNowPlaying((Song) args[1]);
                adapter.setPlaying((Boolean) args[2]);
            }
        }
    }

    /**
     * Hands openPlayer to the base class's theme listener, so playback and the player screen start
     * when that listener calls back.
     */
    public final void playAndOpenPlayer() {
        addThemeListener(this::openPlayer);
    }

    /**
     * When the flag is true, any running load is cancelled and list and empty text are hidden
     * behind the spinner while a new loader runs. When false, nothing loads and the flag goes back
     * to true, so only one onStart is skipped. For example, tapping a song clears the flag,
     * returning from the player skips the reload and resets the flag, and the next onStart
     * reloads.
     */
    public final void reloadIfNeeded() {
        if (refreshNeeded) {
            cancelLoad();
            progressBar.show();
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            loadTask = new AlbumSongsLoader(album, this).execute();
        } else {
            refreshNeeded = true;
        }
    }

    /**
     * An empty list hides the list and search and shows the empty text. searchItem stays null
     * until the options menu is built, hence the check.
     */
    public final void updateVisibility() {
        recyclerView.setVisibility(adapter.isEmptyOfSongs() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.isEmptyOfSongs() ? View.VISIBLE : View.GONE);
        if (searchItem != null) searchItem.setVisible(!adapter.isEmptyOfSongs());
    }

    /**
     * Lets other code set the flag that reloadIfNeeded reads on the next onStart or library
     * change.
     */
    @Override
    public void setRefreshNeeded(boolean value) {
        this.refreshNeeded = value;
    }
}
