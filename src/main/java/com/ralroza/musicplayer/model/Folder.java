/*
 * Keeps a folder's path, cover uris and count in final fields and carries them across a Parcel.
 * writeToParcel writes the path, the uri array and then the count, and the Parcel constructor
 * reads them back in that same order. Folders sort by the path's last segment ignoring case, then
 * by the full path. Equality also compares count and uris while the hash uses only the path, which
 * stays consistent because equal folders always share a path.
 */
package com.ralroza.musicplayer.model;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.NonNull;

import java.util.Arrays;

/**
 * A folder that holds music. The path is the media library's RELATIVE_PATH (e.g. "Music/Rock/")
 * from Android Q on, and the directory path before it.
 */
public class Folder implements Parcelable, Comparable<Folder> {
    public final String path;
    public final Uri[] uris;
    public final int count;

    public Folder(String path, Uri[] uris, int count) {
        this.path = path;
        this.uris = uris;
        this.count = count;
    }

    public Folder(Parcel in) {
        // The reads must follow writeToParcel's order, since a Parcel keeps no field names.
        this(in.readString(), in.createTypedArray(Uri.CREATOR), in.readInt());
    }

    public String getPath() {
        return path;
    }

    /**
     * The last segment of the path: "Music/Rock/" gives "Rock".
     */
    public String getDisplayName() {
        // Only one trailing slash is dropped, so "Music/Rock/" becomes "Music/Rock", lastIndexOf
        // gives 5 and the name starts at 6; a path with no slash gives -1 + 1 = 0, the whole path.
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        return trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    public Uri[] getCoverUris() {
        return uris;
    }

    public int getCount() {
        return count;
    }

    @Override
    public int compareTo(Folder other) {
        int result = String.CASE_INSENSITIVE_ORDER.compare(getDisplayName(), other.getDisplayName());
        // Two folders both named "Rock" under different parents fall back to their paths, so
        // compareTo returns 0 only for equal paths.
        return result != 0 ? result : path.compareTo(other.path);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Folder)) {
            return false;
        }
        Folder other = (Folder) o;
        return path.equals(other.path) && count == other.count && Arrays.equals(uris, other.uris);
    }

    @Override
    public int hashCode() {
        return path.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(@NonNull Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeTypedArray(uris, flags);
        dest.writeInt(count);
    }

    public static final Creator<Folder> CREATOR = new Creator<Folder>() {
        @Override
        public Folder createFromParcel(Parcel in) {
            return new Folder(in);
        }

        @Override
        public Folder[] newArray(int size) {
            return new Folder[size];
        }
    };
}
