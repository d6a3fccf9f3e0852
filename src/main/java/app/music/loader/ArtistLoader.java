/*
 * Loads the device's artists from MediaStore on a background thread and reports them through a
 * callback on the UI thread. Each artist row with a positive track count becomes an Artist
 * carrying one sample song Uri. That Uri comes from findArtistSongUri, which scans the music rows
 * for a matching ARTIST_ID. Errors are printed and leave the list empty or partial.
 */
package app.music.loader;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.provider.MediaStore;

import app.music.callback.ResultCallback;
import com.ralroza.musicplayer.MainApplication;
import com.ralroza.musicplayer.model.Artist;

import java.util.ArrayList;
import java.util.List;

public class ArtistLoader extends AsyncTask<Void, Void, List<Artist>> {
    public final ResultCallback<List<Artist>> callback;

    public ArtistLoader(ResultCallback<List<Artist>> cb) {
        callback = cb;
    }

    @Override
    public List<Artist> doInBackground(Void... voids) {
        final List<Artist> artists = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = MainApplication.getAppContentResolver().query(
                    MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Artists._ID,
                            MediaStore.Audio.Artists.ARTIST,
                            MediaStore.Audio.Artists.NUMBER_OF_TRACKS
                    },
                    null, null, null);
            // A null cursor from query, or one with no rows, leaves the list empty.
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    int idIndex = cursor.getColumnIndex(MediaStore.Audio.Artists._ID);
                    int artistIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST);
                    int trackIndex = cursor.getColumnIndex(MediaStore.Audio.Artists.NUMBER_OF_TRACKS);
                    while (cursor.moveToNext()) {
                        // Stopping here on cancel is enough, because a cancelled AsyncTask skips
                        // onPostExecute and so the callback.
                        if (isCancelled()) break;
                        final int count = cursor.getInt(trackIndex);
                        // Artists whose NUMBER_OF_TRACKS is 0 are skipped.
                        if (count > 0) {
                            final int id = cursor.getInt(idIndex);
                            final String name = cursor.getString(artistIndex);
                            // One extra query over all music rows per kept artist; a null Uri is
                            // stored when no song matches.
                            final Uri uri = findArtistSongUri(id);
                            artists.add(new Artist(id, name, uri, count));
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
        return artists;
    }

    /**
     * Scans every music row with IS_MUSIC=1 and returns the Uri of the first whose ARTIST_ID
     * equals id, built by appending that row's _ID to EXTERNAL_CONTENT_URI. Returns null when none
     * matches or the query fails. No sort order is passed, so the provider's default order decides
     * which song is picked.
     */
    public final Uri findArtistSongUri(int id) {
        Cursor cursor = null;
        try {
            cursor = MainApplication.getAppContentResolver().query(
                    MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                    new String[]{
                            MediaStore.Audio.Media._ID,
                            MediaStore.Audio.Media.ARTIST_ID,
                    }, MediaStore.Audio.Media.IS_MUSIC + "=1",
                    null, null);
            if (cursor != null) {
                int artistIdIndex = cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST_ID);
                while (cursor.moveToNext()) {
                    if (id == cursor.getInt(artistIdIndex)) {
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
    public void onPostExecute(List<Artist> artists) {
        // Substitutes an empty list for null before calling back; with a null callback the result
        // is dropped.
        if (callback != null)
            callback.onResult(artists != null ? artists : new ArrayList<Artist>());
    }
}
