/*
 * Lists the songs in the library, loading them through SongLoader on start and when the library
 * changes, with results returned via onResult. Player events keep the adapter's now-playing song
 * and playing flag in step. On view creation it calls PlayerService.requestState, and PLAYER_STATE
 * events set that highlight. Tapping a row replaces the player queue with the adapter's playable
 * songs, then either turns on shuffle or selects the song, and opens the player. mTask,
 * cancelLoading and the load-needed flag bound loading to one task at a time, between onStart and
 * onStop.
 */
package com.ralroza.musicplayer.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;

import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.activity.BaseActivity;
import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.activity.PlayerActivity;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.service.PlayerService;

import app.adapter.SongListAdapter;
import app.music.callback.ItemChangeListener;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.ResultCallback;
import app.music.callback.SongMenuListener;
import app.music.loader.ObserverRegistry;
import app.core.music.loader.PlaylistManager;
import app.core.music.loader.PreferenceUtils;
import app.music.loader.SongLoader;

import java.util.List;

public class SongsFragment extends BaseFragment
        implements ResultCallback<List<Song>>, ItemClickListener<Song>,
        ItemLongClickListener<Song>, ItemChangeListener<Song> {
    /**
     * Null until onViewCreated and stays null if the context was missing; onEvent and onResult use
     * it unchecked.
     */
    public SongListAdapter mAdapter;
    @Nullable
    public AsyncTask mTask;

    public static SongListAdapter getAdapter(final SongsFragment fragment) {
        return fragment.mAdapter;
    }

    public static void applyVisibility(final SongsFragment fragment) {
        fragment.updateVisibility();
    }

    /**
     * shown is unused; the method matches the theme-listener callback. It starts playback before
     * opening the player screen.
     */
    private void openPlayer(boolean shown) {
        PlayerService.play();
        PlayerActivity.start(getActivity());
    }

    @Override
    public int getLayoutRes() {
        return R.layout.include_list;
    }

    @Override
    public int[] getEventTypes() {
        return new int[]{
                ObserverRegistry.SONG_STARTED,
                ObserverRegistry.PLAYBACK_PAUSED,
                ObserverRegistry.PLAYBACK_STOPPED,
                ObserverRegistry.QUEUE_CLEARED,
                ObserverRegistry.SONG_DELETED,
                ObserverRegistry.LIBRARY_CHANGED,
                ObserverRegistry.PLAYER_STATE
        };
    }

    @Override
    public void onEvent(int eventType, Object... args) {
        super.onEvent(eventType, args);
        if (eventType == ObserverRegistry.SONG_STARTED) {
            // Here args[0] is the song that just started; it becomes the highlighted row.
            mAdapter.setNowPlaying((Song) args[0]);
            mAdapter.setPlaying(true);
            return;
        }

        if (eventType == ObserverRegistry.PLAYBACK_PAUSED) {
            mAdapter.setPlaying(false);
            return;
        }

        if (eventType == ObserverRegistry.PLAYBACK_STOPPED
                || eventType == ObserverRegistry.QUEUE_CLEARED) {
            // After a stop or a cleared queue, no row is highlighted.
            mAdapter.setNowPlaying(null);
            mAdapter.setPlaying(false);
            return;
        }

        if (eventType == ObserverRegistry.LIBRARY_CHANGED) {
            // Clears the highlight and forces the flag so loadSongs really reloads instead of only
            // re-arming it.
            mAdapter.setNowPlaying(null);
            mAdapter.setPlaying(false);
            setLoadNeeded(true);
            loadSongs();
            return;
        }

        if (eventType == ObserverRegistry.SONG_DELETED) {
            // Removes the song in place without a reload; updateVisibility then shows the empty
            // view if it was the last one.
            mAdapter.removeSong((Song) args[0]);
            updateVisibility();
            return;
        }

        if (eventType == ObserverRegistry.PLAYER_STATE) {
            // args: [0] non-null when a state is present, [1] current song, [2] playing flag
            if (args.length > 0 && args[0] != null) {
                mAdapter.setNowPlaying((Song) args[1]);
                mAdapter.setPlaying((boolean) args[2]);
            }
        }
    }

    @Override
    public void setupSearch(final SearchView searchView) {
        searchView.setQueryHint(getString(R.string.search_for_songs));
        final SearchView.OnQueryTextListener queryTextListener =
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        getAdapter(SongsFragment.this).filter(newText.trim());
                        recyclerView.scrollToPosition(0);
                        return true;
                    }
                };
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                searchView.setOnQueryTextListener(queryTextListener);
                getAdapter(SongsFragment.this).filter(null);
                emptyView.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.setOnQueryTextListener(null);
                getAdapter(SongsFragment.this).clearFilter();
                applyVisibility(SongsFragment.this);
                return true;
            }
        });
        // Uses isEmptyOfSongs, the same test updateVisibility applies, and treats a missing
        // adapter as empty.
        searchMenuItem.setVisible(mAdapter != null && !mAdapter.isEmptyOfSongs());
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (getContext() == null) {
            return;
        }
        mAdapter = new SongListAdapter();
        mAdapter.setItemMenuListener(this);
        mAdapter.setItemClickListener(this);
        mAdapter.setItemLongClickListener(this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
        // Asks the service for its current state so the highlight can be restored. The preference
        // listener registered here is removed in onDestroyView.
        PlayerService.requestState();
        PreferenceUtils.registerOnChangeListener(mAdapter);
    }

    @Override
    public void onDestroyView() {
        PreferenceUtils.unregisterOnChangeListener(mAdapter);
        super.onDestroyView();
    }

    public final void cancelLoading() {
        if (null != mTask) {
            if (!mTask.isCancelled()) {
                mTask.cancel(true);
            }

            mTask = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        loadSongs();
    }

    @Override
    public void onStop() {
        cancelLoading();
        super.onStop();
    }

    @Override
    public void onItemClick(View view, Song song) {
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setRefreshNeeded(false);
            // The queue is replaced before selecting, so the chosen song is picked from this list.
            PlayerService.setQueue(mAdapter.getPlayableSongs());
            // A Song whose isEmpty() is true is treated here as a request to shuffle rather than
            // to play a specific song.
            if (song.isEmpty()) {
                PlayerService.setShuffle(true);
            } else {
                PlayerService.selectSong(song);
            }
            ((MainActivity) getActivity()).addThemeListener(shown -> openPlayer(shown));
        }
    }

    @Override
    public boolean onItemLongClick(View view, Song song) {
        onItemChange(view, song);
        return true;
    }

    @Override
    public void onItemChange(View view, Song song) {
        // Entries whose isEmpty() is true get no popup.
        if (song.isEmpty()) {
            return;
        }

        if (getContext() == null || getActivity() == null) {
            return;
        }
        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.inflate(R.menu.song_popup);
        // These two actions are removed because this list is neither a playlist nor the queue.
        popup.getMenu().removeItem(R.id.action_remove_from_playlist);
        popup.getMenu().removeItem(R.id.action_remove_from_queue);

        // The song now playing cannot be queued again or deleted from this menu.
        if (song.equals(mAdapter.getNowPlaying())) {
            popup.getMenu().removeItem(R.id.action_add_to_queue);
            popup.getMenu().removeItem(R.id.action_delete);
        }

        // Only the favorites action that applies to the song's current state is kept.
        if (PlaylistManager.getInstance().isFavorite(song)) {
            popup.getMenu().removeItem(R.id.action_add_to_favorites);
        } else {
            popup.getMenu().removeItem(R.id.action_remove_from_favorites);
        }

        // SongMenuListener handles whatever items are left, acting on this song.
        popup.setOnMenuItemClickListener(new SongMenuListener((BaseActivity) getActivity(), song));
        popup.show();
    }

    @Override
    public void onResult(List<Song> result) {
        progressBar.hide();
        // Replaces the whole list with the loaded songs, then shows the list or the empty view,
        // and marks no load as in flight.
        mAdapter.replaceSongs(result);
        updateVisibility();
        mTask = null;
    }

    /**
     * Same gate as playlist loading: a set flag cancels any earlier task and starts SongLoader,
     * and an unset flag is only armed for the next call.
     */
    public final void loadSongs() {
        if (isLoadNeeded()) {
            cancelLoading();
            progressBar.show();
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mTask = new SongLoader(this).execute();
        } else {
            setLoadNeeded(true);
        }
    }

    public final void updateVisibility() {
        recyclerView.setVisibility(mAdapter.isEmptyOfSongs() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(mAdapter.isEmptyOfSongs() ? View.VISIBLE : View.GONE);
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(!mAdapter.isEmptyOfSongs());
        }
    }
}
