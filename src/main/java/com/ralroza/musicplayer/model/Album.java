/*
 * An immutable album value that can pass between screens in a Parcel. Fields are written and read
 * back in one fixed order (id, name, artist, uri, count), and writeToParcel and the Parcel
 * constructor must keep that order the same. Sorting goes by name with case ignored, equality
 * compares every field, and hashing uses only the id.
 */
package com.ralroza.musicplayer.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * An album of the media library. Its cover is the picture embedded in one of its songs, whose Uri
 * the loader hands in.
 */
public class Album implements Parcelable, Comparable<Album> {
    public final int id;
    public final String name;
    public final String artist;
    public final Uri uri;
    public final int count;

    public Album(int id, String name, String artist, Uri uri, int count) {
        this.id = id;
        this.name = name;
        this.artist = artist;
        this.uri = uri;
        this.count = count;
    }

    public Album(Parcel in) {
        // Reads must follow writeToParcel's order exactly; the Uri's class loader is needed to
        // rebuild it.
        this(in.readInt(), in.readString(), in.readString(), in.readParcelable(Uri.class.getClassLoader()),
                in.readInt());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return name;
    }

    public String getArtist() {
        return artist;
    }

    public Uri getArtUri() {
        return uri;
    }

    public Uri getCoverUri() {
        return uri;
    }

    @Override
    public int compareTo(Album other) {
        // Null names sort as empty strings, so they come first; "abba" and "ABBA" compare as
        // equal.
        return String.CASE_INSENSITIVE_ORDER.compare(name == null ? "" : name,
                other.name == null ? "" : other.name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Album)) {
            return false;
        }
        Album other = (Album) o;
        return id == other.id && count == other.count && Objects.equals(name, other.name)
                && Objects.equals(artist, other.artist) && Objects.equals(uri, other.uri);
    }

    @Override
    public int hashCode() {
        // Equal albums always share an id, so hashing on id alone agrees with equals; albums that
        // differ only in count get the same hash but stay unequal.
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
        dest.writeString(artist);
        // writeParcelable records a null Uri too, and readParcelable gives it back as null.
        dest.writeParcelable(uri, flags);
        dest.writeInt(count);
    }

    /**
     * Android uses this to rebuild albums from a Parcel, one at a time or as arrays.
     */
    public static final Creator<Album> CREATOR = new Creator<Album>() {
        @Override
        public Album createFromParcel(Parcel in) {
            return new Album(in);
        }

        @Override
        public Album[] newArray(int size) {
            return new Album[size];
        }
    };
}
