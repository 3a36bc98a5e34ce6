/*
 * An immutable track description built through Builder and passed between components as a
 * Parcelable. The url is the track's identity: hashCode uses only the url, isSameAs compares only
 * urls, and equals compares every field. A Builder left untouched yields an item with url "" and
 * type REMOTE_FILE.
 */
package com.mivorio.dev453956.app913139;

import android.os.Parcel;
import android.os.Parcelable;

/** One track of a playlist: a podcast episode, a stream or a bundled file. */
public class AudioItem implements Parcelable {

    /**
     * isRemote counts REMOTE_FILE and LIVE_STREAM as remote. The other types are opened locally by
     * the player.
     */
    public enum Type {
        ASSET,
        LOCAL_FILE,
        RESOURCE,
        REMOTE_FILE,
        LIVE_STREAM,
        /** An RSS feed whose episodes take its place when the playlist is expanded. */
        PODCAST_FEED;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /**
     * Built from a default Builder, so its url is "", its type is REMOTE_FILE, its duration is 0
     * and its other strings are null.
     */
    private static final AudioItem EMPTY = new Builder().build();

    /** Where the track is played from; also its key in the audio cache. */
    public final String url;
    public final String title;
    public final String description;
    public final String album;
    public final String artist;
    /** Publication date as the feed gives it. */
    public final String pubDate;
    /** Length in seconds; 0 when unknown. */
    public final int duration;
    public final Type type;

    public static class Builder {
        /**
         * Starts as "" so that url is non-null unless a caller sets it to null. equals, hashCode
         * and isSameAs all call methods on url.
         */
        public String file = "";
        public String title;
        public String description;
        public String album;
        public String artist;
        public String pubDate;
        public int duration;
        public Type type = Type.REMOTE_FILE;

        public AudioItem build() {
            return new AudioItem(file, title, description, album, artist, pubDate, duration, type);
        }
    }

    private AudioItem(String url, String title, String description, String album, String artist, String pubDate, int duration, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.album = album;
        this.artist = artist;
        this.pubDate = pubDate;
        this.duration = duration;
        this.type = type;
    }

    /** The shared item that stands for "no track"; its url is "". */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isRemote() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    public boolean isAssetFile() {
        return type == Type.ASSET;
    }

    public boolean isLocalFile() {
        return type == Type.LOCAL_FILE;
    }

    public boolean isResourceFile() {
        return type == Type.RESOURCE;
    }

    /** The same track: the same non-empty url. */
    public boolean isSameAs(AudioItem other) {
        // An empty url never matches. Two empty items are therefore not the same track, even
        // though equals calls them equal.
        return other != null && url.length() > 0 && url.equals(other.url);
    }

    @Override
    public boolean equals(Object object) {
        if (!(object instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) object;
        // Two items with the same url but different titles are unequal yet share a hash code,
        // which keeps equals and hashCode consistent.
        return url.equals(other.url) && EqualityUtils.areEqual(title, other.title)
                && EqualityUtils.areEqual(description, other.description) && EqualityUtils.areEqual(album, other.album)
                && EqualityUtils.areEqual(artist, other.artist) && EqualityUtils.areEqual(pubDate, other.pubDate)
                && duration == other.duration && type == other.type;
    }

    @Override
    public int hashCode() {
        return url.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(pubDate);
        out.writeInt(duration);
        // The type is written as its name. Type.valueOf in CREATOR throws on a name that is not in
        // the enum.
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the reads happen in the constructor's
            // order. This is the same order writeToParcel writes them in, and the two must change
            // together.
            return new AudioItem(in.readString(), in.readString(), in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readInt(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
