/*
 * Handles the per-song popup menu. onMenuItemClick dispatches menu ids to favorite, playlist,
 * queue, delete, details, effects, share, ringtone and trim actions, mostly by calling
 * PlaylistManager or PlayerService and then notifying ObserverRegistry observers. Playlist
 * additions go through addToPlaylist, which offers the existing playlists or a new one via
 * showNewPlaylistDialog, where validatePlaylistName gates savePlaylist. currentPlaylist and songs
 * stay null unless set through their setters, and the remove-from-playlist and save-queue actions
 * do nothing while they are null.
 */
package app.music.callback;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.os.Build;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.Formatter;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDialog;
import androidx.appcompat.widget.PopupMenu;

import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.activity.BaseActivity;
import com.ralroza.musicplayer.model.Playlist;
import com.ralroza.musicplayer.model.Song;
import com.ralroza.musicplayer.service.PlayerService;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputLayout;

import app.AppUtils;
import app.music.loader.ObserverRegistry;
import app.core.music.loader.PlaylistManager;
import app.core.music.loader.ToastUtils;
import app.storage.StorageUtils;
import app.storage.StorageAccessCallback;
import app.core.util.MusicUtils;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class SongMenuListener implements PopupMenu.OnMenuItemClickListener {
    public final BaseActivity activity;
    public final Song song;
    /**
     * Playlist the song is shown in, set by setCurrentPlaylist; when null, the
     * remove-from-playlist action does nothing.
     */
    public Playlist currentPlaylist;
    /**
     * List passed in through setSongs for the save-queue action; when null that action does
     * nothing.
     */
    public List<Song> songs;

    public SongMenuListener(@NonNull BaseActivity activity, @NonNull Song song) {
        this.activity = activity;
        this.song = song;
    }

    /**
     * Matches the dialog button listener signature but ignores the dialog and button index; the
     * existing names are passed on so the new name can be checked against them.
     */
    private void createNewPlaylist(String[] playlistNames, List<Song> songs, DialogInterface dialog, int which) {
        showNewPlaylistDialog(Arrays.asList(playlistNames), songs);
    }

    /**
     * Runs after the user confirms deletion; its signature matches a dialog click listener so it
     * can be passed as a method reference.
     */
    private void deleteSong(DialogInterface dialog, int which) {
        // On API 29 and later the activity's own deleteSong handles removal. Older versions first
        // request write access to the file path and then delete the file directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            activity.deleteSong(song);
        } else {
            StorageUtils.requestWriteAccess(
                    activity, song.getPath(), new StorageAccessCallback() {
                        @Override
                        public void onGranted() {
                            // The player, media store row, media scanner and playlists are updated
                            // only when the file delete succeeds; a failed delete just shows an
                            // error toast.
                            if (StorageUtils.deleteFile(activity, new File(song.getPath()))) {
                                PlayerService.onSongDeleted(song);
                                activity.getContentResolver().delete(song.getUri(), null, null);
                                MediaScannerConnection.scanFile(activity, new String[]{song.getPath()}, null, null);
                                PlaylistManager.getInstance().removeSong(song);
                            } else {
                                ToastUtils.show(R.string.error);
                            }
                        }

                        @Override
                        public void onDenied() {
                            // Nothing is deleted on denial; only the activity's refresh flag is
                            // cleared.
                            activity.setRefreshNeeded(false);
                        }
                    }
            );
        }
    }

    /**
     * Positive-button handler of the new-playlist dialog. The typed name is trimmed and written
     * back into the field with the cursor at its end, so "  Rock " becomes "Rock", and the name
     * the user sees is the one validated. Writing it back also fires the TextWatcher, which
     * validates again. Only a valid name creates and inserts the playlist, notifies
     * PLAYLIST_SONGS_ADDED with the songs, and dismisses the dialog. Otherwise the dialog stays
     * open showing the error.
     */
    private void savePlaylist(EditText editText, List<String> names, TextInputLayout textInputLayout, List<Song> songs, AlertDialog dialog, View view) {
        String playlistName = editText.getText().toString().trim();
        editText.setText(playlistName);
        editText.setSelection(playlistName.length());
        if (validatePlaylistName(names, textInputLayout, playlistName)) {
            Playlist playlist = new Playlist();
            playlist.setName(playlistName);
            playlist.setSongs(songs);
            PlaylistManager.getInstance().insertPlaylist(playlist);
            ObserverRegistry.notifyObservers(ObserverRegistry.PLAYLIST_SONGS_ADDED, playlist, songs);
            dialog.dismiss();
        }
    }

    /**
     * Returns whether a name can be used for a new playlist, setting or clearing the error on
     * textInputLayout. Empty or null names fail first. A name equal to the localized favorites
     * label or to any existing name then fails. Comparison is exact and case-sensitive, so "rock"
     * passes when "Rock" exists. Whitespace is not trimmed here, so " " passes while typing but
     * fails once savePlaylist trims it.
     */
    public final boolean validatePlaylistName(List<String> playlistNames, TextInputLayout textInputLayout, String playlistName) {
        if (TextUtils.isEmpty(playlistName)) {
            textInputLayout.setError(activity.getString(R.string.msg_not_be_empty));
            return false;
        }
        if (activity.getString(R.string.favorite).equals(playlistName) || playlistNames.contains(playlistName)) {
            textInputLayout.setError(activity.getString(R.string.msg_playlist_already_exists));
            return false;
        }

        // Clears any earlier error once the name passes both checks.
        textInputLayout.setError(null);
        return true;
    }

    /**
     * Shows the existing playlist names plus a New playlist button. Picking a name appends to that
     * playlist only the songs it does not already hold. An empty list returns without showing
     * anything.
     */
    public final void addToPlaylist(List<Song> songs) {
        if (songs.isEmpty()) return;

        // Maps names to ids; the dialog lists the keys, and a clicked index is turned back into an
        // id through the same array.
        HashMap<String, Integer> playlistNameAndItsId = PlaylistManager.getInstance().getPlaylistIds();

        String[] playlistNames = playlistNameAndItsId.keySet().toArray(new String[0]);

        new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.add_to_playlist)
                .setItems(playlistNames, (dialog, which) -> {
                    // If no playlist is found for the id, nothing is added, but the dialog still
                    // closes.
                    Playlist playlist = PlaylistManager.getInstance().getPlaylist(playlistNameAndItsId.get(playlistNames[which]));
                    if (playlist != null) {
                        // Songs already present are skipped by equals, so with songs [A, B] and a
                        // playlist holding [B], only A is appended. hasNewSong keeps a playlist
                        // that gained nothing from being updated or announced.
                        boolean hasNewSong = false;
                        for (Song s : songs) {
                            if (!playlist.getSongDetails().contains(s)) {
                                playlist.getSongDetails().add(s);
                                hasNewSong = true;
                            }
                        }

                        if (hasNewSong) {
                            PlaylistManager.getInstance().updatePlaylist(playlist);
                            // Observers receive the full requested list, including songs that were
                            // already in the playlist.
                            ObserverRegistry.notifyObservers(ObserverRegistry.PLAYLIST_SONGS_ADDED, playlist, songs);
                        }
                    }
                    dialog.dismiss();
                })
                .setPositiveButton(
                        R.string.new_playlist,
                        (dialog, which) -> createNewPlaylist(playlistNames, songs, dialog, which)
                )
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void setCurrentPlaylist(Playlist playlist) {
        this.currentPlaylist = playlist;
    }

    /**
     * Returns true for every id handled below and false for any other id, meaning the click was
     * not consumed.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_to_favorites: {
                // The isFavorite check stops a repeat click from re-adding the song or firing
                // FAVORITE_CHANGED when nothing changed. The boolean payload carries the new
                // favorite state.
                if (!PlaylistManager.getInstance().isFavorite(song)) {
                    PlaylistManager.getInstance().addFavorite(song);
                    ObserverRegistry.notifyObservers(ObserverRegistry.FAVORITE_CHANGED, song, true);
                }
                return true;
            }
            case R.id.action_add_to_playlist: {
                // A single song reuses the multi-song flow through a one-element list.
                addToPlaylist(Collections.singletonList(song));
                return true;
            }
            case R.id.action_add_to_queue: {
                PlayerService.addToQueue(song);
                return true;
            }
            // Deletion only happens after confirmation; the No button just closes the dialog.
            case R.id.action_delete: {
                new MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.confirm)
                        .setMessage(R.string.msg_confirm_delete_song)
                        .setPositiveButton(R.string.yes, this::deleteSong)
                        .setNegativeButton(R.string.no, null)
                        .show();
                return true;
            }
            case R.id.action_details: {
                // Builds "Label: value" lines with localized labels. The path line is left out
                // when the path is empty, so such a song gets five lines instead of six.
                String message = activity.getString(R.string.title) + ": " + song.getTitle() + "\n" +
                        activity.getString(R.string.album) + ": " + song.getAlbum() + "\n" +
                        activity.getString(R.string.artist) + ": " + song.getArtist() + "\n" +
                        activity.getString(R.string.duration) + ": " + MusicUtils.formatDuration(song.getDuration()) + "\n" +
                        activity.getString(R.string.size) + ": " + Formatter.formatFileSize(activity, song.getSize()) + "\n" +
                        (TextUtils.isEmpty(song.getPath()) ? "" : activity.getString(R.string.path) + ": " + song.getPath() + "\n");

                new MaterialAlertDialogBuilder(activity)
                        .setTitle(R.string.detail)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, null)
                        .show();
                return true;
            }
            case R.id.action_effects: {
                // Speed and pitch are captured before the dialog opens so that cancelling can
                // restore them, since the seek bars apply changes live.
                float speed = PlayerService.getSpeed();
                float pitch = PlayerService.getPitch();
                // Cancel, by button or back press, resets both values to the captured ones. OK has
                // no listener and just closes, keeping whatever was already applied.
                final AppCompatDialog dialog = new MaterialAlertDialogBuilder(activity)
                        .setView(R.layout.dialog_effects)
                        .setNegativeButton(R.string.cancel, (d, which) -> d.cancel())
                        .setPositiveButton(R.string.ok, null)
                        .setOnCancelListener(d -> {
                            PlayerService.setSpeed(speed);
                            PlayerService.setPitch(pitch);
                        })
                        .show();

                // Seek bar progress p stands for a value of (p + 5) / 10.
                final TextView speedValue = dialog.findViewById(R.id.tv_speed_value);
                final SeekBar speedBar = dialog.findViewById(R.id.speed_seek_bar);
                speedValue.setText(String.valueOf(speed));
                // Inverse of (p + 5) / 10: speed 1.0 gives progress 5 and 0.5 gives 0; the int
                // cast drops any fraction.
                speedBar.setProgress((int) (speed * 10 - 5));
                speedBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            // Only user drags update the label, for example progress 10 shows 1.5.
                            // The speed itself is not applied until the touch ends.
                            float value = (progress + 5) / 10f;
                            speedValue.setText(String.valueOf(value));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Speed is applied once, when the finger lifts, not on every progress
                        // step.
                        float value = (seekBar.getProgress() + 5) / 10f;
                        PlayerService.setSpeed(value);
                    }
                });

                final TextView pitchValue = dialog.findViewById(R.id.tv_pitch_value);
                final SeekBar pitchBar = dialog.findViewById(R.id.pitch_seek_bar);
                pitchValue.setText(String.valueOf(pitch));
                // Same mapping as the speed bar, so pitch 1.0 starts at progress 5.
                pitchBar.setProgress((int) (pitch * 10 - 5));
                pitchBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser) {
                            float value = (progress + 5) / 10f;
                            pitchValue.setText(String.valueOf(value));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {

                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        float value = (seekBar.getProgress() + 5) / 10f;
                        // Pitch is applied when the finger lifts, like speed.
                        PlayerService.setPitch(value);
                    }
                });
                return true;
            }
            case R.id.action_remove_from_favorites: {
                // Mirrors the add case: only an actual change is stored and announced, with false
                // as the new state.
                if (PlaylistManager.getInstance().isFavorite(song)) {
                    PlaylistManager.getInstance().removeFavorite(song);
                    ObserverRegistry.notifyObservers(ObserverRegistry.FAVORITE_CHANGED, song, false);
                }
                return true;
            }
            case R.id.action_remove_from_playlist: {
                // Acts only on a known playlist that holds the song. If the playlist reports empty
                // after removal it is deleted rather than updated. Observers get
                // PLAYLIST_SONG_REMOVED in both cases.
                if (currentPlaylist != null && currentPlaylist.getSongDetails().contains(song)) {
                    currentPlaylist.getSongDetails().remove(song);
                    if (currentPlaylist.isEmpty()) {
                        PlaylistManager.getInstance().deletePlaylist(currentPlaylist);
                    } else {
                        PlaylistManager.getInstance().updatePlaylist(currentPlaylist);
                    }
                    ObserverRegistry.notifyObservers(ObserverRegistry.PLAYLIST_SONG_REMOVED, song);
                }
                return true;
            }
            case R.id.action_remove_from_queue: {
                PlayerService.removeFromQueue(song);
                return true;
            }
            case R.id.action_save_queue: {
                // The list set by setSongs goes through the same add-to-playlist dialog, so it can
                // join an existing playlist or become a new one.
                if (songs != null) {
                    addToPlaylist(songs);
                }
                return true;
            }
            case R.id.action_set_ringtone: {
                activity.setRingtone(song);
                return true;
            }
            case R.id.action_share: {
                // Shares the song's content URI as an audio stream through the system chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, song.getUri());
                intent.setType("audio/*");
                activity.startActivity(Intent.createChooser(intent, activity.getString(R.string.share)));
                return true;
            }
            case R.id.action_trim: {
                // Launches an external app by its package name through AppUtils.
                AppUtils.openApp(activity, "com.ralroza.musiccutter");
                return true;
            }
            default:
                return false;
        }
    }

    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }

    /**
     * Shows a text-field dialog for a new playlist name. names holds the existing playlist names
     * used for duplicate checks.
     */
    public final void showNewPlaylistDialog(List<String> names, List<Song> songs) {
        // OK gets a null listener here and is rewired after show(), because a builder button
        // listener always dismisses the dialog. The custom listener lets savePlaylist keep the
        // dialog open on an invalid name.
        AlertDialog dialog = new MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.new_playlist)
                .setView(R.layout.dialog_edit_text)
                .setPositiveButton(R.string.ok, null)
                .setNegativeButton(R.string.cancel, (d, which) -> d.cancel())
                .show();

        // These lookups work only after show() has inflated the layout set on the builder.
        final TextInputLayout layout = dialog.findViewById(R.id.text_input_layout);
        final EditText editText = dialog.findViewById(R.id.edit_text);

        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Validates on every keystroke, using the untrimmed text, so the error appears or
                // clears while typing.
                validatePlaylistName(names, layout, s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // getButton returns the button only after show(), which is why this wiring follows the
        // show() call.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                v -> savePlaylist(
                        editText, names, layout, songs, dialog, v
                )
        );
    }
}
