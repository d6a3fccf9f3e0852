/*
 * Shows one playlist's songs, read from the Playlist that start places under "extra_playlist", and
 * lets the user play, search and edit them through a row menu. The adapter holds the visible rows
 * while playlist keeps the stored song list; edits that must be stored change both and go through
 * PlaylistManager. Most player events only mark the now-playing row and its playing state;
 * favorite, add and removal events also change the rows. Both play paths call setQueue first, then
 * selectSong or setShuffle, and end in playAndOpenPlayer, which hands playback and opening the
 * player to a theme-listener callback.
 */
package com.ralroza.musicplayer.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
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

import app.adapter.SongListAdapter;
import app.music.callback.HideOnScrollListener;
import app.music.callback.ItemChangeListener;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.SongMenuListener;
import app.core.music.loader.PlaylistManager;
import app.music.loader.ObserverRegistry;

import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.model.Playlist;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.service.PlayerService;
import com.google.android.material.floatingactionbutton.FloatingActionButton;

import app.core.util.MusicUtils;

import java.util.List;

public class PlaylistActivity extends ToolbarActivity implements
        ItemClickListener<Song>,
        ItemLongClickListener<Song>,
        ItemChangeListener<Song> {

    public TextView emptyView;
    public RecyclerView recyclerView;
    public FloatingActionButton fab;

    /**
     * Null until onCreateOptionsMenu runs, which is why refreshViews checks it.
     */
    public MenuItem searchItem;
    public SongListAdapter songAdapter;
    /**
     * Read from the intent in onCreate; it must be present, because onCreate calls getName on it
     * at once.
     */
    public Playlist playlist;

    @Override
    public int[] getEventIds() {
        // Each of the 10 ids here has a branch in onEvent.
        return new int[]{
                ObserverRegistry.SONG_STARTED,
                ObserverRegistry.PLAYBACK_PAUSED,
                ObserverRegistry.QUEUE_CLEARED,
                ObserverRegistry.PLAYBACK_STOPPED,
                ObserverRegistry.FAVORITE_CHANGED,
                ObserverRegistry.SONG_DELETED,
                ObserverRegistry.PLAYLIST_SONG_REMOVED,
                ObserverRegistry.PLAYLIST_SONGS_ADDED,
                ObserverRegistry.SERVICE_STOPPED,
                ObserverRegistry.PLAYER_STATE,
        };
    }

    private void onFabClick(View v) {
        // Does nothing on an empty list; otherwise it queues only the playable songs and turns
        // shuffle on before playback starts.
        if (songAdapter.isEmptyOfSongs()) {
            return;
        }
        PlayerService.setQueue(songAdapter.getPlayableSongs());
        PlayerService.setShuffle(true);
        playAndOpenPlayer();
    }

    private void openPlayerAfterPlay(boolean shown) {
        // Runs from the theme listener registered in playAndOpenPlayer: playback starts first,
        // then the player screen opens.
        PlayerService.play();
        PlayerActivity.start(this);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_playlist);
        applyStatusBarColor(MusicUtils.getThemeColor(this));
        recyclerView = findViewById(R.id.recycler_view);
        emptyView = findViewById(R.id.tv_empty);
        fab = findViewById(R.id.fab);
        fab.setOnClickListener(this::onFabClick);
        // Dark themes tint the button's icon with a fixed color; other themes use white.
        fab.setColorFilter(MusicUtils.isDarkTheme(MusicUtils.getThemeMode(this)) ? 0xFF306E50 : Color.WHITE);

        // The playlist has to come from start, which stores it under this same key.
        playlist = getIntent().getParcelableExtra("extra_playlist");
        setTitle(playlist.getName());
        songAdapter = new SongListAdapter();
        songAdapter.replaceSongs(playlist.getSongDetails());
        songAdapter.setItemClickListener(this);
        songAdapter.setItemMenuListener(this);
        songAdapter.setItemLongClickListener(this);
        recyclerView.setAdapter(songAdapter);
        recyclerView.setHasFixedSize(true);
        // The scroll listener toggles the button through onHide and onShow; search mode detaches
        // it so the button stays hidden.
        recyclerView.addOnScrollListener(scrollListener);

        // Runs before the options menu exists, so searchItem is still null here;
        // onCreateOptionsMenu sets the item's visibility itself.
        refreshViews();

        // Asks the service for a PLAYER_STATE snapshot so the now-playing row is marked when the
        // screen first shows.
        PlayerService.requestState();
    }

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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        // The item is kept in searchItem so refreshViews can later show or hide it.
        final SearchView searchView = (SearchView) (searchItem = menu.findItem(R.id.action_search)).getActionView();
        searchView.setQueryHint(getString(R.string.search_for_songs));
        searchView.setMaxWidth(Integer.MAX_VALUE);
        final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {

            @Override
            public boolean onQueryTextChange(String newText) {
                // Filters on the trimmed text and jumps to the top so the first match is visible.
                songAdapter.filter(newText.trim());
                recyclerView.scrollToPosition(0);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to SearchView's default handling; filtering
                // already happens as the text changes.
                return false;
            }
        };

        // The query listener is attached only while the search view is expanded, so filtering runs
        // only in search mode.
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.setOnQueryTextListener(null);
                songAdapter.clearFilter();
                recyclerView.addOnScrollListener(scrollListener);
                fab.show();
                refreshViews();
                return true;
            }

            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchView.setOnQueryTextListener(queryTextListener);
                songAdapter.filter(null);
                recyclerView.removeOnScrollListener(scrollListener);
                fab.hide();
                // The empty-state text is hidden during search so it cannot show over the results.
                emptyView.setVisibility(View.GONE);
                return true;
            }
        });

        // Hidden when the playlist has no songs, the same rule refreshViews applies.
        searchItem.setVisible(songAdapter != null && !songAdapter.isEmptyOfSongs());
        return true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removes songs whose files are gone each time the screen becomes visible.
        removeInvalidSongs();
    }

    @Override
    public void onEvent(int eventId, Object... args) {
        super.onEvent(eventId, args);
        if (eventId == ObserverRegistry.SONG_STARTED) {
            songAdapter.setNowPlaying((Song) args[0]);
            songAdapter.setPlaying(true);
        } else if (eventId == ObserverRegistry.PLAYBACK_PAUSED) {
            songAdapter.setPlaying(false);
        } else if (eventId == ObserverRegistry.PLAYBACK_STOPPED || eventId == ObserverRegistry.QUEUE_CLEARED) {
            songAdapter.setNowPlaying(null);
            songAdapter.setPlaying(false);
        } else if (eventId == ObserverRegistry.SERVICE_STOPPED) {
            songAdapter.setNowPlaying(null);
            songAdapter.setPlaying(false);
            // Checks the files again after the service stops.
            removeInvalidSongs();
        } else if (eventId == ObserverRegistry.FAVORITE_CHANGED && playlist.isFavorite()) {
            Song song = (Song) args[0];
            boolean isAdded = (boolean) args[1];
            if (isAdded) {
                if (!playlist.getSongDetails().contains(song)) {
                    playlist.getSongDetails().add(song);
                    PlaylistManager.getInstance().updatePlaylist(playlist);
                    songAdapter.addSong(song);
                }
            } else {
                removeSong(song);
            }
        } else if (eventId == ObserverRegistry.PLAYLIST_SONGS_ADDED) {
            // Songs added to another playlist are ignored by comparing ids.
            if (((Playlist) args[0]).getId() == playlist.getId()) {
                songAdapter.addSongs((List<Song>) args[1]);
            }
        } else if (eventId == ObserverRegistry.PLAYLIST_SONG_REMOVED || eventId == ObserverRegistry.SONG_DELETED) {
            removeSong((Song) args[0]);
        } else if (eventId == ObserverRegistry.PLAYER_STATE) {
            // args[1] is the current song and args[2] the playing flag, the same layout
            // PlayerActivity reads; a null queue in args[0] skips the snapshot.
            if (args.length > 0 && args[0] != null) {
                songAdapter.setNowPlaying((Song) args[1]);
                songAdapter.setPlaying((boolean) args[2]);
            }
        }
    }

    @Override
    public void onItemClick(View itemView, Song model) {
        // Songs that report isEmpty are ignored. Otherwise the playable songs become the queue and
        // the tapped song is selected in it.
        if (model.isEmpty()) {
            return;
        }
        PlayerService.setQueue(songAdapter.getPlayableSongs());
        PlayerService.selectSong(model);
        playAndOpenPlayer();
    }

    @Override
    public boolean onItemLongClick(View itemView, Song model) {
        onItemChange(itemView, model);
        return true;
    }

    @Override
    public void onItemChange(View itemView, Song model) {
        // Remove-from-queue never applies here, and the playing song cannot be queued again or
        // deleted. In the favorites playlist both add-to-favorites and remove-from-playlist are
        // removed; elsewhere exactly one of the two favorite actions remains.
        if (model.isEmpty()) {
            return;
        }
        PopupMenu popupMenu = new PopupMenu(this, itemView);
        popupMenu.inflate(R.menu.song_popup);
        popupMenu.getMenu().removeItem(R.id.action_remove_from_queue);
        if (model.equals(songAdapter.getNowPlaying())) {
            popupMenu.getMenu().removeItem(R.id.action_add_to_queue);
            popupMenu.getMenu().removeItem(R.id.action_delete);
        }
        if (playlist.isFavorite()) {
            popupMenu.getMenu().removeItem(R.id.action_add_to_favorites);
            popupMenu.getMenu().removeItem(R.id.action_remove_from_playlist);
        } else if (PlaylistManager.getInstance().isFavorite(model)) {
            popupMenu.getMenu().removeItem(R.id.action_add_to_favorites);
        } else {
            popupMenu.getMenu().removeItem(R.id.action_remove_from_favorites);
        }
        SongMenuListener menuListener = new SongMenuListener(this, model);
        menuListener.setCurrentPlaylist(playlist);
        popupMenu.setOnMenuItemClickListener(menuListener);
        popupMenu.show();
    }

    public final void removeSong(Song song) {
        // Updates only the adapter and the empty state; the stored playlist is left as it is.
        songAdapter.removeSong(song);
        refreshViews();
    }

    public final void playAndOpenPlayer() {
        // Playback and opening the player happen only when the theme listener runs the callback.
        addThemeListener(shown -> openPlayerAfterPlay(shown));
    }

    public final void removeInvalidSongs() {
        List<Song> songs = playlist.getSongDetails();
        boolean update = false;
        // Walks backward so removing by index never shifts an unvisited song. Example: with [A, B,
        // C] where B is missing, i=2 keeps C, i=1 removes B leaving [A, C], and i=0 keeps A. A
        // forward loop would skip the song that moves into the removed index.
        for (int i = songs.size() - 1; i >= 0; i--) {
            Song song = songs.get(i);
            if (!song.exists()) {
                songAdapter.removeSong(song);
                songs.remove(i);
                update = true;
            }
        }
        // Nothing is stored unless a song was removed; a playlist left empty is deleted rather
        // than saved.
        if (update) {
            if (playlist.isEmpty()) {
                PlaylistManager.getInstance().deletePlaylist(playlist);
            } else {
                PlaylistManager.getInstance().updatePlaylist(playlist);
            }
            refreshViews();
        }
    }

    public final void refreshViews() {
        // The list and the empty text never show together; the search item follows the list once
        // the menu exists.
        recyclerView.setVisibility(songAdapter.isEmptyOfSongs() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(songAdapter.isEmptyOfSongs() ? View.VISIBLE : View.GONE);
        if (searchItem != null) {
            searchItem.setVisible(!songAdapter.isEmptyOfSongs());
        }
    }

    public static void start(@NonNull Context context, Playlist playlist) {
        // Puts the playlist in the extra that onCreate reads with getParcelableExtra, so Playlist
        // has to be Parcelable.
        Intent intent = new Intent(context, PlaylistActivity.class);
        intent.putExtra("extra_playlist", playlist);
        context.startActivity(intent);
    }
}
