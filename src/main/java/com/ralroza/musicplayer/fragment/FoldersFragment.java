/*
 * Loads the folder list with a FolderLoader on each onStart and each LIBRARY_CHANGED event, takes
 * the result in onResult, and cancels a running load in onStop. updateEmptyState keeps the list,
 * the empty text and the search item in step with the adapter, and the search item filters the
 * adapter only while expanded. A tap hands MainActivity a callback that launches FolderActivity
 * when it is called, and onItemSelect fetches the folder's songs with FolderSongsLoader and passes
 * them to PlayerService.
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
import com.ralroza.musicplayer.activity.FolderActivity;
import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.model.Folder;
import com.ralroza.musicplayer.service.PlayerService;

import app.adapter.FolderAdapter;
import app.music.loader.FolderLoader;
import app.core.music.loader.FolderSongsLoader;
import app.music.loader.ObserverRegistry;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.ItemSelectListener;
import app.music.callback.ResultCallback;

import java.util.List;

/**
 * Shows the library's folders and reloads them on library events. A tap or long press opens a
 * folder only through MainActivity's theme listener. The adapter's play-now action queues the
 * folder's songs and plays them.
 */
public class FoldersFragment extends BaseFragment implements
        ResultCallback<List<Folder>>,
        ItemClickListener<Folder>,
        ItemSelectListener<Folder>,
        ItemLongClickListener<Folder> {

    /**
     * Built in onViewCreated; stays null if no context existed then, which setupSearch allows for.
     */
    public FolderAdapter adapter;

    /**
     * Most recent list load and most recent song load, each nulled by its own result handler and
     * cancelled when replaced.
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
        // The flag is set before startLoading so a library change reloads even when the next load
        // had been marked to skip.
        if (event == ObserverRegistry.LIBRARY_CHANGED) {
            setLoadNeeded(true);
            startLoading();
        }
    }

    @Override
    public void setupSearch(final SearchView searchView) {
        searchView.setQueryHint(getString(R.string.search_for_folders));

        final SearchView.OnQueryTextListener queryTextListener = new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Trimmed text drives the adapter filter, and scrolling to row 0 keeps the first
                // matches visible.
                getAdapter(FoldersFragment.this).filter(newText.trim());
                recyclerView.scrollToPosition(0);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // False hands submit back to the SearchView's default behaviour; filtering happens
                // per keystroke.
                return false;
            }
        };

        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem menuItem) {
                // Typing filters only while expanded; expanding calls filter(null) and hides the
                // empty text for the duration of the search.
                searchView.setOnQueryTextListener(queryTextListener);
                getAdapter(FoldersFragment.this).filter(null);
                emptyView.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem menuItem) {
                // The listener goes first, then clearFilter restores the full folder list and the
                // empty state is recomputed from it.
                searchView.setOnQueryTextListener(null);
                getAdapter(FoldersFragment.this).clearFilter();
                refreshEmptyState(FoldersFragment.this);
                return true;
            }
        });
        // The search item is shown only for a non-null adapter with at least one folder.
        searchMenuItem.setVisible(adapter != null && !adapter.isEmpty());
    }

    /**
     * Cancels the held load with interruption allowed and clears the field; a null field makes it
     * a no-op.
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
        // Start loading folders
        startLoading();
    }

    @Override
    public void onStop() {
        // A stopped fragment drops its pending load; onStart calls startLoading again.
        cancelLoadTask();
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Returns before creating the adapter, so the field and the list's adapter remain unset.
        if (getContext() == null) {
            return;
        }

        adapter = new FolderAdapter();
        // This adapter takes the same roles as the other lists through differently named setters.
        adapter.setOnItemClickListener(this);
        adapter.setOnItemLongClickListener(this);
        // The play-now action is routed to onItemSelect, which plays the folder.
        adapter.setOnPlayNowClickListener(this);
        recyclerView.setAdapter(adapter);
        // Fixed size tells RecyclerView that content changes do not alter its own dimensions.
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onItemClick(View view, Folder folder) {
        // The host must be MainActivity or the cast throws; the refresh flag is cleared, then a
        // callback is registered instead of opening the folder right away.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setRefreshNeeded(false);
            ((MainActivity) getActivity()).addThemeListener(shown -> {
                // The flag passed to the listener is forwarded to openFolder along with the tapped
                // folder.
                openFolder(folder, shown);
            });
        }
    }

    @Override
    public boolean onItemLongClick(View view, Folder folder) {
        // Treated as a tap; returning true consumes the long press.
        onItemClick(view, folder);
        return true;
    }

    @Override
    public void onItemSelect(View view, Folder folder) {
        // A song load still in playTask is cancelled so only the newest folder request stays
        // tracked.
        if (playTask != null) {
            if (!playTask.isCancelled()) {
                playTask.cancel(true);
            }
            playTask = null;
        }
        playTask = new FolderSongsLoader(folder, songs -> {
            // Clears the field, puts the folder's songs in the PlayerService queue and starts
            // playback.
            playTask = null;
            PlayerService.setQueue(songs);
            PlayerService.play();
        }).execute();
    }

    @Override
    public void onResult(List<Folder> folders) {
        // The indicator hides, the adapter gets the folders, visibility is updated and the
        // finished load is forgotten.
        progressBar.hide();
        adapter.setFolders(folders);
        updateEmptyState();
        loadTask = null;
    }

    public final void startLoading() {
        // A due load cancels the previous one and hides both the list and the empty text until
        // onResult picks one.
        if (isLoadNeeded()) {
            cancelLoadTask();
            progressBar.show();
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            // Passing this makes onResult the receiver of the folder list.
            loadTask = new FolderLoader(this).execute();
        } else {
            // Skipped this time; the next call loads again
            setLoadNeeded(true);
        }
    }

    /**
     * An empty adapter shows the empty text and hides the list and search item; a non-empty one
     * does the reverse, and the search item is skipped before the menu exists.
     */
    public final void updateEmptyState() {
        recyclerView.setVisibility(adapter.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(adapter.isEmpty() ? View.VISIBLE : View.GONE);
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(!adapter.isEmpty());
        }
    }

    /**
     * Static route the anonymous collapse listener uses to refresh this fragment's empty state.
     */
    public static void refreshEmptyState(FoldersFragment fragment) {
        fragment.updateEmptyState();
    }

    /**
     * Returns the adapter field, null until onViewCreated has created it.
     */
    public static FolderAdapter getAdapter(FoldersFragment fragment) {
        return fragment.adapter;
    }

    /**
     * Starts the folder screen from the activity the fragment is attached to when the ad gate's
     * listener runs.
     */
    private void openFolder(Folder folder, boolean shown) {
        // getActivity() is read when the callback runs, not at the moment of the tap, and the flag
        // passed in does not change what is launched.
        FolderActivity.launch(getActivity(), folder);
    }
}
