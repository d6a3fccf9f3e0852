package app.core.music.loader;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.ralroza.musicplayer.MainApplication;
import com.ralroza.musicplayer.R;
import com.ralroza.musicplayer.model.Playlist;
import com.ralroza.musicplayer.model.Song;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.Reader;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import app.music.callback.Cancellable;

/**
 * The store of the playlists and the favorites, kept as JSON in the app's files so they outlive
 * the process. The favorites are the one flagged playlist, named after R.string.favorite; it
 * always exists, and deleting it only empties it. Callers get copies, change them and hand them
 * back through updatePlaylist. Loaders read from background threads, so every access locks.
 */
public class PlaylistManager {
    public static PlaylistManager instance;
    public final File file;
    public final List<Playlist> playlists = new ArrayList<>();
    public final String favoriteName;

    public PlaylistManager(Context context) {
        file = new File(context.getFilesDir(), "playlists.json");
        favoriteName = context.getString(R.string.favorite);
        if (file.exists()) {
            try (Reader reader = new FileReader(file)) {
                List<Playlist> saved = MainApplication.getGson().fromJson(reader,
                        new TypeToken<List<Playlist>>() {
                        }.getType());
                if (saved != null) playlists.addAll(saved);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        if (findFavorites() == null) {
            Playlist favorites = new Playlist();
            favorites.favorite = true;
            favorites.name = favoriteName;
            favorites.id = nextId();
            playlists.add(favorites);
        }
    }

    public static synchronized PlaylistManager getInstance() {
        if (instance == null) {
            instance = new PlaylistManager(MainApplication.getAppContext());
        }
        return instance;
    }

    /**
     * Every playlist, the favorites included; stops early once the caller is cancelled.
     */
    public synchronized List<Playlist> getPlaylists(Cancellable cancellable) {
        List<Playlist> result = new ArrayList<>();
        for (Playlist playlist : playlists) {
            if (cancellable.isCancelled()) break;
            result.add(copy(playlist));
        }
        return result;
    }

    public synchronized Playlist getPlaylist(int id) {
        int index = indexOf(id);
        return index == -1 ? null : copy(playlists.get(index));
    }

    /**
     * Names of the user's own playlists, the favorites left out, mapped to their ids.
     */
    public synchronized HashMap<String, Integer> getPlaylistIds() {
        HashMap<String, Integer> ids = new HashMap<>();
        for (Playlist playlist : playlists) {
            if (!playlist.isFavorite()) ids.put(playlist.getName(), playlist.getId());
        }
        return ids;
    }

    public synchronized List<String> getPlaylistNames() {
        return new ArrayList<>(getPlaylistIds().keySet());
    }

    /**
     * Gives the playlist the next free id and stores a copy of it.
     */
    public synchronized void insertPlaylist(Playlist playlist) {
        playlist.id = nextId();
        playlists.add(copy(playlist));
        save();
    }

    public synchronized void updatePlaylist(Playlist playlist) {
        int index = indexOf(playlist.getId());
        if (index != -1) {
            playlists.set(index, copy(playlist));
            save();
        }
    }

    public synchronized void deletePlaylist(Playlist playlist) {
        int index = indexOf(playlist.getId());
        if (index == -1) return;
        if (playlists.get(index).isFavorite()) {
            playlists.get(index).getSongDetails().clear();
        } else {
            playlists.remove(index);
        }
        save();
    }

    public synchronized boolean isFavorite(Song song) {
        return findFavorites().getSongDetails().contains(song);
    }

    public synchronized void addFavorite(Song song) {
        if (!isFavorite(song)) {
            findFavorites().getSongDetails().add(song);
            save();
        }
    }

    public synchronized void removeFavorite(Song song) {
        if (findFavorites().getSongDetails().remove(song)) save();
    }

    /**
     * Takes a song that left the media library out of every playlist. A playlist it leaves empty
     * is deleted, as when its last song is removed by hand.
     */
    public synchronized void removeSong(Song song) {
        for (int i = playlists.size() - 1; i >= 0; i--) {
            Playlist playlist = playlists.get(i);
            if (playlist.getSongDetails().remove(song) && playlist.isEmpty() && !playlist.isFavorite()) {
                playlists.remove(i);
            }
        }
        save();
    }

    public final Playlist findFavorites() {
        for (Playlist playlist : playlists) {
            if (playlist.isFavorite()) return playlist;
        }
        return null;
    }

    public final int indexOf(int id) {
        for (int i = 0; i < playlists.size(); i++) {
            if (playlists.get(i).getId() == id) return i;
        }
        return -1;
    }

    public final int nextId() {
        int id = 1;
        for (Playlist playlist : playlists) {
            id = Math.max(id, playlist.getId() + 1);
        }
        return id;
    }

    public final Playlist copy(Playlist playlist) {
        Playlist copy = new Playlist();
        copy.id = playlist.id;
        copy.name = playlist.name;
        copy.favorite = playlist.favorite;
        copy.setSongs(playlist.getSongDetails());
        return copy;
    }

    public final void save() {
        try (Writer writer = new FileWriter(file)) {
            MainApplication.getGson().toJson(playlists, writer);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
