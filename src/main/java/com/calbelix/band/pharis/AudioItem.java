package com.calbelix.band.pharis;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;

/**
 * One track of a playlist. The type is one of the TYPE_* values, as in the app's track types
 * array. It is Parcelable, so the activity can keep one in its saved state and a service can get
 * one as an extra.
 */
public class AudioItem implements Parcelable {
    /** A file in the assets, relative to the playlist folder when there is one. */
    public static final String TYPE_ASSET = "asset";
    /** A remote audio file. */
    public static final String TYPE_URL = "url";
    /** A live stream. */
    public static final String TYPE_STREAM = "stream";
    /** An .m3u list, in the assets or at a url, whose entries become tracks when expanded. */
    public static final String TYPE_PLAYLIST = "playlist";

    private static final AudioItem EMPTY = new AudioItem("", "", "", TYPE_ASSET);

    public String title;
    public String description;
    public String url;
    public String album = "";
    public String artist = "";
    public String year = "";
    public String type;
    /**
     * Fixed from the type given to the constructor; a later change of type leaves it as it was.
     */
    public final StreamInfo streamInfo;

    public static class StreamInfo {
        private final boolean live;

        StreamInfo(boolean live) {
            this.live = live;
        }

        public boolean isLive() {
            return live;
        }
    }

    public AudioItem(String url, String title, String description, String type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
        this.streamInfo = new StreamInfo(TYPE_STREAM.equals(type));
    }

    /**
     * The url means something to others only when the track is not a local asset.
     */
    public boolean shouldShowUrl() {
        return !isLocalAsset();
    }

    /**
     * Only a remote file can be downloaded to the cache; a live stream never ends.
     */
    public boolean isCacheable() {
        // Only TYPE_URL qualifies; an asset, stream or playlist does not.
        return TYPE_URL.equals(type) && !streamInfo.isLive();
    }

    public boolean isLocalAsset() {
        return TYPE_ASSET.equals(type);
    }

    /**
     * One shared empty item, which matches no track of a playlist.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Two items are the same track when their urls are the same after normalizing, ignoring case.
     */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a == b || (a != null && b != null &&
                normalizeUrl(a.url).equalsIgnoreCase(normalizeUrl(b.url)));
    }

    /**
     * Trims the url and resolves its "." and ".." segments. Null becomes "", and a url that is no
     * valid URI is only trimmed.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return "";
        }

        String trimmed = url.trim();

        try {
            return new URI(trimmed).normalize().toString();
        } catch (URISyntaxException e) {
            return trimmed;
        }
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }

        AudioItem item = (AudioItem)other;

        // Unlike isSameTrack, every parcelled field must match exactly; TextUtils.equals treats
        // two nulls as equal. streamInfo follows type and is left out.
        return TextUtils.equals(url, item.url) && TextUtils.equals(title, item.title) &&
                TextUtils.equals(description, item.description) && TextUtils.equals(type, item.type) &&
                TextUtils.equals(album, item.album) && TextUtils.equals(artist, item.artist) &&
                TextUtils.equals(year, item.year);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal items hash alike; null fields are allowed.
        return Arrays.hashCode(new Object[] {url, title, description, type, album, artist, year});
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order must match createFromParcel: the four constructor values first, then album,
        // artist, year.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the reads fill url, title, description,
            // type in order; the constructor rebuilds streamInfo from type.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), in.readString());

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
}
