/*
 * Lists the songs of one Folder passed under "extra_folder" in the launch intent. Each onStart
 * runs a FolderSongsLoader task that reports back through onResult, unless refreshNeeded was
 * cleared, in which case that one reload is skipped; this is how returning from the player or the
 * settings screen keeps the list as it was. ObserverRegistry events update the adapter's
 * now-playing song and playing flag, a library change forces a reload, and a deletion removes the
 * row. Taps build the playback queue from the adapter's playable songs and open PlayerActivity
 * through a ThemeHelper listener, and the search menu filters the adapter while it is expanded.
 */
package com.ralroza.musicplayer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.model.Folder;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.service.PlayerService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.progressindicator.CircularProgressIndicator;

import app.adapter.SongListAdapter;
import app.music.callback.HideOnScrollListener;
import app.music.callback.ItemChangeListener;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.ResultCallback;
import app.music.callback.SongMenuListener;
import app.core.music.loader.FolderSongsLoader;
import app.music.loader.ObserverRegistry;
import app.core.music.loader.PlaylistManager;
import app.core.util.MusicUtils;

import java.util.List;

/**
 * Serves as its own loader callback and as the click, long-click and row-menu listener for the
 * adapter.
 */
public class FolderActivity extends ToolbarActivity implements ResultCallback<List<Song>>, ItemChangeListener<Song>, ItemClickListener<Song>, ItemLongClickListener<Song> {
    public FloatingActionButton fab;
    public CircularProgressIndicator progressBar;
    public TextView emptyView;
    public RecyclerView recyclerView;
    public SongListAdapter adapter;
    public Folder folder;
    public MenuItem searchItem;
    /**
     * The running loader, or null when none is running; kept so that onStop and new loads can
     * cancel it.
     */
    public AsyncTask loadTask;
    /**
     * When false, the next loadSongs call skips loading once and sets it back to true; it starts
     * true so that the first onStart loads.
     */
    public boolean refreshNeeded = true;
    /**
     * Shows or hides the play-all button as the listener reports; it is detached while search is
     * expanded so the button stays hidden.
     */
    public final RecyclerView.OnScrollListener scrollListener = new HideOnScrollListener() {
        @Override
        public void onHide() {
            fab.hide();
        }

        @Override
        public void onShow() {
            fab.show();
        }
    };

    private void playAll(View v) {
        if (adapter.isEmptyOfSongs()) {
            return;
        }
        // Clearing the flag keeps the onStart that follows the player screen from reloading the
        // list; the whole folder is queued and shuffled.
        refreshNeeded = false;
        PlayerService.setQueue(adapter.getPlayableSongs());
        PlayerService.setShuffle(true);
        openPlayerWhenReady();
    }

    public final void cancelLoad() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
    }

    @Override
    public void onItemClick(View v, Song song) {
        // Rows whose song reports isEmpty cannot be played.
        if (song.isEmpty()) {
            return;
        }
        refreshNeeded = false;
        PlayerService.setQueue(adapter.getPlayableSongs());
        // The queue is set before the song is selected, so the choice is made within the new
        // queue.
        PlayerService.selectSong(song);
        openPlayerWhenReady();
    }

    @Override
    public boolean onItemLongClick(View v, Song item) {
        // A long press opens the same popup as the row's menu button.
        onItemChange(v, item);
        return true;
    }

    @Override
    public void onItemChange(View v, Song song) {
        if (song.isEmpty()) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, v);
        popupMenu.inflate(R.menu.song_popup);
        // Removing from the queue or a playlist has no meaning in a folder listing, so both are
        // always dropped.
        popupMenu.getMenu().removeItem(R.id.action_remove_from_queue);
        popupMenu.getMenu().removeItem(R.id.action_remove_from_playlist);
        // For the song now playing, "add to queue" and "delete" are taken out.
        if (song.equals(adapter.getNowPlaying())) {
            popupMenu.getMenu().removeItem(R.id.action_add_to_queue);
            popupMenu.getMenu().removeItem(R.id.action_delete);
        }
        // Only one of the two favorite actions is kept, matching the song's current state.
        if (PlaylistManager.getInstance().isFavorite(song)) {
            popupMenu.getMenu().removeItem(R.id.action_add_to_favorites);
        } else {
            popupMenu.getMenu().removeItem(R.id.action_remove_from_favorites);
        }
        popupMenu.setOnMenuItemClickListener(
                new SongMenuListener(this, song));
        popupMenu.show();
    }

    @Override
    public void onResult(List<Song> data) {
        // Runs when the loader delivers; it replaces the whole list and clears loadTask so that
        // cancelLoad has nothing left to cancel.
        progressBar.hide();
        adapter.replaceSongs(data);
        updateViewVisibility();
        loadTask = null;
    }

    /**
     * Starts playback of the queue the caller has just set, then opens the player screen.
     */
    private void openPlayer(boolean shown) {
        PlayerService.play();
        PlayerActivity.start(this);
    }

    public final void openPlayerWhenReady() {
        // Opening is deferred to a ThemeHelper listener instead of happening right away.
        addThemeListener(this::openPlayer);
    }

    public final void loadSongs() {
        if (refreshNeeded) {
            // Any earlier load is cancelled first, so at most one loader is in flight.
            cancelLoad();
            progressBar.show();
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            loadTask = new FolderSongsLoader(folder, this)
                    .execute(new Void[0]);
        } else {
            // The skip is used up; the next call loads again.
            refreshNeeded = true;
        }
    }

    public final void updateViewVisibility() {
        // Shows the list or the empty message, never both, and offers search only when there are
        // songs.
        recyclerView.setVisibility(adapter.isEmptyOfSongs() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.isEmptyOfSongs() ? View.VISIBLE : View.GONE);
        if (searchItem != null) {
            searchItem.setVisible(!adapter.isEmptyOfSongs());
        }
    }

    @Override
    public int[] getEventIds() {
        // BaseActivity registers these seven ids in onCreate and removes them in onDestroy;
        // onEvent handles each one.
        return new int[]{ObserverRegistry.SONG_STARTED, ObserverRegistry.PLAYBACK_PAUSED,
                ObserverRegistry.PLAYBACK_STOPPED, ObserverRegistry.SONG_DELETED, ObserverRegistry.QUEUE_CLEARED,
                ObserverRegistry.LIBRARY_CHANGED, ObserverRegistry.PLAYER_STATE};
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_folder);
        applyStatusBarColor(MusicUtils.getPrimaryDarkColor(this));

        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.tv_empty);
        progressBar = findViewById(R.id.progress_bar);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this::playAll);
        int color = MusicUtils.getAccentColor(this);
        // A light accent gets a fixed dark tint on the button icon and any other accent gets
        // white, so the icon stays readable.
        fab.setColorFilter(MusicUtils.isLightColor(color) ? 0xFF306E50 : Color.WHITE);

        // launch stores the folder under this key; starting the activity any other way leaves
        // folder null, and getDisplayName then fails.
        folder = getIntent().getParcelableExtra("extra_folder");
        setTitle(folder.getDisplayName());

        adapter = new SongListAdapter();
        adapter.setItemMenuListener(this);
        adapter.setItemClickListener(this);
        adapter.setItemLongClickListener(this);
        recyclerView.setAdapter(adapter);
        recyclerView.setHasFixedSize(true);
        recyclerView.addOnScrollListener(scrollListener);

        // Asks the player for its current state; the adapter is updated from such state in the
        // PLAYER_STATE branch of onEvent.
        PlayerService.requestState();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        searchItem = menu.findItem(R.id.action_search);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_for_songs));
        // Integer.MAX_VALUE lets the expanded search view fill the toolbar width.
        searchView.setMaxWidth(Integer.MAX_VALUE);

        final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on the trimmed text and jumps to the top so the first match is in view.
                adapter.filter(newText.trim());
                recyclerView.scrollToPosition(0);
                return true;
            }
        };

        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The query listener is attached only while search is expanded; the scroll
                // listener is removed and the button hidden, so scrolling the results cannot bring
                // back play-all.
                searchView.setOnQueryTextListener(queryTextListener);
                adapter.filter(null);
                recyclerView.removeOnScrollListener(scrollListener);
                fab.hide();
                emptyView.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.setOnQueryTextListener(null);
                // Collapsing restores the full list and the scroll behaviour, and recomputes
                // visibility because the empty view was hidden on expand.
                adapter.clearFilter();
                recyclerView.addOnScrollListener(scrollListener);
                fab.show();
                updateViewVisibility();
                return true;
            }
        });

        // The menu may be built before loading finishes; updateViewVisibility in onResult later
        // shows the item when songs arrive.
        searchItem.setVisible(adapter != null && !adapter.isEmptyOfSongs());
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads each time the activity becomes visible, unless refreshNeeded was cleared just
        // before.
        loadSongs();
    }

    @Override
    public void onStop() {
        // Cancelled so that a stopped activity does not receive a late result.
        cancelLoad();
        super.onStop();
    }

    @Override
    public void onEvent(int which, Object... args) {
        super.onEvent(which, args);
        if (which == ObserverRegistry.SONG_STARTED) {
            // For SONG_STARTED, args[0] is the song.
            adapter.setNowPlaying((Song) args[0]);
            adapter.setPlaying(true);
        } else if (which == ObserverRegistry.PLAYBACK_PAUSED) {
            adapter.setPlaying(false);
        } else if (which == ObserverRegistry.QUEUE_CLEARED || which == ObserverRegistry.PLAYBACK_STOPPED) {
            adapter.setNowPlaying(null);
            adapter.setPlaying(false);
        } else if (which == ObserverRegistry.LIBRARY_CHANGED) {
            // A library change clears the now-playing marker and forces a reload whatever the flag
            // was.
            adapter.setNowPlaying(null);
            adapter.setPlaying(false);
            refreshNeeded = true;
            loadSongs();
        } else if (which == ObserverRegistry.SONG_DELETED) {
            adapter.removeSong((Song) args[0]);
            updateViewVisibility();
        } else if (which == ObserverRegistry.PLAYER_STATE) {
            // In this payload args[1] is the song and args[2] the playing flag; they are read only
            // when args[0] is non-null.
            if (args.length > 0 && args[0] != null) {
                adapter.setNowPlaying((Song) args[1]);
                adapter.setPlaying((boolean) args[2]);
            }
        }
    }

    @Override
    public void setRefreshNeeded(boolean needRefresh) {
        // BaseActivity calls this with false when the permission settings screen opens, so coming
        // back does not reload.
        this.refreshNeeded = needRefresh;
    }

    /**
     * Puts the folder under the key that onCreate reads.
     */
    public static void launch(@NonNull Context context, Folder folder) {
        Intent intent = new Intent(context, FolderActivity.class);
        intent.putExtra("extra_folder", folder);
        context.startActivity(intent);
    }
}
