package com.Cyrinix.Musics.Songs;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * One track of a playlist: where it is (a bundled asset, a URL, a live stream or an .m3u list),
 * its title and description, and the tags read from it.
 */
public class AudioItem implements Parcelable
{
    /** Where a track comes from; the names in lower case are the entries of Audio500526_track_types. */
    public enum Type
    {
        ASSET, URL, STREAM, PLAYLIST;

        boolean isLiveStream()
        {
            return this == STREAM;
        }

        /** The type named by s in any case; ASSET for an unknown or missing name. */
        static Type fromString(String s)
        {
            if (s != null)
                for (Type type : values())
                    if (type.name().equalsIgnoreCase(s.trim()))
                        return type;
            return ASSET;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public String uri, title, description, artist = "", album = "", year = "";
    public Type type;

    public AudioItem(String uri, String title, String description, Type type)
    {
        this.uri = orEmpty(uri);
        this.title = orEmpty(title);
        this.description = orEmpty(description);
        this.type = type;
    }

    private static String orEmpty(String s)
    {
        return (s == null) ? "" : s;
    }

    /** A track with no uri, shared; it stands for "no track". */
    static AudioItem empty()
    {
        return EMPTY;
    }

    static String normalizeUri(String uri)
    {
        return (uri == null) ? "" : uri.trim();
    }

    static boolean isSame(AudioItem a, AudioItem b)
    {
        return (a == null) ? (b == null) : a.equals(b);
    }

    /** The uri is a file name inside the playlist's audioFolder asset directory. */
    boolean isAsset()
    {
        return type == Type.ASSET;
    }

    boolean isDownloadable()
    {
        return (type == Type.URL) && isShareableLink();
    }

    boolean isShareableLink()
    {
        return (uri != null) && (uri.startsWith("http://") || uri.startsWith("https://"));
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof AudioItem))
            return false;
        AudioItem other = (AudioItem)o;
        return Objects.equals(uri, other.uri) && Objects.equals(title, other.title)
            && Objects.equals(description, other.description) && (type == other.type);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(uri, title, description, type);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        dest.writeString((type == null) ? null : type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.artist = orEmpty(in.readString());
            item.album = orEmpty(in.readString());
            item.year = orEmpty(in.readString());
            String type = in.readString();
            item.type = (type == null) ? null : Type.valueOf(type);
            return item;
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
