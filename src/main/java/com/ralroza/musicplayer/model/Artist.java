/*
 * An immutable artist value that can pass between screens in a Parcel. Fields go in and come out
 * in one fixed order (id, name, uri, count), which writeToParcel and the Parcel constructor must
 * share. Sorting goes by name with case ignored, equality compares all four fields, and hashing
 * uses only the id.
 */
package com.ralroza.musicplayer.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * An artist of the media library, with the number of their songs and the Uri of one song whose
 * embedded picture stands for them.
 */
public class Artist implements Parcelable, Comparable<Artist> {
    public final int id;
    public final String name;
    public final Uri uri;
    public final int count;

    public Artist(int id, String name, Uri uri, int count) {
        this.id = id;
        this.name = name;
        this.uri = uri;
        this.count = count;
    }

    public Artist(Parcel in) {
        // Reads must follow writeToParcel's order exactly; the Uri's class loader is needed to
        // rebuild it.
        this(in.readInt(), in.readString(), in.readParcelable(Uri.class.getClassLoader()), in.readInt());
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public Uri getCoverUri() {
        return uri;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int compareTo(Artist other) {
        // Null names sort as empty strings, so they come first; case is ignored, so "abba" equals
        // "ABBA" here.
        return String.CASE_INSENSITIVE_ORDER.compare(name == null ? "" : name,
                other.name == null ? "" : other.name);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Artist)) {
            return false;
        }
        Artist other = (Artist) o;
        return id == other.id && count == other.count && Objects.equals(name, other.name)
                && Objects.equals(uri, other.uri);
    }

    @Override
    public int hashCode() {
        // Equal artists always share an id, so hashing on id agrees with equals; artists differing
        // only in count collide but stay unequal.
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
        dest.writeParcelable(uri, flags);
        dest.writeInt(count);
    }

    /**
     * Android uses this to rebuild artists from a Parcel, one at a time or as arrays.
     */
    public static final Creator<Artist> CREATOR = new Creator<Artist>() {
        @Override
        public Artist createFromParcel(Parcel in) {
            return new Artist(in);
        }

        @Override
        public Artist[] newArray(int size) {
            return new Artist[size];
        }
    };
}
