package com.Cyrinix.Musics.Songs;

/**
 * One entry of the audio cache: the status of a track's download or playback, whether its file
 * is downloaded, the path of that file and the track's saved play position.
 */
public class CacheItem {
	public enum Status {
		NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public Status state = Status.NONE;
	// true once the file is downloaded
	public boolean cached;
	// path of the cached file
	public String fileName = "";
	public int progress;

	/** A new item: no status, not downloaded, no path. */
	public static CacheItem empty() {
		return new CacheItem();
	}

	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.cached = cached;
		item.fileName = fileName;
		item.progress = progress;
		return item;
	}
}
