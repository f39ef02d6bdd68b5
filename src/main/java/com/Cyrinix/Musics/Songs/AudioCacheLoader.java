package com.Cyrinix.Musics.Songs;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that reads the app's cache file FILENAME, holds the map read with
 * {@link AudioCacheService#putMap} and broadcasts LOADED; a missing file gives FILE_NOT_FOUND,
 * an unreadable one ERROR. The broadcast carries the request's extras (FILENAME,
 * MERGE_AND_DELETE).
 */
public class AudioCacheLoader extends IntentService {

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FILENAME");
		String result;
		try {
			AudioCacheService.putMap(filename, AudioCacheMap.load(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			result = "ERROR";
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				AudioCacheSaver.reply("com.Cyrinix.Musics.Songs.AudioCacheLoader.broadcast." + result, intent));
	}
}
