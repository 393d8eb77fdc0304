/*
 * Describes one playable track and how its URI is classified. A URI with no scheme names an asset,
 * an http or https URI names a remote file that may be cached, and the type tells live streams
 * from files and playlist files. Two items count as the same track when their URI and title match,
 * whatever their other fields. Items travel between components as Parcelables.
 */
package com.SymeVo.healty.uswa99dev;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: an asset under the playlist's folder, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {

    /**
     * The track types named by the screens' track_types arrays.
     */
    public enum Type {
        FILE,
        LIVE,
        PLAYLIST;

        public boolean isLiveStream() {
            return this == LIVE;
        }

        static Type fromName(String name) {
            // A missing name means FILE. Other names are trimmed and upper-cased in the US locale,
            // so " live " gives LIVE. A name that matches no constant makes valueOf throw
            // IllegalArgumentException.
            return name == null ? FILE : valueOf(name.trim().toUpperCase(java.util.Locale.US));
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE);

    public String uri;
    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean hasWebUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    /**
     * Assets are named relative to the playlist's folder; anything with a scheme is not one.
     */
    public boolean isAsset() {
        return uri != null && uri.length() > 0 && !uri.contains("://");
    }

    public boolean isCacheable() {
        return hasWebUri();
    }

    public boolean isSameItem(AudioItem other) {
        return areSame(this, other);
    }

    public static boolean areSame(AudioItem a, AudioItem b) {
        // Description, artist, album, year and type are not compared. A null item is never the
        // same as anything, not even another null.
        return a != null && b != null && equal(a.uri, b.uri) && equal(a.title, b.title);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        // The write order must match the reads in CREATOR. The type goes out as its constant name
        // and is restored with valueOf.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.type = Type.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
