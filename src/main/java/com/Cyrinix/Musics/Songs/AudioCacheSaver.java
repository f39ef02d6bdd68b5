package com.Cyrinix.Musics.Songs;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Service that writes the cache map held for FILENAME ({@link AudioCacheService#getMap}) to the
 * app's file of that name, then broadcasts SAVED, or ERROR when no map is held or the write
 * fails. The broadcast carries the request's extras.
 */
public class AudioCacheSaver extends IntentService {

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		enterForeground(this, R.id.audio_cache_save_notification);
		return super.onStartCommand(intent, flags, startId);
	}

	// A cache service started with startForegroundService must enter the foreground
	static void enterForeground(Service service, int notificationId) {
		service.startForeground(notificationId,
				new NotificationCompat.Builder(service, "audio_cache")
						.setSmallIcon(android.R.drawable.stat_notify_sync)
						.build());
	}

	// A broadcast of action (category DEFAULT) that carries the extras of the request it answers
	static Intent reply(String action, Intent request) {
		Intent intent = new Intent(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent.putExtras(request);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FILENAME");
		AudioCacheMap map = AudioCacheService.getMap(filename);
		String result = "ERROR";
		if (map != null) {
			try {
				map.save(this, filename);
				result = "SAVED";
			} catch (IOException e) {
				// reported as ERROR
			}
		}
		LocalBroadcastManager.getInstance(this).sendBroadcast(
				AudioCacheSaver.reply("com.Cyrinix.Musics.Songs.AudioCacheSaver.broadcast." + result, intent));
	}
}
