package com.Cyrinix.Musics.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Service that records a finished download (SET_DOWNLOADED: KEY downloaded at PATH) in the cache
 * file AUDIO_CACHE_FILENAME, which need not be the current one, and saves that file. It
 * broadcasts SAVED; CANCELLED when that cache file is gone (merged into another and deleted), so
 * there is nothing to record in; ERROR when it can't be read or written. The broadcast carries
 * the request's extras.
 */
public class AudioCacheUpdater extends IntentService {

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		AudioCacheSaver.enterForeground(this, R.id.audio_cache_update_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.KEY");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "CANCELLED";
		if (map != null || getFileStreamPath(filename).exists()) {
			try {
				if (map == null) {
					map = AudioCacheMap.load(this, filename);
				}
				map.setPath(key, intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.PATH"));
				map.setDownloaded(key, true);
				map.setStatus(key, CacheItem.Status.DOWNLOADED);
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				result = "ERROR";
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				AudioCacheSaver.reply("com.Cyrinix.Musics.Songs.AudioCacheUpdater.broadcast." + result, intent));
	}
}
