/*
 * Loads the device's albums from MediaStore off the main thread and delivers them to a callback.
 * doInBackground reads every album row and keeps those with at least one song. For each kept album
 * it calls findAlbumSongUri to pick one song's content Uri. onPostExecute then hands the list to
 * the callback on the UI thread. A failed query yields an empty or partial list rather than an
 * error.
 */
package app.music.loader;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import app.music.callback.ResultCallback;
import com.ralroza.musicplayer.MainApplication;
import com.ralroza.musicplayer.model.Album;

import java.util.ArrayList;
import java.util.List;

public class AlbumLoader extends AsyncTask<Void, Void, List<Album>> {
    public final ResultCallback<List<Album>> callback;

    public AlbumLoader(ResultCallback<List<Album>> cb) {
        callback = cb;
    }

    @Override
    public List<Album> doInBackground(Void... voids) {
        final List<Album> albums = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = MainApplication.getAppContentResolver().query(
                    MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Albums._ID,
                            MediaStore.Audio.Albums.ARTIST,
                            MediaStore.Audio.Albums.ALBUM,
                            MediaStore.Audio.Albums.NUMBER_OF_SONGS
                    },
                    null, null, null);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int idIndex = cursor.getColumnIndex(MediaStore.Audio.Albums._ID);
                    int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
                    int albumIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
                    int songCountIndex = cursor.getColumnIndex(MediaStore.Audio.Albums.NUMBER_OF_SONGS);
                    // Any exception inside this loop, such as a missing column making
                    // getColumnIndex return -1, is printed by the catch below, and the albums
                    // gathered so far are returned.
                    while (cursor.moveToNext()) {
                        // On cancel the loop stops early; AsyncTask then calls onCancelled instead
                        // of onPostExecute, so the partial list never reaches the callback.
                        if (isCancelled()) break;
                        final int count = cursor.getInt(songCountIndex);
                        // Albums whose NUMBER_OF_SONGS is 0 add nothing to the list.
                        if (count > 0) {
                            final int id = cursor.getInt(idIndex);
                            final String name = cursor.getString(albumIndex);
                            final String artist = cursor.getString(artistIndex);
                            // Runs a second full query over all music rows for each kept album.
                            final Uri uri = findAlbumSongUri(id);
                            albums.add(new Album(id, name, artist, uri, count));
                        }
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return albums;
    }

    /**
     * Returns the content Uri of the first music row whose ALBUM_ID equals id, e.g. song 42 gives
     * EXTERNAL_CONTENT_URI with /42 appended. Returns null when no row matches, the cursor is
     * null, or the query throws; the finally block closes the cursor in every case.
     */
    public final Uri findAlbumSongUri(int id) {
        Cursor cursor = null;
        try {
            cursor = MainApplication.getAppContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.ALBUM_ID,
                    }, MediaStore.Audio.Media.IS_MUSIC + "=1",
                    null, null);
            if (cursor != null) {
                int albumIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID);
                while (cursor.moveToNext()) {
                    if (id == cursor.getInt(albumIdIndex)) {
                        final int songId = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID));
                        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);
                    }
                }
            }
        } catch (Exception e) { e.printStackTrace(); } finally {
            try {
                if (cursor != null) {
                    cursor.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public void onPostExecute(List<Album> albums) {
        // A null list is replaced by an empty one so the callback never receives null.
        if (callback != null)
            callback.onResult(albums != null ? albums : new ArrayList<Album>());
    }
}
