package com.Cyrinix.Musics.Songs;

import android.os.Environment;

/**
 * Settings of the audio cache.
 */
public final class CacheSettings {

	private CacheSettings() {
	}

	/** True when external storage, which holds the cache directory, is mounted for writing. */
	public static boolean isStorageAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
