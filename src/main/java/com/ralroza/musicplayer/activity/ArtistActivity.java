/*
 * Shows the songs of one artist, passed as a parcelable extra, with the cover in a collapsing app
 * bar, a shuffle-all button and a search filter. Each start launches an ArtistSongsLoader task
 * unless refreshNeeded was cleared, and the list arrives through onResult. onStop cancels a load
 * in flight. Registered player events keep the playing row marked, drop deleted songs and force a
 * reload on library changes. Rows whose song reports isEmpty ignore taps and menus.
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
import com.ralroza.musicplayer.model.Artist;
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
import app.core.music.loader.ArtistSongsLoader;
import app.music.loader.ObserverRegistry;
import app.core.music.loader.PlaylistManager;
import app.adapter.SongListAdapter;
import app.glide.api.GlideApp;
import app.core.util.MusicUtils;

import java.util.List;

public class ArtistActivity extends ToolbarActivity
        implements ResultCallback<List<Song>>,
        ItemClickListener<Song>,
        ItemLongClickListener<Song>,
        ItemChangeListener<Song> {
    public TextView emptyView;
    public SongListAdapter adapter;
    public RecyclerView recyclerView;
    public MenuItem searchItem;
    public AppBarLayout appBar;
    /**
     * Pending load, or null once onResult or cancelLoad has run.
     */
    public AsyncTask loadTask;
    public Artist artist;
    public CircularProgressIndicator progressBar;
    /**
     * True means the next onStart reloads. Starting playback here sets it to false so that one
     * return from the player does not reload the list.
     */
    public boolean refreshNeeded = true;

    public static TextView getEmptyView(ArtistActivity activity) {
        return activity.emptyView;
    }

    public static void refreshVisibility(ArtistActivity activity) {
        activity.updateVisibility();
    }

    /**
     * An empty list ignores the button. Otherwise all playable songs are queued with shuffle on,
     * and the reload on return is skipped.
     */
    private void onPlayAllClicked(View view) {
        if (adapter.isEmptyOfSongs()) return;
        refreshNeeded = false;
        PlayerService.setQueue(adapter.getPlayableSongs());
        PlayerService.setShuffle(true);
        playAndOpenPlayer();
    }

    /**
     * Starts the prepared queue, then opens the player screen.
     */
    private void openPlayer(boolean shown) {
        PlayerService.play();
        PlayerActivity.start(this);
    }

    /**
     * The artist is sent as "extra_artist" for onCreate. transitionView shares the artist art
     * transition name, so the cover animates into this screen.
     */
    public static void startWithTransition(@NonNull Activity activity, View transitionView, Artist artist) {
        Intent intent = new Intent(activity, ArtistActivity.class);
        intent.putExtra("extra_artist", artist);
        final Pair<View, String> artTransitionPair = Pair.create(transitionView, activity.getString(R.string.artist_art_transition));
        final ActivityOptionsCompat options =
                ActivityOptionsCompat.makeSceneTransitionAnimation(activity, artTransitionPair);
        ContextCompat.startActivity(activity, intent, options.toBundle());
    }

    public static SongListAdapter getAdapter(ArtistActivity activity) {
        return activity.adapter;
    }

    public static MenuItem getSearchItem(ArtistActivity activity) {
        return activity.searchItem;
    }

    public static RecyclerView getRecyclerView(ArtistActivity activity) {
        return activity.recyclerView;
    }

    /**
     * Interrupts the task if it has not already been cancelled and forgets it. It does nothing
     * when no load is pending.
     */
    public final void cancelLoad() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) loadTask.cancel(true);
            loadTask = null;
        }
    }

    @Override
    public int[] getEventIds() {
        // Only these actions reach onEvent; new handling there must also be listed here.
        return new int[]{
                ObserverRegistry.SONG_STARTED,
                ObserverRegistry.PLAYBACK_PAUSED,
                ObserverRegistry.QUEUE_CLEARED,
                ObserverRegistry.SONG_DELETED,
                ObserverRegistry.PLAYBACK_STOPPED,
                ObserverRegistry.LIBRARY_CHANGED,
                ObserverRegistry.PLAYER_STATE
        };
    }

    @Override
    public String getThemeName() {
        return "AppThemeTransparentStatusBar";
    }

    /**
     * Queues the playable songs in list order and selects the tapped one, without changing the
     * shuffle setting.
     */
    @Override
    public void onItemClick(View view, Song song) {
        // Rows whose song reports isEmpty start nothing.
        if (song.isEmpty()) return;
        refreshNeeded = false;
        PlayerService.setQueue(adapter.getPlayableSongs());
        PlayerService.selectSong(song);
        playAndOpenPlayer();
    }

    /**
     * Shows the song popup for a long press and consumes the touch by returning true.
     */
    @Override
    public boolean onItemLongClick(View view, Song song) {
        onItemChange(view, song);
        return true;
    }

    /**
     * Builds the song popup without queue or playlist removal. The song now playing also loses
     * add-to-queue and delete, and the favorite action shown is the one that flips the song's
     * current state.
     */
    @Override
    public void onItemChange(View view, Song song) {
        // The same isEmpty rows that ignore taps get no menu.
        if (song.isEmpty()) return;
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
     * Hides the spinner, swaps in the loaded list and recomputes list, empty text and search
     * visibility. It then clears loadTask.
     */
    @Override
    public void onResult(List<Song> list) {
        progressBar.hide();
        adapter.replaceSongs(list);
        updateVisibility();
        loadTask = null;
    }

    /**
     * Builds the views and adapter and asks the player for its state. The songs themselves load
     * later, in onStart.
     */
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_artist);
        appBar = findViewById(R.id.app_bar);
        ImageView artistArtView = findViewById(R.id.iv_artist_art);
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.tv_empty);
        progressBar = findViewById(R.id.progress_bar);
        FloatingActionButton shuffleAllButton = findViewById(R.id.fab);
        // The tint follows the accent colour's lightness: the fixed ARGB tint on a light accent,
        // white on any other.
        shuffleAllButton.setColorFilter(MusicUtils.isLightColor(MusicUtils.getAccentColor(this)) ? 0xFF306E50 : Color.WHITE);
        shuffleAllButton.setOnClickListener(view -> onPlayAllClicked(view));
        // The extra must be present, because the artist's name is read right away.
        artist = getIntent().getParcelableExtra("extra_artist");
        // The cover request below is made with the application context, so Glide ties it to the
        // application's lifecycle rather than to this activity's.
        setTitle(artist.getName());
        // Load image
        GlideApp.with(getApplicationContext())
                .load(artist.getCoverUri())
                .centerCrop()
                .error(R.drawable.default_artist_cover)
                .placeholder(R.drawable.default_artist_cover)
                .into(artistArtView);
        // Setup list song view
        adapter = new SongListAdapter();
        adapter.setItemClickListener(this);
        adapter.setItemLongClickListener(this);
        adapter.setItemMenuListener(this);
        // Artist names are not shown on the rows.
        adapter.setShowArtist(false);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        // The reply comes back as PLAYER_STATE and marks the playing row.
        PlayerService.requestState();
    }

    /**
     * Search starts visible only when songs exist. The app-bar listener then also demands a
     * collapsed bar, and updateVisibility judges by emptiness alone.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchItem = menu.findItem(R.id.action_search);
        appBar.addOnOffsetChangedListener(new AppBarStateChangeListener() {
            @Override
            public void onStateChanged(AppBarLayout appBarLayout, int state) {
                // Search shows only while the bar is collapsed and the list is not empty.
                ArtistActivity.getSearchItem(ArtistActivity.this).setVisible(
                        ArtistActivity.getAdapter(ArtistActivity.this) != null
                                && !ArtistActivity.getAdapter(ArtistActivity.this).isEmptyOfSongs()
                                && state == AppBarStateChangeListener.COLLAPSED);
            }
        });
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_for_songs));
        // Lifts SearchView's width cap so the field fills the toolbar.
        searchView.setMaxWidth(Integer.MAX_VALUE);
        final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Submit falls through to SearchView's default, since each text change already
                // filters.
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters by the trimmed query and returns to the top of the list after each
                // change.
                ArtistActivity.getAdapter(ArtistActivity.this).filter(newText.trim());
                ArtistActivity.getRecyclerView(ArtistActivity.this).scrollToPosition(0);
                return true;
            }
        };
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The query listener is active only while search is open. Opening shows every song
                // through filter(null) and hides the empty text.
                searchView.setOnQueryTextListener(queryTextListener);
                ArtistActivity.getAdapter(ArtistActivity.this).filter(null);
                ArtistActivity.getEmptyView(ArtistActivity.this).setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                // Closing detaches the listener first, so later text changes leave the adapter
                // alone. It then clears the filter and recomputes visibility.
                searchView.setOnQueryTextListener(null);
                ArtistActivity.getAdapter(ArtistActivity.this).clearFilter();
                ArtistActivity.refreshVisibility(ArtistActivity.this);
                return true;
            }
        });
        searchItem.setVisible(adapter != null && !adapter.isEmptyOfSongs());
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads unless playback was just started from this screen.
        reloadIfNeeded();
    }

    @Override
    public void onStop() {
        // Cancels an unfinished load, which onStart restarts when the screen comes back unless
        // refreshNeeded was cleared.
        cancelLoad();
        super.onStop();
    }

    @Override
    public void onEvent(int action, Object... args) {
        // The base class handles the action first, and then at most one branch below applies.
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
            // After stop or a cleared queue, no row stays marked.
            adapter.setNowPlaying(null);
            adapter.setPlaying(false);
            return;
        }
        if (action == ObserverRegistry.LIBRARY_CHANGED) {
            adapter.setNowPlaying(null);
            adapter.setPlaying(false);
            // Forces the reload even if starting playback had cleared the flag.
            refreshNeeded = true;
            reloadIfNeeded();
            return;
        }
        if (action == ObserverRegistry.SONG_DELETED) {
            // SONG_DELETED carries the song to drop. The list updates in place, and the empty text
            // shows if nothing remains.
            adapter.removeSong((Song) args[0]);
            updateVisibility();
            return;
        }
        if (action == ObserverRegistry.PLAYER_STATE) {
            // Applies the state only when args[0] is non-null, taking the song from args[1] and
            // the playing flag from args[2].
            if (args.length > 0 && args[0] != null) {
                adapter.setNowPlaying((Song) args[1]);
                adapter.setPlaying((Boolean) args[2]);
            }
        }
    }

    /**
     * Passes openPlayer to the base class's theme listener, which triggers playback and the player
     * screen when it calls back.
     */
    public final void playAndOpenPlayer() {
        addThemeListener(this::openPlayer);
    }

    /**
     * A true flag cancels any load, hides list and empty text behind the spinner and starts a new
     * loader. A false flag skips the load once and sets itself back to true. For example, tap a
     * song (false), come back from the player (skipped, now true), and the following start
     * reloads.
     */
    public final void reloadIfNeeded() {
        if (refreshNeeded) {
            cancelLoad();
            progressBar.show();
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            loadTask = new ArtistSongsLoader(artist, this).execute();
        } else {
            refreshNeeded = true;
        }
    }

    /**
     * With no songs, the list and search are hidden and the empty text shows. searchItem is null
     * before the menu is created.
     */
    public final void updateVisibility() {
        recyclerView.setVisibility(adapter.isEmptyOfSongs() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.isEmptyOfSongs() ? View.VISIBLE : View.GONE);
        if (searchItem != null) searchItem.setVisible(!adapter.isEmptyOfSongs());
    }

    /**
     * Sets the flag that reloadIfNeeded reads on the next start or library change.
     */
    @Override
    public void setRefreshNeeded(boolean value) {
        this.refreshNeeded = value;
    }
}
