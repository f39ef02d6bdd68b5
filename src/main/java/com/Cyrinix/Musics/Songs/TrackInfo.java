package com.Cyrinix.Musics.Songs;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The tags of a track shown in the track info dialog; "" for a tag the track doesn't have.
 */
class TrackInfo
{
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year)
    {
        this.artist = (null == artist) ? "" : artist;
        this.album = (null == album) ? "" : album;
        this.year = (null == year) ? "" : year;
    }

    /** The tags of the file that retriever has as its data source. */
    static TrackInfo read(MediaMetadataRetriever retriever)
    {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
            retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /** Frees what the retriever holds, once its tags are read or it failed. */
    static void release(MediaMetadataRetriever retriever)
    {
        try {
            retriever.release();
        } catch (IOException e) {
            // Nothing left to do with it
        }
    }
}
