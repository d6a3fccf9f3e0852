/*
 * Lists the library's albums in a RecyclerView, filled by an AlbumLoader task that reports back
 * through onResult. startLoading runs on every onStart and on each LIBRARY_CHANGED event, and
 * onStop cancels any load still running. onResult fills the adapter, and updateEmptyState then
 * switches between the list and the empty text and shows or hides the search item, which filters
 * the adapter only while expanded. Tapping or long-pressing an album opens AlbumActivity, and
 * onItemSelect fetches the album's songs, queues them in PlayerService and starts playback.
 */
package com.ralroza.musicplayer.fragment;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;

import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.activity.AlbumActivity;
import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.model.Album;
import com.ralroza.musicplayer.service.PlayerService;

import app.adapter.AlbumAdapter;
import app.music.loader.AlbumLoader;
import app.core.music.loader.AlbumSongsLoader;
import app.music.loader.ObserverRegistry;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.ItemSelectListener;
import app.music.callback.ResultCallback;

import java.util.List;

public class AlbumsFragment extends BaseFragment implements
        ResultCallback<List<Album>>,
        ItemClickListener<Album>,
        ItemSelectListener<Album>,
        ItemLongClickListener<Album> {

    /**
     * Created in onViewCreated and left null if the fragment had no context at that point, which
     * is why setupSearch checks it before use.
     */
    public AlbumAdapter adapter;

    /**
     * Each holds the latest task of its kind so the next request can cancel it; each is set back
     * to null once its result arrives.
     */
    public AsyncTask loadTask, playTask;

    @Override
    public int getLayoutRes() {
        return R.layout.include_list_padding;
    }

    @Override
    public int[] getEventTypes() {
        return new int[]{ObserverRegistry.LIBRARY_CHANGED};
    }

    @Override
    public void onEvent(int event, Object... args) {
        super.onEvent(event, args);
        if (event == ObserverRegistry.LIBRARY_CHANGED) {
            // The flag is forced on first, so a library change reloads even when a caller had
            // asked for the next load to be skipped.
            setLoadNeeded(true);
            startLoading();
        }
    }

    @Override
    public void setupSearch(final SearchView searchView) {
        searchView.setQueryHint(getString(R.string.search_for_albums));

        final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Surrounding whitespace is trimmed before filtering, and the list returns to the
                // first row so the top matches are in view.
                getAdapter(AlbumsFragment.this).filter(newText.trim());
                recyclerView.scrollToPosition(0);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling; the list is
                // already filtered on every keystroke.
                return false;
            }
        };

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // The text listener is attached only while search is expanded, so a collapsed
                // search never filters the list.
                searchView.setOnQueryTextListener(queryTextListener);
                getAdapter(AlbumsFragment.this).filter(null);
                // The empty text stays hidden for the whole search, even when nothing matches.
                emptyView.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // The listener is removed before the filter is reset, and the empty state is then
                // worked out again from the unfiltered list.
                searchView.setOnQueryTextListener(null);
                getAdapter(AlbumsFragment.this).resetFilter();
                refreshEmptyState(AlbumsFragment.this);
                return true;
            }
        });
        // The search item shows only when an adapter exists and holds at least one album.
        searchMenuItem.setVisible(adapter != null && !adapter.isEmpty());
    }

    /**
     * Cancels with interruption allowed and drops the reference; with no task it does nothing, so
     * repeated calls are fine.
     */
    public final void cancelLoadTask() {
        if (loadTask != null) {
            if (!loadTask.isCancelled()) {
                loadTask.cancel(true);
            }
            loadTask = null;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Start loading albums
        startLoading();
    }

    @Override
    public void onStop() {
        // Any pending load is cancelled when the fragment stops; the next onStart calls
        // startLoading again.
        cancelLoadTask();
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a context the adapter is never created and the list gets no adapter.
        if (getContext() == null) {
            return;
        }

        adapter = new AlbumAdapter();
        adapter.setClickListener(this);
        adapter.setLongClickListener(this);
        adapter.setPlayListener(this);
        recyclerView.setAdapter(adapter);
        // Fixed size lets RecyclerView skip re-measuring itself when only the adapter's contents
        // change.
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onItemClick(View view, Album album) {
        // An open search is collapsed first, and the collapse listener resets the filter and the
        // empty state.
        if (searchMenuItem != null && searchMenuItem.isActionViewExpanded()) {
            searchMenuItem.collapseActionView();
        }
        // The host must be MainActivity or the cast throws; its refresh flag is cleared, then the
        // album screen starts with a transition from the tapped view.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setRefreshNeeded(false);
            AlbumActivity.startWithTransition(getActivity(), view, album);
        }
    }

    @Override
    public boolean onItemLongClick(View view, Album album) {
        // A long press acts like a tap and returns true to consume the event.
        onItemClick(view, album);
        return true;
    }

    @Override
    public void onItemSelect(View view, Album album) {
        // Any earlier song load is cancelled so that playTask tracks only the latest selection.
        if (playTask != null) {
            if (!playTask.isCancelled()) {
                playTask.cancel(true);
            }
            playTask = null;
        }
        playTask = new AlbumSongsLoader(album, songs -> {
            // Clears playTask, replaces the PlayerService queue with the album's songs and starts
            // playback.
            playTask = null;
            PlayerService.setQueue(songs);
            PlayerService.play();
        }).execute();
    }

    @Override
    public void onResult(List<Album> albums) {
        // The spinner hides and the new albums go into the adapter before updateEmptyState chooses
        // which view shows.
        progressBar.hide();
        adapter.setAlbums(albums);
        updateEmptyState();
        loadTask = null;
    }

    public final void startLoading() {
        // When a load is due, any running one is cancelled and both the list and the empty text
        // stay hidden until onResult shows one of them.
        if (isLoadNeeded()) {
            cancelLoadTask();
            progressBar.show();
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            loadTask = new AlbumLoader(this).execute();
        } else {
            // Skipped this time; the next call loads again
            setLoadNeeded(true);
        }
    }

    /**
     * The list and the empty text are always opposites: with no albums the empty text shows and
     * the search item is hidden; searchMenuItem is null until the options menu has been built.
     */
    public final void updateEmptyState() {
        recyclerView.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(!adapter.isEmpty());
        }
    }

    /**
     * Static entry points the anonymous search listeners use to reach this fragment's empty state
     * and adapter.
     */
    public static void refreshEmptyState(AlbumsFragment fragment) {
        fragment.updateEmptyState();
    }

    /**
     * Returns the field unchanged, which is null before onViewCreated has created the adapter.
     */
    public static AlbumAdapter getAdapter(AlbumsFragment fragment) {
        return fragment.adapter;
    }
}
