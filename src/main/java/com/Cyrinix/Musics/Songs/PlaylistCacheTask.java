package com.Cyrinix.Musics.Songs;

/**
 * Something that keeps cache items for a playlist's tracks and reports their status changes.
 */
public interface PlaylistCacheTask {

	/** Told each time an item's status changes. */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.Status status);
	}
}
