package com.ixlerel.dev5820.app775610;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is ({@code uri}, an asset file name or an address), its texts
 * and its track type. Parcelable, so a screen can keep it in its saved state and hand it to
 * other components in an intent.
 */
public class AudioItem implements Parcelable {

    /** The track types the code tells apart, each named by its token in the track types array. */
    public enum TrackType {
        ASSET("asset"), FILE("file"), LIVE("live"), FEED("feed");

        final String token;

        TrackType(String token) {
            this.token = token;
        }

        /** True for a live stream, which has no end and is never cached. */
        public boolean isLive() {
            return this == LIVE;
        }

        /** The type whose token is {@code token}; throws IllegalArgumentException for any other. */
        static TrackType fromToken(String token) {
            for (TrackType type : values()) {
                if (type.token.equals(token)) {
                    return type;
                }
            }
            throw new IllegalArgumentException("Unknown track type: " + token);
        }
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    public String uri;
    public String title;
    public String description;
    public String album;
    public String artist;
    public String year;
    public TrackType source;

    public AudioItem(String uri, String title, String description, TrackType source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A sentinel that is the same as no item. */
    public static AudioItem empty() {
        return new AudioItem(null, "", "", TrackType.FILE);
    }

    /** True when both are the same track; false when either is null. */
    public static boolean isSame(AudioItem a, AudioItem b) {
        return a != null && a.isSameAs(b);
    }

    /** True when {@code other} is the same track, by its uri. */
    public boolean isSameAs(AudioItem other) {
        return other != null && uri != null && uri.equals(other.uri);
    }

    /** A bundled asset, opened at the playlist's folder. */
    public boolean isAsset() {
        return source == TrackType.ASSET;
    }

    /** A remote file that the offline cache can download. */
    public boolean isCacheable() {
        return source == TrackType.FILE && hasUri();
    }

    /** True when the track has a remote address that can be shared. */
    public boolean hasUri() {
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://"));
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
        out.writeString(source.name());
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }
}
