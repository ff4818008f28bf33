/*
 * Holds one playlist track as a parcelable value in final fields: its uri, text fields and source
 * type. Builder makes items with no artist, album or year. normalizePath and same compare tracks
 * by uri alone, while equals checks every field. Writing to and reading from a parcel use the same
 * field order, and the type travels as its enum name.
 */
package com.cydevia.laguarmada;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /**
     * Where a track comes from. These names are the ones the track types arrays use.
     */
    public enum Type {
        /** A file bundled in the app's assets. */
        ASSET,
        /** A file on a web server. */
        REMOTE,
        /** A live stream. */
        LIVE_STREAM,
        /** A podcast feed: an RSS URL that expands into its episodes. */
        PODCAST;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    public static class Builder {
        public String uri;
        public String title;
        public String description;
        /**
         * A build makes an asset track unless type is set.
         */
        public Type type = Type.ASSET;

        public AudioItem build() {
            // Artist, album and year are left null, unlike EMPTY, whose fields are all empty
            // strings.
            return new AudioItem(uri, title, description, null, null, null, type);
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", "", "", "", Type.ASSET);

    public final String uri;
    public final String title;
    public final String description;
    public final String artist;
    public final String album;
    public final String year;
    public final Type type;

    public AudioItem(String uri, String title, String description, String artist, String album, String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isRemote() {
        // Every type but ASSET counts, so live streams and podcast feeds are remote too.
        return type != Type.ASSET;
    }

    public boolean isWebLink() {
        // A null uri gives a null scheme, so the answer is false; http and https match in any
        // letter case.
        String scheme = uri != null ? Uri.parse(uri).getScheme() : null;
        return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme);
    }

    /**
     * The uri in a form for comparing: decoded, trimmed, without a trailing slash.
     */
    public static String normalizePath(String uri) {
        // Example: "a/b%20c// " decodes to "a/b c// ", trims to "a/b c//", then loses both
        // trailing slashes to give "a/b c".
        String path = Uri.decode(uri).trim();
        while (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        return path;
    }

    /**
     * Whether two items are the same track: both null, or their uris match.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Letter case is ignored, and an item whose uri is null matches nothing, not even itself.
        return a.uri != null && b.uri != null && normalizePath(a.uri).equalsIgnoreCase(normalizePath(b.uri));
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        return EqualsHelper.equal(uri, other.uri) && EqualsHelper.equal(title, other.title)
                && EqualsHelper.equal(description, other.description) && EqualsHelper.equal(artist, other.artist)
                && EqualsHelper.equal(album, other.album) && EqualsHelper.equal(year, other.year)
                && type == other.type;
    }

    @Override
    public int hashCode() {
        // Hashing the uri alone stays consistent with equals, because equal items always have
        // equal uris.
        return uri != null ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type goes in as its name. createFromParcel reads the fields back in this same order
        // and rebuilds the type with Type.valueOf, so both methods must change together.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
