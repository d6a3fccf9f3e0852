/*
 * Narrows the song query to one artist by binding its id as the selection argument, and returns
 * the sorted songs as they are.
 */
package app.core.music.loader;

import android.provider.MediaStore;

import com.ralroza.musicplayer.model.Artist;
import com.ralroza.musicplayer.model.Song;

import java.util.List;

import app.music.callback.ResultCallback;
import app.music.loader.SongLoader;

/**
 * Loads the songs of one artist.
 */
public class ArtistSongsLoader extends SongLoader {
    public ArtistSongsLoader(Artist artist, ResultCallback<List<Song>> cb) {
        super(MediaStore.Audio.Media.ARTIST_ID + "=?", new String[]{String.valueOf(artist.getId())}, cb);
    }

    /**
     * Overridden so the empty shuffle entry that the whole-library list gets is not added here.
     */
    @Override
    public List<Song> doInBackground(Void... voids) {
        return loadSongs();
    }
}
