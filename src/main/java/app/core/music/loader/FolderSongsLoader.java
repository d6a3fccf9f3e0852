package app.core.music.loader;

import android.os.Build;
import android.provider.MediaStore;

import com.ralroza.musicplayer.model.Folder;
import com.ralroza.musicplayer.model.Song;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.music.callback.ResultCallback;
import app.music.loader.SongLoader;

/**
 * Loads the songs directly in one folder, as FolderLoader counted them: by RELATIVE_PATH from
 * Android Q on, and by the file's parent directory before it.
 */
public class FolderSongsLoader extends SongLoader {
    public final Folder folder;

    public FolderSongsLoader(Folder folder, ResultCallback<List<Song>> cb) {
        super(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q
                        ? MediaStore.Audio.Media.RELATIVE_PATH + "=?" : MediaStore.Audio.Media.DATA + " like ?",
                new String[]{Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q ? folder.getPath() : folder.getPath() + "/%"},
                cb);
        this.folder = folder;
    }

    @Override
    public List<Song> doInBackground(Void... voids) {
        List<Song> songs = loadSongs();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            // The pattern also matches subfolders, whose songs belong to folders of their own.
            List<Song> direct = new ArrayList<>();
            for (Song song : songs) {
                if (folder.getPath().equals(new File(song.getPath()).getParent())) direct.add(song);
            }
            return direct;
        }
        return songs;
    }
}
