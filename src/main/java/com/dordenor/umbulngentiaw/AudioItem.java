package com.dordenor.umbulngentiaw;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {
    /**
     * The kind of a track. The track-types array names it by the constant's name in lower case:
     * asset, local_file, remote_file or live_stream.
     */
    public enum Type {
        ASSET,
        LOCAL_FILE,
        REMOTE_FILE,
        LIVE_STREAM;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }

        public static Type parse(String word) {
            return valueOf(word.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    /**
     * An asset's path within the playlist's folder, a local file's path, or a remote URL.
     */
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type = Type.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return new AudioItem("", "", "", Type.ASSET);
    }

    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * Only a remote file can be downloaded to the cache; a live stream has no end.
     */
    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    /**
     * Two items are the same track when they are of one kind and their normalized URIs are equal
     * ignoring case; titles and metadata may differ.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && a.type == b.type
                && normalizeUrl(a.uri).equalsIgnoreCase(normalizeUrl(b.uri));
    }

    /**
     * Trims the URL and drops trailing slashes, so "http://host/" and "http://host" compare
     * equal; null gives "".
     */
    public static String normalizeUrl(String url) {
        String result = (url != null) ? url.trim() : "";
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        final AudioItem other = (AudioItem) o;
        return type == other.type && ObjectUtil.equal(uri, other.uri) && ObjectUtil.equal(title, other.title)
                && ObjectUtil.equal(description, other.description) && ObjectUtil.equal(artist, other.artist)
                && ObjectUtil.equal(album, other.album) && ObjectUtil.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return (uri != null) ? uri.hashCode() : 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            final AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.uri = in.readString();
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
