/*
 * Shows the stored playlists in a list, loading them in the background through PlaylistLoader,
 * which hands them back through onResult. Player and library events either patch the adapter in
 * place or trigger a fresh load. Tapping a row opens the playlist, and the play action queues its
 * songs. The popup offers rename, which uses a validated dialog, and delete, which asks for
 * confirmation. mTask holds the one load in flight, so a new load or onStop can cancel it. Whether
 * a load actually runs depends on the load-needed flag that loadPlaylists checks and re-arms.
 */
package com.ralroza.musicplayer.fragment;

import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.SearchView;

import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.activity.MainActivity;
import com.ralroza.musicplayer.activity.PlaylistActivity;
import com.ralroza.musicplayer.model.Playlist;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.service.PlayerService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import app.adapter.PlaylistAdapter;
import app.music.callback.ItemChangeListener;
import app.music.callback.ItemClickListener;
import app.music.callback.ItemLongClickListener;
import app.music.callback.ItemSelectListener;
import app.music.callback.ResultCallback;
import app.music.loader.ObserverRegistry;
import app.music.loader.PlaylistLoader;
import app.core.music.loader.PlaylistManager;

import java.util.List;

public class PlaylistFragment extends BaseFragment
        implements ResultCallback<List<Playlist>>, ItemClickListener<Playlist>,
        ItemLongClickListener<Playlist>, ItemSelectListener<Playlist>,
        ItemChangeListener<Playlist> {
    /**
     * Created in onViewCreated and null before then, or for good if the context was missing there.
     * onEvent, onResult and updateVisibility use it without a null check.
     */
    public PlaylistAdapter mAdapter;
    /**
     * The running PlaylistLoader task, or null when no load is in flight; onResult and
     * cancelLoading both reset it.
     */
    @Nullable
    public AsyncTask mTask;

    /**
     * Static entry to isValidName, used by the rename dialog's TextWatcher on each text change.
     */
    public static boolean validateNameFor(final PlaylistFragment fragment,
                                          final TextInputLayout textInputLayout,
                                          final List<String> names,
                                          final String oldName,
                                          final String newName) {
        return fragment.isValidName(textInputLayout, names, oldName, newName);
    }

    /**
     * Used by the anonymous search listeners to reach the adapter.
     */
    public static PlaylistAdapter getAdapter(final PlaylistFragment fragment) {
        return fragment.mAdapter;
    }

    public static void applyVisibility(final PlaylistFragment fragment) {
        fragment.updateVisibility();
    }

    /**
     * dialog and which are unused; they are there so the method fits the confirm button's lambda.
     * Deletes from PlaylistManager first, then from the adapter, and then recomputes visibility so
     * the empty view appears once the last playlist is gone.
     */
    private void deletePlaylist(Playlist playlist, DialogInterface dialog, int which) {
        PlaylistManager.getInstance().deletePlaylist(playlist);
        mAdapter.removePlaylist(playlist);
        updateVisibility();
    }

    /**
     * shown is unused; it matches the theme-listener callback that triggers the launch.
     */
    private void openPlaylist(Playlist playlist, boolean shown) {
        PlaylistActivity.start(getActivity(), playlist);
    }

    @Override
    public int getLayoutRes() {
        return R.layout.include_list_padding;
    }

    @Override
    public int[] getEventTypes() {
        return new int[]{
                ObserverRegistry.FAVORITE_CHANGED,
                ObserverRegistry.PLAYLIST_SONGS_ADDED,
                ObserverRegistry.PLAYLIST_SONG_REMOVED,
                ObserverRegistry.LIBRARY_CHANGED,
                ObserverRegistry.SONG_DELETED
        };
    }

    @Override
    public void onEvent(int eventType, Object... args) {
        super.onEvent(eventType, args);
        // args: [0] the Song, [1] its new favorite state. Only the favorite playlist in the adapter
        // is patched in place; nothing is reloaded.
        if (eventType == ObserverRegistry.FAVORITE_CHANGED) {
            // Patches the adapter in place; nothing is reloaded.
            mAdapter.updateFavoritePlaylist((Song) args[0], (boolean) args[1]);
            return;
        }

        if (eventType == ObserverRegistry.PLAYLIST_SONGS_ADDED) {
            // Here args[0] is a Playlist, passed to the same addPlaylist that saveRename uses
            // after a rename.
            mAdapter.addPlaylist((Playlist) args[0]);
            return;
        }

        if (eventType == ObserverRegistry.PLAYLIST_SONG_REMOVED
                || eventType == ObserverRegistry.SONG_DELETED
                || eventType == ObserverRegistry.LIBRARY_CHANGED) {
            // Forces the flag before loading, because loadPlaylists skips loading and only re-arms
            // the flag when it is not set; without this the event could be dropped.
            setLoadNeeded(true);
            loadPlaylists();
        }
    }

    @Override
    public void setupSearch(final SearchView searchView) {
        searchView.setQueryHint(getString(R.string.search_for_playlist));
        final SearchView.OnQueryTextListener queryTextListener =
                new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        getAdapter(PlaylistFragment.this).filter(newText.trim());
                        // Jumps back to the top so the filtered results start at the first match.
                        recyclerView.scrollToPosition(0);
                        return true;
                    }
                };
        searchMenuItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(MenuItem item) {
                // The query listener is attached only while search is expanded, so text changes
                // while it is collapsed never filter the list. The empty view is hidden even if no
                // playlists match.
                searchView.setOnQueryTextListener(queryTextListener);
                getAdapter(PlaylistFragment.this).filter(null);
                emptyView.setVisibility(View.GONE);
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(MenuItem item) {
                searchView.setOnQueryTextListener(null);
                // Detaches the listener and drops the filter, then recomputes visibility from the
                // unfiltered content.
                getAdapter(PlaylistFragment.this).clearFilter();
                applyVisibility(PlaylistFragment.this);
                return true;
            }
        });
        // The null check covers the case where the adapter was never created; the search item
        // stays hidden when there is nothing to search.
        searchMenuItem.setVisible(mAdapter != null && !mAdapter.isEmpty());
    }

    /**
     * Cancels with interruption allowed and clears mTask either way, so a new load never runs
     * beside an old one.
     */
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
        // Runs on every start; the load-needed flag decides whether this is a real load.
        loadPlaylists();
    }

    @Override
    public void onStop() {
        // Stops a load still in flight before the fragment finishes stopping.
        cancelLoading();
        super.onStop();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without a context no adapter is created, and mAdapter stays null.
        if (getContext() == null) {
            return;
        }
        mAdapter = new PlaylistAdapter();
        mAdapter.setOnItemClickListener(this);
        mAdapter.setOnItemLongClickListener(this);
        mAdapter.setOnMoreClickListener(this);
        mAdapter.setOnPlayNowClickListener(this);
        recyclerView.setAdapter(mAdapter);
        recyclerView.setHasFixedSize(true);
    }

    @Override
    public void onItemClick(View view, Playlist playlist) {
        // Clears the activity's refresh flag and defers opening the playlist until the activity's
        // theme listener fires.
        if (getActivity() != null) {
            ((MainActivity) getActivity()).setRefreshNeeded(false);
            ((MainActivity) getActivity()).addThemeListener(shown -> openPlaylist(playlist, shown));
        }
    }

    @Override
    public void onItemSelect(View view, Playlist playlist) {
        // An empty playlist is ignored, so the current queue is not replaced with nothing.
        if (!playlist.isEmpty()) {
            PlayerService.setQueue(playlist.getSongDetails());
            PlayerService.play();
        }
    }

    @Override
    public void onItemChange(View view, Playlist playlist) {
        // The favorite playlist gets no popup, so it can never be renamed or deleted here.
        if (playlist.isFavorite() || getContext() == null || getActivity() == null) {
            return;
        }

        PopupMenu popup = new PopupMenu(getContext(), view);
        popup.inflate(R.menu.playlist_popup);
        popup.setOnMenuItemClickListener(item -> handlePopupItem(playlist, item));
        popup.show();
    }

    private boolean handlePopupItem(Playlist playlist, MenuItem item) {
        // Returns true for rename and delete; any other item returns false and is left unhandled.
        switch (item.getItemId()) {
            case R.id.action_rename:
                showRenameDialog(playlist);
                return true;
            case R.id.action_delete:
                // Deletion happens only on the positive button; the negative button just dismisses
                // the dialog.
                new MaterialAlertDialogBuilder(getActivity())
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.msg_confirm_delete_playlist)
                        .setPositiveButton(R.string.yes, (dialog, which) -> deletePlaylist(playlist, dialog, which))
                        .setNegativeButton(R.string.no, null)
                        .show();
                return true;
        }

        return false;
    }

    @Override
    public boolean onItemLongClick(View view, Playlist playlist) {
        // Long press shows the same popup and consumes the event.
        onItemChange(view, playlist);
        return true;
    }

    @Override
    public void onResult(List<Playlist> result) {
        progressBar.hide();
        mAdapter.setPlaylists(result);
        updateVisibility();
        mTask = null;
    }

    /**
     * When the flag is set, cancels any earlier task and hides both the list and the empty view
     * until onResult. When it is not set, no load runs but the flag is armed, so the next call
     * loads.
     */
    public final void loadPlaylists() {
        if (isLoadNeeded()) {
            cancelLoading();
            progressBar.show();
            emptyView.setVisibility(View.GONE);
            recyclerView.setVisibility(View.GONE);
            mTask = new PlaylistLoader(this).execute();
        } else {
            setLoadNeeded(true);
        }
    }

    public final void showRenameDialog(Playlist playlist) {
        if (getActivity() == null) {
            return;
        }

        // The dialog is shown before the views are looked up because they exist only after show.
        // The positive button's null listener is replaced below.
        AlertDialog dialog = new MaterialAlertDialogBuilder(getActivity())
                .setTitle(R.string.new_playlist)
                .setView(R.layout.dialog_edit_text)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (d, which) -> d.cancel())
                .show();
        TextInputLayout textInputLayout = dialog.findViewById(R.id.text_input_layout);
        EditText editText = dialog.findViewById(R.id.edit_text);
        editText.setText(playlist.getName());
        // Places the cursor after the current name.
        editText.setSelection(editText.length());

        // A snapshot of the names taken once when the dialog opens, shared by live validation and
        // saving.
        List<String> names = PlaylistManager.getInstance().getPlaylistNames();

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validates the raw, untrimmed text so the error shows while typing; trimming
                // happens only on save.
                validateNameFor(PlaylistFragment.this, textInputLayout,
                        names,
                        playlist.getName(), s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Replaces the default click handling so the dialog stays open while the name is invalid
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)
                .setOnClickListener(view -> saveRename(editText, textInputLayout, names, playlist, dialog, view));
    }

    private void saveRename(EditText editText,
                            TextInputLayout textInputLayout,
                            List<String> names,
                            Playlist playlist,
                            AlertDialog dialog, View view) {
        // Trims the name and writes it back so the field shows what gets validated. For example, "
        // Rock " becomes "Rock" and is then checked.
        String name = editText.getText().toString().trim();
        editText.setText(name);
        editText.setSelection(name.length());
        if (!isValidName(textInputLayout, names, playlist.getName(), name)) {
            return;
        }

        playlist.setName(name);
        PlaylistManager.getInstance().updatePlaylist(playlist);
        // Passes the renamed playlist to the adapter's addPlaylist.
        mAdapter.addPlaylist(playlist);
        dialog.dismiss();
    }

    public final void updateVisibility() {
        // Recyclerview and empty view are always opposite. The search item is updated only if the
        // menu exists.
        recyclerView.setVisibility(mAdapter.isEmpty() ? View.GONE : View.VISIBLE);
        emptyView.setVisibility(mAdapter.isEmpty() ? View.VISIBLE : View.GONE);
        if (searchMenuItem != null) {
            searchMenuItem.setVisible(!mAdapter.isEmpty());
        }
    }

    /**
     * An unchanged name is accepted without touching the error. An empty name is rejected, and so
     * is a name equal to the localized favorite label or to any existing name; these comparisons
     * are case-sensitive. Otherwise the error is cleared.
     */
    public final boolean isValidName(TextInputLayout til, List<String> names, String oldName, String newName) {
        if (oldName.equals(newName)) {
            return true;
        }

        if (TextUtils.isEmpty(newName)) {
            til.setError(getString(R.string.msg_not_be_empty));
            return false;
        }

        if (getString(R.string.favorite).equals(newName) || names.contains(newName)) {
            til.setError(getString(R.string.msg_playlist_already_exists));
            return false;
        } else {
            til.setError(null);
        }

        return true;
    }
}
