/*
 * Narrows the song query to one album by binding its id as the selection argument, and returns the
 * sorted songs as they are.
 */
package app.core.music.loader;

import android.provider.MediaStore;

import com.ralroza.musicplayer.model.Album;
import com.ralroza.musicplayer.model.Song;

import java.util.List;

import app.music.callback.ResultCallback;
import app.music.loader.SongLoader;

/**
 * Loads the songs of one album.
 */
public class AlbumSongsLoader extends SongLoader {
    public AlbumSongsLoader(Album album, ResultCallback<List<Song>> cb) {
        super(MediaStore.Audio.Media.ALBUM_ID + "=?", new String[]{String.valueOf(album.getId())}, cb);
    }

    /**
     * Overridden so the empty shuffle entry that the whole-library list gets is not added here.
     */
    @Override
    public List<Song> doInBackground(Void... voids) {
        return loadSongs();
    }
}
