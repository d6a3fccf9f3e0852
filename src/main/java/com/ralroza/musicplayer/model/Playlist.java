/*
 * Holds a mutable playlist, made of an id, a name, a favorite flag and a song list, and carries it
 * across a Parcel. It is written as id, name, the flag as 1 or 0, then the songs as a typed list
 * that the Parcel constructor reads back with Song.CREATOR. Playlists sort by name ignoring case,
 * with a null name counted as empty. Equality compares all four fields while the hash uses only
 * the id, which stays consistent because equal playlists share an id.
 */
package com.ralroza.musicplayer.model;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A named list of songs. The favorites are the one playlist with the favorite flag; the store
 * keeps it apart from the others.
 */
public class Playlist implements Parcelable, Comparable<Playlist> {
    public int id;
    public String name;
    public boolean favorite;
    /**
     * Created up front so the Parcel constructor has a list for readTypedList to fill and isEmpty
     * has a list to check.
     */
    public List<Song> songs = new ArrayList<>();

    public Playlist() {
    }

    public Playlist(Parcel in) {
        id = in.readInt();
        name = in.readString();
        // The flag arrives as the int that writeToParcel wrote: 1 for true, 0 for false.
        favorite = in.readInt() != 0;
        in.readTypedList(songs, Song.CREATOR);
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * The live list: callers add to and remove from it, then save the playlist.
     */
    public List<Song> getSongDetails() {
        return songs;
    }

    public void setSongs(List<Song> songs) {
        // Copies the given list, so later changes to the caller's list do not reach this playlist,
        // unlike changes made through getSongDetails.
        this.songs = new ArrayList<>(songs);
    }

    public boolean isFavorite() {
        return favorite;
    }

    public boolean isEmpty() {
        return songs.isEmpty();
    }

    @Override
    public int compareTo(Playlist other) {
        // A null name compares as "", so an unnamed playlist sorts before any named one.
        return String.CASE_INSENSITIVE_ORDER.compare(name == null ? "" : name,
                other.name == null ? "" : other.name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Playlist)) {
            return false;
        }
        Playlist other = (Playlist) o;
        return id == other.id && favorite == other.favorite && Objects.equals(name, other.name)
                && songs.equals(other.songs);
    }

    @Override
    public int hashCode() {
        return id;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeInt(id);
        dest.writeString(name);
        dest.writeInt(favorite ? 1 : 0);
        dest.writeTypedList(songs);
    }

    public static final Creator<Playlist> CREATOR = new Creator<Playlist>() {
        @Override
        public Playlist createFromParcel(Parcel in) {
            return new Playlist(in);
        }

        @Override
        public Playlist[] newArray(int size) {
            return new Playlist[size];
        }
    };
}
