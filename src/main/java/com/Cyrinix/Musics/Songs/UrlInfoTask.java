package com.Cyrinix.Musics.Songs;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.util.HashMap;

/**
 * Reads the artist, album and year tags of a remote track from its URL, off the main thread,
 * and hands them to its listener; null when the file can't be read.
 */
class UrlInfoTask extends AsyncTask<String, Void, TrackInfo> implements TrackInfoTask
{
    private final TrackInfoListener listener;

    UrlInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(String... params)
    {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The form with headers is the one that takes an http(s) URL
            retriever.setDataSource(params[0], new HashMap<String, String>());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Unreachable, or not a media file the retriever knows
            return null;
        } finally {
            TrackInfo.release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
