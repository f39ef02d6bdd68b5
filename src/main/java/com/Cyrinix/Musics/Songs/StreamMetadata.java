package com.Cyrinix.Musics.Songs;

/**
 * A live stream's state as its server's status page tells it: whether it is on air, its
 * listeners, its bitrate (kbps) and the song playing.
 */
class StreamMetadata
{
    private static final StreamMetadata EMPTY = new StreamMetadata(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /** 1 while the stream is on air, 0 when not. */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    StreamMetadata(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
                   int uniqueListeners, int bitrate, String songTitle)
    {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    /** The one instance that stands for "no metadata" (callers compare by reference). */
    static StreamMetadata empty()
    {
        return EMPTY;
    }

    String getSongTitle()
    {
        return songTitle;
    }
}
