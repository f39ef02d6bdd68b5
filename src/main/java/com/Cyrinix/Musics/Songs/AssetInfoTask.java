package com.Cyrinix.Musics.Songs;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled track from its asset's file descriptor
 * (which it closes), off the main thread, and hands them to its listener; null when the file
 * can't be read.
 */
class AssetInfoTask extends AsyncTask<AssetFileDescriptor, Void, TrackInfo> implements TrackInfoTask
{
    private final TrackInfoListener listener;

    AssetInfoTask(TrackInfoListener listener)
    {
        this.listener = listener;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... params)
    {
        AssetFileDescriptor fd = params[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            return TrackInfo.read(retriever);
        } catch (RuntimeException e) {
            // Not a media file the retriever knows
            return null;
        } finally {
            TrackInfo.release(retriever);
            try {
                fd.close();
            } catch (IOException e) {
                // Nothing left to do with it
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info)
    {
        listener.onTrackInfo(info);
    }
}
