package com.Cyrinix.Musics.Songs;

/**
 * Receives, on the main thread, the tags that an AssetInfoTask or UrlInfoTask read.
 */
interface TrackInfoListener
{
    /** info is null when the track could not be read. */
    void onTrackInfo(TrackInfo info);
}
