/*
 * Loads all playlists through PlaylistManager on a background thread and hands them to the
 * callback on the UI thread, substituting an empty list for null.
 */
package app.music.loader;

import android.os.AsyncTask;

import app.core.music.loader.PlaylistManager;
import app.music.callback.ResultCallback;
import com.ralroza.musicplayer.model.Playlist;

import java.util.ArrayList;
import java.util.List;

public class PlaylistLoader extends AsyncTask<Void, Void, List<Playlist>> {
    public final ResultCallback<List<Playlist>> callback;

    public PlaylistLoader(ResultCallback<List<Playlist>> cb) {
        callback = cb;
    }

    @Override
    public List<Playlist> doInBackground(Void... voids) {
        // Passes this task's isCancelled as a method reference, so the manager can check for
        // cancellation.
        return PlaylistManager.getInstance().getPlaylists(this::isCancelled);
    }

    @Override
    public void onPostExecute(List<Playlist> playlists) {
        if (callback != null)
            callback.onResult(playlists != null ? playlists : new ArrayList<Playlist>());
    }
}
