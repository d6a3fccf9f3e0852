package com.ralroza.musicplayer.model;

import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;
import android.provider.MediaStore;

import androidx.annotation.NonNull;

import com.ralroza.musicplayer.MainApplication;

import core.ads.AdManager;

/**
 * One audio row of the media library. Two kinds of rows are not songs: the empty entry (id -1),
 * drawn as the shuffle row, and ad placeholders, which carry their ad source and a negative id of
 * their own. Only real songs are parcelled and stored in playlists.
 */
public class Song implements Parcelable, Comparable<Song> {
    public static final long EMPTY_ID = -1;
    /**
     * Each placeholder takes the next id below the empty one, so SortedList tells them apart.
     */
    public static long nextPlaceholderId = EMPTY_ID - 1;

    public long id = EMPTY_ID;
    public String title;
    public String artist;
    public String album;
    public int duration;
    public long size;
    public String path;
    public transient AdManager source;

    /**
     * The empty entry that lists show as the shuffle row.
     */
    public Song() {
    }

    public Song(long id, String title, String artist, String album, int duration, long size, String path) {
        this.id = id;
        this.title = title;
        this.artist = artist;
        this.album = album;
        this.duration = duration;
        this.size = size;
        this.path = path;
    }

    public Song(Parcel in) {
        this(in.readLong(), in.readString(), in.readString(), in.readString(), in.readInt(),
                in.readLong(), in.readString());
    }

    public static Song createPlaceholder(AdManager source) {
        Song song = new Song();
        song.id = nextPlaceholderId--;
        song.source = source;
        return song;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public int getDuration() {
        return duration;
    }

    public long getSize() {
        return size;
    }

    public String getPath() {
        return path;
    }

    public Uri getUri() {
        return ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
    }

    /**
     * The cover is the picture embedded in the song's own file, which AudioCoverLoader reads.
     */
    public Uri getCoverUri() {
        return getUri();
    }

    public AdManager getSource() {
        return source;
    }

    public boolean isEmpty() {
        return id == EMPTY_ID;
    }

    public boolean isPlaceholder() {
        return source != null;
    }

    /**
     * Asks the media library whether the song's row is still there.
     */
    public boolean exists() {
        try (Cursor cursor = MainApplication.getAppContentResolver().query(getUri(),
                new String[]{MediaStore.Audio.Media._ID}, null, null, null)) {
            return cursor != null && cursor.moveToFirst();
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * The shuffle row sorts first, then titles ignoring case; equal titles keep id order.
     */
    @Override
    public int compareTo(Song other) {
        if (isEmpty() != other.isEmpty()) {
            return isEmpty() ? -1 : 1;
        }
        int result = String.CASE_INSENSITIVE_ORDER.compare(title == null ? "" : title,
                other.title == null ? "" : other.title);
        return result != 0 ? result : Long.compare(id, other.id);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Song && ((Song) o).id == id;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(id);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeLong(id);
        dest.writeString(title);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeInt(duration);
        dest.writeLong(size);
        dest.writeString(path);
    }

    public static final Creator<Song> CREATOR = new Creator<Song>() {
        @Override
        public Song createFromParcel(Parcel in) {
            return new Song(in);
        }

        @Override
        public Song[] newArray(int size) {
            return new Song[size];
        }
    };
}
