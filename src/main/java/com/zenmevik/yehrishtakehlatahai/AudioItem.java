package com.zenmevik.yehrishtakehlatahai;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: an asset file of the app, a remote file or a live stream.
 */
public class AudioItem implements Parcelable {
    /**
     * Where a track comes from; the names are the values of the track types resource array.
     */
    enum Source {
        /** A file in the app's assets, relative to the playlist folder */
        ASSET,
        /** A file on a web server */
        REMOTE,
        /** A live stream, which has no end and cannot be stored */
        LIVE;

        /**
         * @return True for a live stream
         */
        boolean isLive() {
            return this == LIVE;
        }

        /**
         * @param type A track type from the resources, e.g. "asset"
         * @return The source of that type
         */
        static Source fromType(String type) {
            // Trimmed and upper-cased in the root locale, so " asset " gives ASSET in any device
            // locale. An unknown type throws IllegalArgumentException.
            return valueOf(type.trim().toUpperCase(Locale.ROOT));
        }
    }

    /** The item with no track, used where no track plays */
    private static final AudioItem EMPTY = new AudioItem(null, null, Source.REMOTE, null);

    /** Track title */
    String title;
    /** Asset file name or URL of the track */
    String url;
    /** Where the track comes from */
    Source source;
    /** Track artist */
    String artist;
    /** Track album */
    String album;
    /** Track year */
    String year;
    /** Track description */
    String description;

    /**
     * Artist, album and year start as null.
     */
    AudioItem(String title, String url, Source source, String description) {
        this.title = title;
        this.url = url;
        this.source = source;
        this.description = description;
    }

    private AudioItem(Parcel in) {
        title = in.readString();
        url = in.readString();
        // Fields are read in the same order writeToParcel writes them; source travels as its enum
        // name.
        source = Source.valueOf(in.readString());
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        description = in.readString();
    }

    /**
     * @return The item with no track
     */
    static AudioItem empty() {
        return EMPTY;
    }

    /**
     * @return True if the track is a file in the app's assets
     */
    boolean isAsset() {
        return source == Source.ASSET;
    }

    /**
     * @return True if the track is a remote file that can be downloaded into the cache
     */
    boolean isCacheable() {
        if (source != Source.REMOTE || url == null) {
            return false;
        }
        String lower = url.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    /**
     * @return True if the URL means something outside the app and may be shown or shared
     */
    boolean showUri() {
        // True for REMOTE and LIVE items.
        return source != Source.ASSET;
    }

    /**
     * @return True if both items are the same object or hold equal values
     */
    static boolean isSameItem(AudioItem first, AudioItem second) {
        // Two nulls count as the same item.
        return first == second || (first != null && first.equals(second));
    }

    /**
     * Puts a URL in the form used to compare URLs: without surrounding blanks or a trailing slash.
     * @param url The URL, may be null
     * @return The normalized URL, never null
     */
    static String normalize(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        if (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AudioItem)) {
            return false;
        }
        AudioItem item = (AudioItem) other;
        // Every field is compared, so two items with the same URL but different tags are not
        // equal; hashCode uses the same fields.
        return source == item.source && Objects.equals(url, item.url) && Objects.equals(title, item.title)
            && Objects.equals(artist, item.artist) && Objects.equals(album, item.album)
            && Objects.equals(year, item.year) && Objects.equals(description, item.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(source, url, title, artist, album, year, description);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(url);
        // Source must not be null here, because its name is written.
        dest.writeString(source.name());
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(description);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
