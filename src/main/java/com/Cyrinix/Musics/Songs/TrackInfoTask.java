package com.Cyrinix.Musics.Songs;

/**
 * A running request for a track's info (AssetInfoTask, UrlInfoTask, RemoteInfoTask): what the
 * activity holds while the loading dialog shows, and cancels when it closes.
 */
interface TrackInfoTask
{
    /** Stops the request; its listener is then not called. */
    boolean cancel(boolean mayInterruptIfRunning);
}
