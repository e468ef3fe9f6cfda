/*
 * A parcelable description of one track: text fields, a uri and its source. AudioService reads
 * source to choose between opening an asset under the playlist folder and giving the uri to
 * MediaPlayer. isSameTrack compares tracks by uri alone, while equals compares every field.
 */
package com.cyranex.forouhar.amardig;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist.
 */
public class AudioItem implements Parcelable {

    /** Where the track comes from; the track type strings are the lower-case names. */
    public enum Source {
        /**
         * writeToParcel sends the ordinal and the Parcel constructor maps it back through
         * values(), so both sides rely on this constant order.
         */
        ASSET, FILE, URL, LIVE;

        public boolean isLive() {
            return this == LIVE;
        }
    }

    private static final AudioItem EMPTY = new AudioItem();

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    public String uri;
    /**
     * The four-argument constructor also turns a null source into ASSET, so source starts out
     * non-null for writeToParcel and the checks below.
     */
    public Source source = Source.ASSET;

    public AudioItem() {
    }

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source != null ? source : Source.ASSET;
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; changing one order without
     * the other shifts every later value.
     */
    protected AudioItem(Parcel in) {
        title = in.readString();
        description = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        uri = in.readString();
        // An ordinal outside values() throws ArrayIndexOutOfBoundsException.
        source = Source.values()[in.readInt()];
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString(uri);
        dest.writeInt(source.ordinal());
    }

    /** Played from the network (a URL or a live stream). */
    public boolean isRemote() {
        return source == Source.URL || source == Source.LIVE;
    }

    /** uri is relative to the playlist's folder inside the app's assets. */
    public boolean isAsset() {
        return source == Source.ASSET;
    }

    /** A remote http(s) address that means something to someone else. */
    public boolean hasCopyableUri() {
        if (!isRemote() || uri == null) {
            return false;
        }
        String u = uri.trim().toLowerCase();
        return u.startsWith("http://") || u.startsWith("https://");
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // Every field takes part, so two items with the same uri but different titles are unequal;
        // isSameTrack compares by uri.
        return ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist)
                && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year)
                && ObjectUtils.equal(uri, other.uri)
                && source == other.source;
    }

    @Override
    public int hashCode() {
        // Hashes the same seven fields that equals compares, so equal items hash alike.
        return java.util.Arrays.hashCode(new Object[] { title, description, artist, album, year, uri, source });
    }

    /** One shared empty item. */
    public static AudioItem emptyItem() {
        // Returns the same instance on every call.
        return EMPTY;
    }

    /** "" for null, else the trimmed uri. */
    public static String canonicalUri(String uri) {
        return uri == null ? "" : uri.trim();
    }

    /** Both non-null and their canonical uris equal, ignoring case. */
    public static boolean isSameTrack(AudioItem a, AudioItem b) {
        return a != null && b != null && canonicalUri(a.uri).equalsIgnoreCase(canonicalUri(b.uri));
    }
}
