package app.music.loader;

import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.MediaStore;

import com.ralroza.musicplayer.MainApplication;
import com.ralroza.musicplayer.model.Song;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.music.callback.ResultCallback;

/**
 * Loads the library's music on a background thread, sorted as the lists show it, and hands it to
 * the callback on the main thread. The whole library gets the empty entry first, which the songs
 * list draws as its shuffle row. Subclasses narrow the query to an album, artist or folder.
 */
public class SongLoader extends AsyncTask<Void, Void, List<Song>> {
    public final ResultCallback<List<Song>> callback;
    public final String selection;
    public final String[] selectionArgs;

    public SongLoader(ResultCallback<List<Song>> cb) {
        this(null, null, cb);
    }

    public SongLoader(String selection, String[] selectionArgs, ResultCallback<List<Song>> cb) {
        this.selection = selection;
        this.selectionArgs = selectionArgs;
        this.callback = cb;
    }

    @Override
    public List<Song> doInBackground(Void... voids) {
        List<Song> songs = loadSongs();
        if (!songs.isEmpty()) {
            songs.add(0, new Song());
        }
        return songs;
    }

    /**
     * The music rows that match the selection, sorted by Song.compareTo. A cancel stops the scan
     * and keeps what was read.
     */
    public final List<Song> loadSongs() {
        List<Song> songs = new ArrayList<>();
        String where = MediaStore.Audio.Media.IS_MUSIC + "=1"
                + (selection == null ? "" : " AND " + selection);
        try (Cursor cursor = MainApplication.getAppContentResolver().query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.ARTIST,
                        MediaStore.Audio.Media.ALBUM,
                        MediaStore.Audio.Media.DURATION,
                        MediaStore.Audio.Media.SIZE,
                        MediaStore.Audio.Media.DATA
                }, where, selectionArgs, null)) {
            while (cursor != null && cursor.moveToNext() && !isCancelled()) {
                songs.add(new Song(cursor.getLong(0), cursor.getString(1), cursor.getString(2),
                        cursor.getString(3), cursor.getInt(4), cursor.getLong(5), cursor.getString(6)));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Collections.sort(songs);
        return songs;
    }

    @Override
    public void onPostExecute(List<Song> songs) {
        if (callback != null) callback.onResult(songs);
    }
}
