package com.mivorio.dev729177.app931464;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track, sound or station of a Playlist. Items come from the playlist builders (the
 * R.array.*_track_* resources or the tracks read from an expandable entry's URL).
 */
public class AudioItem implements Parcelable {

    /**
     * What the uri names. The names are the values of the R.array.*_track_types arrays.
     */
    public enum TrackType {
        /** A file under assets/, relative to the playlist's audioFolder when that is set. */
        ASSET_FILE,
        /** The http(s) URL of an audio file, which the cache may download. */
        AUDIO_URL,
        /** The URL of a live stream (a radio station). */
        LIVE_STREAM,
        /** The URL of a playlist file (M3U or PLS) whose tracks replace this entry. */
        EXPANDABLE;

        public boolean isLiveStream() {
            return this == LIVE_STREAM;
        }
    }

    /** Matches no item, so screens can use it where no item is current. */
    private static final AudioItem EMPTY = new AudioItem(TrackType.ASSET_FILE, "", "", "");

    public String title;
    public String artist;
    public String album;
    public String year;
    public String description;
    public String uri;
    public TrackType type;

    AudioItem(TrackType type, String uri, String title, String description) {
        this.type = type;
        this.uri = uri;
        this.title = title;
        this.description = description;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET_FILE;
    }

    public boolean isDownloadable() {
        return type == TrackType.AUDIO_URL;
    }

    /**
     * True when the uri is a network address worth sharing (files and streams, not assets).
     */
    public boolean hasShareableUri() {
        return type == TrackType.AUDIO_URL || type == TrackType.LIVE_STREAM;
    }

    /**
     * Same track: same kind and same uri. The empty item matches nothing.
     */
    public boolean matches(AudioItem other) {
        // The empty item is recognised by identity, not by its fields.
        return other != null && this != EMPTY && other != EMPTY
                && type == other.type && TextUtils.equals(uri, other.uri);
    }

    /**
     * Null-safe: two nulls are the same, a null and an item are not.
     */
    public static boolean areSame(AudioItem a, AudioItem b) {
        // Because of a == b, areSame(empty(), empty()) is true, although matches() is false for
        // the empty item.
        return a == b || (a != null && a.matches(b));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order must match the read order in createFromParcel. The type must not be null
        // here.
        out.writeString(type.name());
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments from left to right, so these reads follow the order of
            // type, uri, title, description.
            AudioItem item = new AudioItem(TrackType.valueOf(in.readString()), in.readString(),
                    in.readString(), in.readString());
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
