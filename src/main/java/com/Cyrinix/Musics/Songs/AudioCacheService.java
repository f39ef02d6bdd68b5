/*
 * Keeps an in-memory audio cache map for the current cache file, downloads songs into it and turns
 * every result into a local broadcast under the service's own actions. Work runs through separate
 * services: AudioCacheSaver writes a map, AudioCacheLoader reads one, FileDownloader fetches a
 * file and AudioCacheUpdater records a file in another cache. Their replies come back as local
 * broadcasts to the four receivers registered in onCreate, which update the map, the
 * pending-download set and the running counters. Maps travel between these services through the
 * static sCaches table, keyed by cache filename. download() must be balanced by finishDownload(),
 * which saves changes and leaves the foreground when the last download ends. Change tracking
 * compares the time of the last change with the start time of the last confirmed save.
 */
package com.Cyrinix.Musics.Songs;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service that keeps the audio cache map, downloads files into the cache
 * and relays cache events as local broadcasts.
 */

public class AudioCacheService extends Service implements PlaylistCacheTask {
	// Identifier for file most recently made current
	String currentFilename = "";

	/**
	 * Start time of the last save that a SAVED broadcast confirmed for savingFilename; zero until
	 * then, so any change at all counts as unsaved.
	 */
	private long lastSavedTime;
	/**
	 * Time of the latest status change or load, set by markChanged.
	 */
	private long lastChangeTime;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	/**
	 * Name of the cache file whose save is running, or empty; startSaver refuses a second save of
	 * the same name, and saver broadcasts for other names are ignored.
	 */
	private String savingFilename;
	/**
	 * Taken when the save starts, not when it ends, so a change made during the save stays
	 * unsaved: a save started at 1000 with a change at 1500 gives lastSavedTime 1000 < 1500.
	 */
	private long savingStartTime;
	/**
	 * Name of the cache file whose load is running, or empty; loadFile skips a repeat request
	 * while it is set, and loader broadcasts are matched against it.
	 */
	private String loadingFilename;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Keys whose download this service is tracking; null instead of empty, so every reader goes
	 * through isPending, which checks for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * A load that runs once the current save ends; the saver receiver starts it after SAVED,
	 * CANCELLED or ERROR.
	 */
	private String pendingLoadFilename = "";
	/**
	 * Number of download() calls that entered the foreground and have not yet reached
	 * finishDownload.
	 */
	private int activeDownloads;
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	/**
	 * Outside listener that status changes are relayed to when it is non-null.
	 */
	private PlaylistCacheTask.StatusListener listener;

	/**
	 * Static, so every instance in the process shares it; created lazily in putMap as a
	 * ConcurrentHashMap and read by the saver and loader services by filename.
	 */
	private static Map<String, AudioCacheMap> sCaches;

	/**
	 * Turns the map's delete reports into a DELETED broadcast on success or an ERROR broadcast
	 * carrying the path on failure.
	 */
	private AudioCacheMap.EntryListener mapListener = new AudioCacheMap.EntryListener() {
		@Override
		public final void onFileDeleted(String fromUri, String toPath, boolean result) {
			if (result) {
				broadcastDeleted(fromUri, toPath);

			} else {
				broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, toPath));
			}
		}

	};
	// Reference to cache map currently in use
	AudioCacheMap cacheMap = new AudioCacheMap(mapListener);

	// Single app-wide instance of LocalBroadcastManager class
	LocalBroadcastManager broadcastManager;

	/**
	 * Attached to the current map; each status change marks the cache changed, broadcasts the
	 * change and passes it on to listener.
	 */
	private PlaylistCacheTask.StatusListener statusListener = new PlaylistCacheTask.StatusListener() {
		@Override
		public final void onStatusChanged(String key, CacheItem.Status status) {
			markChanged();
			// broadcast status changes to subscribers
			broadcastStatusChange(key, status);
			// relay status changes to listener
			if (listener != null) {
				listener.onStatusChanged(key, status);
			}
		}
	};

	/**
	 * The status goes out as its enum name string, together with the item key.
	 */
	private void broadcastStatusChange(String key, CacheItem.Status status) {
		
		Intent intent = new Intent();
		intent.setAction("com.Cyrinix.Musics.Songs.AudioCache.broadcast.STATUS_CHANGE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Cyrinix.Musics.Songs.extra.STATUS", status.name());
		intent.putExtra("com.Cyrinix.Musics.Songs.extra.FILE", key);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * broadcastManager is set first because every registration and broadcast below goes through
	 * it.
	 */
	@Override
	public void onCreate(){
		super.onCreate();
		
		// Get access to LocalBroadcastManager singleton
		broadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// NotificationChannel exists only from Android 8.0 (API 26); its id "audio_cache" must
		// match the channel id used in getNotificationBuilder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// The field initializer has already made a map; it is replaced only when it is null or the
		// shared defaultMap, so the service gets a map of its own.
		if (cacheMap == null || cacheMap == AudioCacheMap.defaultMap) {
			cacheMap = new AudioCacheMap(mapListener);
		}
		// Without this listener, status changes would neither mark the cache changed nor reach
		// broadcasts.
		cacheMap.statusListener = statusListener;

		if (downloaderReceiver == null) {
			// Receives the five FileDownloader outcomes; FileDownloaderReceiver tells them apart
			// by action.
			IntentFilter filter = new IntentFilter("com.Cyrinix.Musics.Songs.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.Cyrinix.Musics.Songs.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.Cyrinix.Musics.Songs.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.Cyrinix.Musics.Songs.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.Cyrinix.Musics.Songs.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				broadcastManager.registerReceiver(downloaderReceiver, filter);
			}
		}

		if (saverReceiver == null) {
			// Saver outcomes are matched against savingFilename, which is reset here so that no
			// save counts as running.
			IntentFilter filter = new IntentFilter("com.Cyrinix.Musics.Songs.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.Cyrinix.Musics.Songs.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.Cyrinix.Musics.Songs.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				broadcastManager.registerReceiver(saverReceiver, filter);
				savingFilename =  "";
			}
		}

		if (loaderReceiver == null) {
			// Loader outcomes are matched against loadingFilename, which is reset here so that no
			// load counts as running.
			IntentFilter filter = new IntentFilter("com.Cyrinix.Musics.Songs.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.Cyrinix.Musics.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.Cyrinix.Musics.Songs.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.Cyrinix.Musics.Songs.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				broadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFilename =  "";
			}
		}

		if (updaterReceiver == null) {
			// Updater outcomes report files that were recorded in caches other than the current
			// one.
			IntentFilter filter = new IntentFilter("com.Cyrinix.Musics.Songs.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.Cyrinix.Musics.Songs.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.Cyrinix.Musics.Songs.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				broadcastManager.registerReceiver(updaterReceiver, filter);
			}
		}
	}

	/**
	 * Receivers are unregistered first, so the SAVED reply to the save started below never reaches
	 * this instance; saveIfChanged must run while cacheMap and currentFilename are still set.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			broadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			broadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFilename =  "";
		}
		if (loaderReceiver != null) {
			broadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFilename =  "";
		}
		if (updaterReceiver != null) {
			broadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		saveIfChanged();

		// The map may live on in sCaches, so its listeners are detached to stop it calling back
		// into a destroyed service.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.entryListener = null;
		}
		cacheMap = null;
		
		super.onDestroy();
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Returning true makes the system call onRebind, rather than onBind, when a client binds
	 * again.
	 */
	@Override
	public boolean onUnbind(Intent i){
		//allow onRebind to be called subsequently
		return true;
	}

	/**
	 * Compared with lastSavedTime in hasChanged.
	 */
	private void markChanged() {
		lastChangeTime = System.currentTimeMillis();
	}

	/**
	 * Sent for finished downloads, both from the downloader and from the updater path.
	 */
	final void broadcastDownloaded(String fromUri, String toPath) {

		//announce download finished
		Intent intent = new Intent();
		intent.setAction("com.Cyrinix.Musics.Songs.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI", fromUri);
		intent.putExtra("com.Cyrinix.Musics.Songs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);

	}

	//Pass the cache filename, key, and local file path to AudioCacheUpdater.
	// Include copy of any extras of the passed intent
	private void requestSetDownloaded(String filename, String key, String path, Intent dataIntent) {
		if (filename == null || filename.isEmpty()
				|| key == null || key.isEmpty()
				|| path == null || path.isEmpty()) {
			return;
		}
		Intent updaterIntent = new Intent("com.Cyrinix.Musics.Songs.AudioCacheUpdater.action.SET_DOWNLOADED",
				null, getApplicationContext(), AudioCacheUpdater.class);
		// The data intent's extras are copied first, so the three values put after them win over
		// extras with the same names.
		if (dataIntent!=null) {
    		updaterIntent.putExtras(dataIntent.getExtras());
		}
		updaterIntent.putExtra("com.Cyrinix.Musics.Songs.extra.AUDIO_CACHE_FILENAME", filename);
		updaterIntent.putExtra("com.Cyrinix.Musics.Songs.extra.KEY", key);
		updaterIntent.putExtra("com.Cyrinix.Musics.Songs.extra.PATH", path);
		// Started as a foreground service, so the updater can run while the app is in the
		// background on newer Android versions.
		ContextCompat.startForegroundService(this, updaterIntent);
	}

	/**
	 * SAVE_CACHE and LOAD_CACHE fall back to currentFilename when no FILENAME extra is given;
	 * DOWNLOAD and DELETE always act on the current map.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// The following commands apply to specified cache if specified,
		// or to current cache if none is specified.
		// If no cache is specified and no current cache exists, they are ignored.

        final String action = intent.getAction();

        if (action.equals("com.Cyrinix.Musics.Songs.AudioCache.action.START")) {
        	// do nothing
        }

        else if (action.equals("com.Cyrinix.Musics.Songs.AudioCache.action.SAVE_CACHE")) {
	    	String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FILENAME");
            // A missing or empty name falls back to the current cache; when that is empty too,
            // filename ends up null and nothing is done.
            if ((filename==null || filename.length()==0))  {
    			if (currentFilename!=null && currentFilename.length()>0) {
            		filename = currentFilename;
            	}
            	else { //no current cache exists
            		filename = null;
            	}
            }
            // anything to do?
            if (filename!=null) {
            	// With ONLY_IF_CHANGED true, the save is skipped when nothing changed since the
            	// last confirmed save; without the extra it always saves.
            	boolean saveIfChanged = intent.getBooleanExtra("com.Cyrinix.Musics.Songs.extra.ONLY_IF_CHANGED", false);
            	if( !saveIfChanged || hasChanged() ){
            		saveFile(filename);
            	}
            }
        }

        else if (action.equals("com.Cyrinix.Musics.Songs.AudioCache.action.LOAD_CACHE")) {
	    	String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FILENAME");
	    	if ((filename==null || filename.length()==0))  {
    			if (currentFilename!=null && currentFilename.length()>0) {
            		filename = currentFilename;
            	}
            	else { //no current cache exists
            		filename=null;
            	}
            }
            // anything to do?
            if (filename!=null) {
    	        loadFile(filename);
            }
        }

        else if (action.equals("com.Cyrinix.Musics.Songs.AudioCache.action.SET_ITEM")) {
        	// nothing to do
        }

        else if (action.equals("com.Cyrinix.Musics.Songs.AudioCache.action.DOWNLOAD")) {
	    	// The download key is the source URI, which is also the item's key in the map.
	    	String key = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI");
	    	boolean overwrite = intent.getBooleanExtra("com.Cyrinix.Musics.Songs.extra.OVERWRITE", false);
	    	boolean autoplay = intent.getBooleanExtra("com.Cyrinix.Musics.Songs.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.Cyrinix.Musics.Songs.extra.AUTOPLAY_INTENT");
			download(key, overwrite, autoplay, autoplayIntent);
        }

        else if (action.equals("com.Cyrinix.Musics.Songs.AudioCache.action.DELETE")) {
	    	String key = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI");
			deleteCachedFile(key);
        }

        // The system does not recreate the service after killing it just to redeliver a command.
        return START_NOT_STICKY;
    }
	
	private boolean hasChanged() {
    	// The cache counts as changed only when the last change is newer than the start of the last
    	// confirmed save. lastSavedTime is set only on a SAVED broadcast for savingFilename, so a
    	// save that is cancelled or fails leaves the cache changed.
    	return lastChangeTime > lastSavedTime;
	}
	
	// Makes the map of the given filename current, merging the current map into it,
	// then deletes the file of the given filename.
	// returns false if there was no map for the given filename
	private boolean mergeCache(String filename) {
		// filename must differ from currentFilename; merging a cache into itself returns false.
		boolean result = false;
		// sanity checks
		if ((filename!=null && filename.length()>0)
			  &&  !filename.equals(currentFilename)) {
			// retrieve cache map
			AudioCacheMap newmap = getMap(filename);
			if (newmap!=null) {
				// attach listeners to new map and merge current map's data into it
				newmap.entryListener = mapListener;
				newmap.statusListener = statusListener;
				// When the loaded map is already the one in use, nothing needs merging.
				if (newmap!=cacheMap) {
					if (cacheMap!=null) {
						newmap.merge(cacheMap);
					}
					cacheMap=newmap;
				}
    			//store new map under the current filename
				putMap(currentFilename, cacheMap);
				// delete file filename
				File filename_f = getFileStreamPath(filename);
				// Files written through openFileOutput-style storage live under getFileStreamPath,
				// so the merged cache's file is removed from there.
				String filename_s = filename_f.getAbsolutePath();
        		if (filename_f.exists()) {
        			// Deletion runs asynchronously and its result is not acted on.
        			new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onComplete(boolean succeeded) {
						}
					}).execute(filename_s);
        		}
        		// Once merged, the name is flagged not found and dropped from sCaches, so
        		// isCacheLoaded still reports true for it and no stale map can be picked up later.
        		markNotFound(this, filename);
        		if (filename!=null && filename.length() > 0) {
        			if (sCaches!=null) {
        				sCaches.remove(filename);
        			}
        		}
    			result = true;
    		}
		}
		return result;
    }

    /**
     * Reads the per-name flag "notfound_" + filename from the "AudioCacheService" preferences;
     * filename must not be null, and an empty name always gives false.
     */
    static boolean isMarkedNotFound(Context context, String filename) {
        boolean result = false;
        if (filename.length()>0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
            if (prefs!=null) {
                result = prefs.getBoolean("notfound_"+filename, false);
            }
        }
        return result;
    }

    /**
     * Sets the flag that isMarkedNotFound reads, for example "notfound_a.cache" for "a.cache";
     * null or empty names are ignored.
     */
    private static void markNotFound(Context context, String filename) {
        if (filename!=null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService",
                    Context.MODE_PRIVATE);
			if (prefs!=null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor!=null) {
					editor.putBoolean("notfound_"+filename, true);
					// apply writes to disk asynchronously, but the new value is visible at once to
					// readers of the same preferences.
					editor.apply();
				}
			}
        }
    }

    /**
     * Built once and reused, so settings from one use stay for the next: download() resets the
     * content text, but a progress bar set by an earlier PROGRESS broadcast remains.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
	    if (notificationBuilder==null) {
	        notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
	                .setContentTitle(getString(R.string.status_downloading))
	                .setCategory(NotificationCompat.CATEGORY_SERVICE)
	                .setSmallIcon(android.R.drawable.stat_sys_download)
	                .setTicker("")
	                .setOnlyAlertOnce(true)
	                .setOngoing(true)
	                .setShowWhen(false);
	    }
	    return notificationBuilder;
	}
	
	/**
	 * Balances one download() call; the count is clamped at zero so extra calls cannot push it
	 * negative, and the last one saves any change and removes the notification with
	 * stopForeground(true).
	 */
	private void finishDownload() {
		activeDownloads--;
		// leave foreground if last download done
        if (activeDownloads <= 0) {
        	activeDownloads =0;
    		saveIfChanged();
        	stopForeground(true);
        }
	}

	private void saveIfChanged() {
		if( hasChanged() ) {
        	startSaver(currentFilename, cacheMap);
		}
	}

	/**
	 * Sets the field back to null when the last key is removed, keeping the null-means-empty rule.
	 */
	private void removePending(String key) {
		if (pendingDownloads != null) {
			pendingDownloads.remove(key);
			if (pendingDownloads.isEmpty()) {
				pendingDownloads = null;
			}
		}
	}

	/**
	 * Returns the part after the last '/', or after the last '\' when there is no '/':
	 * "/music/a/song.mp3" gives "song.mp3", "C:\x\y.mp3" gives "y.mp3", "song.mp3" is returned as
	 * it is and null gives "".
	 */
	static String baseName(String path) {
		if (path==null) {
			return "";
		}
        int pos = path.lastIndexOf('/');
        if (pos < 0) {
        	pos = path.lastIndexOf('\\');
        }
        if (pos >= 0) {
        	return path.substring(pos+1);
        }
        else {
        	return path;
        }
	}

	/**
	 * A null key or a null set gives false.
	 */
	final boolean isPending(String key) {
    	return ( (pendingDownloads != null)
				&& (key != null)
				&& pendingDownloads.contains(key) );
	}

	/**
	 * Being a set, it ignores a key added twice.
	 */
	private void addPending(String key) {
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(key);
	}

	/**
	 * A request for the name already loading is ignored; loadingFilename is cleared again by the
	 * loader receiver.
	 */
	final void loadFile(String filename) {
		if (filename!=null && filename.length() > 0) {
			if (!filename.equals(loadingFilename)) {
				Intent loadintent = new Intent(this, AudioCacheLoader.class);
				loadintent.putExtra("com.Cyrinix.Musics.Songs.extra.FILENAME", filename);
				// track loading of filename
				loadingFilename = filename;
	        	startService(loadintent);
				// clear request if it exists
				if (filename.equals(pendingLoadFilename)) {
					pendingLoadFilename ="";
				}
			}
		}
    }

	final void broadcastDeleted(String fromUri, String toPath) {
		Intent intent = new Intent();
		intent.setAction("com.Cyrinix.Musics.Songs.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI", fromUri);
		intent.putExtra("com.Cyrinix.Musics.Songs.extra.TO_PATH", toPath);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent with an empty FILE extra and no message, so receivers cannot tell which file failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("com.Cyrinix.Musics.Songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Cyrinix.Musics.Songs.extra.FILE", "");
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries both the message and the file key, unlike broadcastError.
	 */
	final void broadcastErrorMessage(String file, String message) {
		Intent intent = new Intent();
		intent.setAction("com.Cyrinix.Musics.Songs.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Cyrinix.Musics.Songs.extra.ERROR_MESSAGE", message);
		intent.putExtra("com.Cyrinix.Musics.Songs.extra.FILE", file);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Reacts only to replies for savingFilename, so replies to saves started by another instance
	 * are ignored; all three outcomes free savingFilename and then start any waiting load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Cyrinix.Musics.Songs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					// Only the start time counts as saved, so changes made while the save ran stay
					// unsaved.
					lastSavedTime = savingStartTime;

					// broadcast that cache was saved
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.Cyrinix.Musics.Songs.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.Cyrinix.Musics.Songs.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);

					savingFilename = "";

		    		//if something is waiting to be loaded, load it
		    		if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
		    			loadFile(pendingLoadFilename);
		    			pendingLoadFilename ="";
		    		}
				}
			}
	    	else if ("com.Cyrinix.Musics.Songs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {

					// broadcast that saving was cancelled
					broadcastCancelled(filename);

					savingFilename = "";

		    		//if something is waiting to be loaded, load it
		    		if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
		    			loadFile(pendingLoadFilename);
		    			pendingLoadFilename ="";
		    		}
				}
			}

			else if ("com.Cyrinix.Musics.Songs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				// respond to a save error broadcast by clearing savingFilename and
				// notifying caller
				String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FILENAME");
				if (filename!=null && filename.equals(savingFilename)) {
					// broadcast error to caller
					broadcastError();

					savingFilename = "";

					//if something is waiting to be loaded, load it
					if (pendingLoadFilename != null && pendingLoadFilename.length() > 0) {
						loadFile(pendingLoadFilename);
						pendingLoadFilename ="";
					}
				}
			}
	    }
    }

	/**
	 * Handles replies for downloads recorded in a cache other than the current one; a key is
	 * finished here only when it is still pending.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Cyrinix.Musics.Songs.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.PATH");
					boolean autoplay = intent.getBooleanExtra("com.Cyrinix.Musics.Songs.extra.AUTOPLAY", false);
					if (autoplay) {
						// Autoplay for these downloads runs here; a PendingIntent that was already
						// cancelled is ignored.
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.Cyrinix.Musics.Songs.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try {
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// A pending key is finished, which balances its download() call; otherwise
					// only the downloaded broadcast goes out.
					if (isPending(key)) {
						removePending(key);
						broadcastDownloaded(key, path);
						finishDownload();
					}
					else {
						// Updater is not necessarily active for current cache, so may need to broadcast here
						broadcastDownloaded(key, path);
					}
				}
			}
			else if ("com.Cyrinix.Musics.Songs.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						finishDownload();
					}
				}
			}
			else if ("com.Cyrinix.Musics.Songs.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.KEY");
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						removePending(key);
						finishDownload();
					}
				}
			}
	    }
    }

	
	/**
	 * A plain LOADED swaps in the loaded map only if its name is still current; a merge-and-delete
	 * LOADED folds the named cache into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.Cyrinix.Musics.Songs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FILENAME");
				// a merge-and-delete load swaps in this cache and deletes its file
				boolean mergeAndDelete =  intent.getBooleanExtra("com.Cyrinix.Musics.Songs.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// mergeCache returns false for an empty name, for the current name or when no
					// map is held; in those cases nothing is broadcast.
					boolean result = mergeCache(filename);
					if (result) {
						markChanged();
						broadcastLoaded(filename);
					}
					// fail silently
				}
				else { // is request to swap in new cache
					if (filename!=null && filename.length() > 0){
	
						// setCurrent picks up the map now held under this name in sCaches and
						// merges the map in use into it, so entries added while the load ran are
						// kept.
						if (filename.equals(currentFilename)) {
							// switch to new cache
							setCurrent(filename, true);
							
				    		// clear pending load request for this file
				    		if (filename.equals(pendingLoadFilename)) {
				    		   	pendingLoadFilename = "";
				    		}

					    	// broadcast that cache was loaded
				    		markChanged();
				    		broadcastLoaded(filename);
				    		
				    		loadingFilename = "";
						}
						else if (filename.equals(loadingFilename)) {
							loadingFilename = "";
						}
					}
				}
			}
	    	else if ("com.Cyrinix.Musics.Songs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FILENAME");
				// Only the load this service is tracking is reported as cancelled.
				if (filename != null && filename.equals(loadingFilename)) {
					// broadcast that loading was cancelled
					broadcastCancelled(filename);
		    		loadingFilename = "";
				}
			}

			else if ("com.Cyrinix.Musics.Songs.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FILENAME");
				boolean mergeAndDelete =  intent.getBooleanExtra("com.Cyrinix.Musics.Songs.extra.MERGE_AND_DELETE", false);
				// A merge-and-delete source with no file is flagged so isCacheLoaded stops waiting
				// for it; loadingFilename is left as it is.
				if (mergeAndDelete) {
					markNotFound(AudioCacheService.this, filename);
					//fail silently
				}
				else {
					if (filename!=null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
					}
				}
	    	}
			else if ("com.Cyrinix.Musics.Songs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				// respond to a load error broadcast by notifying caller
				String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FILENAME");
				boolean mergeAndDelete =  intent.getBooleanExtra("com.Cyrinix.Musics.Songs.extra.MERGE_AND_DELETE", false);
				// Errors on merge-and-delete loads are not reported; other errors are reported
				// only for the tracked load.
				if (!mergeAndDelete && filename!=null && filename.equals(loadingFilename)) {
						broadcastError();
						loadingFilename = "";
				}
	    	}
	    }

    }

	/**
	 * Handles downloads tagged with the current cache name, and also downloads for other caches
	 * whose key is already in the current map.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean isCurrentFile = false;
			// check for download associated with current cache 
			String audioCacheFileName = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.AUDIO_CACHE_FILENAME");
			// The tag is the AUDIO_CACHE_FILENAME that download() puts on the request, which is
			// currentFilename at the time it was queued.
			if (audioCacheFileName != null && audioCacheFileName.equals(currentFilename)){
				isCurrentFile = true;
			}
			
			if ("com.Cyrinix.Musics.Songs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromuri = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI");
				if (fromuri != null && fromuri.length() > 0) {
					if (isCurrentFile || cacheMap.contains(fromuri)) {
						String touri = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.TO_PATH");
						// Setting the status fires statusListener, which marks the cache changed
						// and broadcasts the status.
						cacheMap.setStatus(fromuri, CacheItem.Status.DOWNLOADING);
						// add this download to pending list
						addPending(fromuri);
	
						// broadcast download started
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.Cyrinix.Musics.Songs.AudioCache.broadcast.DOWNLOADING");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI", fromuri);
						broadcastIntent.putExtra("com.Cyrinix.Musics.Songs.extra.TO_PATH", touri);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
			}
			
			if ("com.Cyrinix.Musics.Songs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromuri = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI");
				if (fromuri != null && fromuri.length() > 0) {
					if (isCurrentFile || cacheMap.contains(fromuri)) {
						String touri = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.TO_PATH");
						cacheMap.setDownloaded(fromuri, true);
						cacheMap.setStatus(fromuri, CacheItem.Status.DOWNLOADED);
						
						// autoplay if requested in download request
			    		boolean autoplay = intent.getBooleanExtra("com.Cyrinix.Musics.Songs.extra.AUTOPLAY", false);
				    	if (autoplay) {
				          PendingIntent autoplayIntent = intent.getParcelableExtra("com.Cyrinix.Musics.Songs.extra.AUTOPLAY_INTENT");
				          if (autoplayIntent != null) {
				              try {
				            	  autoplayIntent.send();
				              }
				              catch (PendingIntent.CanceledException e) {}
				          }
				        }

				        // if download is finishing, good idea to save cache
						boolean doSaveCache = false;
						// Worked out before removePending, because after removal
						// isPending(fromuri) would always be false and a pending download of
						// another cache would never finish.
						if (isCurrentFile || isPending(fromuri)) {
							doSaveCache = true;
						}
						//stop track of this download
						removePending(fromuri);
		
						// broadcast download finished
						broadcastDownloaded(fromuri, touri);
						
		        		if (doSaveCache) {
		        			finishDownload();
		        		}
					}

					// Downloads tagged with another cache are also sent to AudioCacheUpdater so
					// that cache records the file; a null tag makes requestSetDownloaded return
					// without doing anything.
					if (!isCurrentFile) {
			    		//let the updater record the file in its own cache
						String touri = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.TO_PATH");
						requestSetDownloaded(audioCacheFileName, fromuri, touri, intent);
					}
				}
			}
			
			else if ("com.Cyrinix.Musics.Songs.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromuri = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI");
				if (fromuri != null && fromuri.length() > 0) {
					if (isCurrentFile || cacheMap.contains(fromuri)) {
						// Both counts are cast to int for the progress bar: 500000 of 2000000
						// bytes fills a quarter of it; counts above Integer.MAX_VALUE lose their
						// high bits.
						long bytes = intent.getLongExtra("com.Cyrinix.Musics.Songs.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("com.Cyrinix.Musics.Songs.extra.TOTAL_BYTES", 0);
						String touri = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.TO_PATH");
						String fnm = (touri!=null) ? baseName(touri) : "";
		                    final Notification toSend = getNotificationBuilder()
		            	            .setContentText(fnm)
		        	                .setProgress((int)total, (int)bytes, false)
		            	            .build();
		                    // Uses the same id as startForeground, so it updates the foreground
		                    // notification instead of adding a second one.
		                    notificationManager.notify(R.id.audio_download_notification, toSend);
					}
				}
			}

			else if ("com.Cyrinix.Musics.Songs.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromuri = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI");
				if (fromuri != null && fromuri.length() > 0) {
					if (isCurrentFile || cacheMap.contains(fromuri)) {
						// The map records the cancellation even when this service was not tracking
						// the download.
						cacheMap.setStatus(fromuri, CacheItem.Status.CANCELLED);
						boolean doSaveCache = false;
						if (isCurrentFile || isPending(fromuri)) {
							doSaveCache = true;
						}
						
						if (doSaveCache) {
							//stop tracking this download
							removePending(fromuri);
			        		finishDownload();
		        		}
					}
				}
			}

			else if ("com.Cyrinix.Musics.Songs.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromuri = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI");
				if (fromuri != null && fromuri.length() > 0) {
					if (isCurrentFile || cacheMap.contains(fromuri)) {
						cacheMap.setStatus(fromuri, CacheItem.Status.ERROR);
						
						// rebroadcast the downloader's error message if there is one
						String message = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.ERROR_MESSAGE");
						// The downloader's message is passed on when present; otherwise the
						// generic error broadcast without a file is sent.
						if (message!=null && message.length() > 0){
							broadcastErrorMessage(fromuri, message);
						}
						else {
							broadcastError();
						}

						boolean doSaveCache = false;
						// Same rule as for CANCELLED: a download is finished only when it is for
						// the current cache or pending here.
						if (isCurrentFile || isPending(fromuri)) {
							doSaveCache = true;
						}
			        	
			        	if (doSaveCache) {
			        		//stop tracking this download
			        		removePending(fromuri);
			        		finishDownload();
			        	}
			        }
				}
			}
	    }
    }

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	/**
	 * Sent after a load swaps in or merges a map.
	 */
	final void broadcastLoaded(String filename) {

		//announce cache loaded
		Intent intent = new Intent();
		intent.setAction("com.Cyrinix.Musics.Songs.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Cyrinix.Musics.Songs.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Shared by the saver and loader receivers, so a listener sees only the filename, not which
	 * operation was cancelled.
	 */
	final void broadcastCancelled(String filename) {

		// announce cache operation cancelled
		Intent intent = new Intent();
		intent.setAction("com.Cyrinix.Musics.Songs.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.Cyrinix.Musics.Songs.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * A null map removes the entry; a null or empty filename is ignored.
	 */
	public static void putMap(String filename, AudioCacheMap map) {
		if (filename!=null && filename.length() > 0) {
			// if there is no cache yet, create one
	    	if (sCaches==null) {
	    		sCaches = new ConcurrentHashMap<>();
	        }
	    	// add map to cache except if sCaches is still null somehow
	    	if (sCaches!=null) {
				if (map!=null) {
					sCaches.put(filename, map);
				}
				else {
		        	//remove cache
					sCaches.remove(filename);
				}
	        }
		}
	}

	/**
	 * Gives null for a null or empty name, before the first putMap, and for names not held.
	 */
	public static AudioCacheMap getMap(String filename) {
		if (filename!=null && filename.length() > 0) {
	    	if (sCaches!=null) {
	    		return sCaches.get(filename);
	        }
		}
		//return null if no map is held for filename
		return null;
	}

    /**
     * Plain download with no overwrite and no autoplay.
     */
    public final boolean downloadFile(String key) {
		return download(key, false, false, null);
    }

	/**
	 * Returns true when the file is already cached or the download was queued; false when there is
	 * no map, the key is null or empty, or storage is unavailable.
	 */
	public final boolean download(String key, boolean forceOverwrite, boolean autoplay, PendingIntent pendingIntent) {
		// A repeat request for a download that is already running neither enters the foreground
		// nor changes the count.
		if (isPending(key)) {
			//already downloading this
			return true;
		}

		final Notification toSend = getNotificationBuilder()
				.setContentText("")
				.build();
		// The counter goes up before entering the foreground, and every path below either calls
		// finishDownload or leaves it to a receiver.
		activeDownloads++;
		startForeground(R.id.audio_download_notification, toSend);

		if (cacheMap!=null) {
			// abort if key (uri, path...) is unspecified or empty
			if (key!=null && key.length() > 0) {
				// A cached entry whose file is missing on disk falls through and is downloaded
				// again.
				if (!forceOverwrite && cacheMap.isCached(key)) {
    				String touri = cacheMap.getPath(key);
	    			if (new File(touri).exists()) {
	            		// file is in cache, so nothing to download
	    				cacheMap.setStatus(key, CacheItem.Status.READY);
	    				
	    				//notify reader song was already in cache
	    				Intent intent = new Intent();
	    				intent.setAction("com.Cyrinix.Musics.Songs.AudioCache.broadcast.ALREADY_IN_CACHE");
	    				intent.addCategory(Intent.CATEGORY_DEFAULT);
	    				intent.putExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI", key);
	    				intent.putExtra("com.Cyrinix.Musics.Songs.extra.TO_PATH", touri);
	    				broadcastManager.sendBroadcast(intent);
	    				// Nothing is downloaded on this path, so the foreground entry is balanced
	    				// here at once.
	    				finishDownload();
	    				
	    				return true;
	    			}
				}
				if (CacheSettings.isStorageAvailable()) {
                    cacheMap.setStatus(key, CacheItem.Status.QUEUED);
					// ...make sure cache directory exists
					new File(cacheMap.getDirectory()).mkdirs();
					String touri = cacheMap.createPath(key);
					cacheMap.setPath(key, touri);

					Intent queueIntent = new Intent(this, FileDownloader.class);
					queueIntent.putExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI", key);
					queueIntent.putExtra("com.Cyrinix.Musics.Songs.extra.TO_PATH", cacheMap.getPath(key));
					// Asks for audio content and lists text/html as unacceptable.
					queueIntent.putExtra("com.Cyrinix.Musics.Songs.extra.ACCEPT_HEADER", "audio/*");
					queueIntent.putExtra("com.Cyrinix.Musics.Songs.extra.AUTOPLAY", autoplay);
					// This tag is what lets FileDownloaderReceiver recognise downloads for the
					// current cache later.
					queueIntent.putExtra("com.Cyrinix.Musics.Songs.extra.AUDIO_CACHE_FILENAME", currentFilename);
					queueIntent.putExtra("com.Cyrinix.Musics.Songs.extra.TIMESTAMP", System.currentTimeMillis());
					if (pendingIntent!=null) {
						queueIntent.putExtra("com.Cyrinix.Musics.Songs.extra.AUTOPLAY_INTENT", pendingIntent);
					}
					queueIntent.putExtra("com.Cyrinix.Musics.Songs.extra.OVERWRITE", false);
					ArrayList<String> invalidTypes = new ArrayList<>();
					invalidTypes.add("text/html");
					queueIntent.putStringArrayListExtra("com.Cyrinix.Musics.Songs.extra.UNACCEPTABLE_MIME_TYPES", invalidTypes);
					startService(queueIntent);

                    addPending(key);
                    return true;
				}
			}
		}

		// Each failure path ends here to balance the counter and possibly leave the foreground.
		finishDownload();
        return false;
	}

	// Deletes the cached file of key and marks the item not downloaded.
	// Returns false if the item is not in the current cache.
	public final boolean deleteCachedFile(final String key) {
		if (cacheMap!=null && key!=null && key.length() > 0
				&& CacheSettings.isStorageAvailable() && cacheMap.isCached(key)) {
			final String path = cacheMap.getPath(key);
			if (path!=null && path.length() > 0) {
				if (new File(path).exists()) {
					new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
						@Override
						public final void onComplete(boolean succeeded) {
							// On success the item stays in the map, marked not downloaded and
							// READY, so it can be downloaded again.
							if (succeeded) {
								cacheMap.setDownloaded(key, false);
								cacheMap.setStatus(key, CacheItem.Status.READY);
								broadcastDeleted(key, path);
								return;
							}
							broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
						}
					}).execute(path);
					return true;
				}
				// file is already gone, only update the map
				cacheMap.setDownloaded(key, false);
				cacheMap.setStatus(key, CacheItem.Status.READY);
			}
			return true;
		}
		return false;
	}

	// Returns the CacheItem describing key in the current cache,
	// or an empty item if there is no current cache.
	public final CacheItem getItem(String key) {
		// With no current map, callers get an empty item rather than null.
		if (cacheMap!=null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.empty();
	}

	/**
	 * Does nothing when there is no current map.
	 */
	public final void setCached(String key, boolean cached) {
		if (cacheMap!=null) {
			cacheMap.setDownloaded(key, cached);
		}
	}

	/**
	 * False when there is no current map.
	 */
	public final boolean hasItem(String key) {
		if (cacheMap!=null) {
			return cacheMap.contains(key);
		}
		return false;
	}

	/**
	 * False when there is no current map.
	 */
	public final boolean isCached(String key) {
		if (cacheMap!=null) {
			return cacheMap.isCached(key);
		}
		return false;
	}

	// Path of a cached file: the map stores absolute paths, so it is the name as it is.
	public final String getCachedFilePath(String fileName) {
		return fileName;
	}

	// A cache is loaded when its map is held, or known to have no file (marked not found).
	static boolean isCacheLoaded(Context context, String filename) {
		return getMap(filename)!=null || isMarkedNotFound(context, filename);
	}

	// Stops filename's map being current: it keeps its entries (a running save still reads it)
	// but reports nothing more here.
	final void closeCache(String filename) {
		// After a close, currentFilename is empty, so saveIfChanged and SAVE_CACHE or LOAD_CACHE
		// without a name do nothing until setCurrent runs again.
		if (filename!=null && filename.equals(currentFilename) && cacheMap!=null) {
			cacheMap.entryListener = null;
			cacheMap.statusListener = null;
			currentFilename = "";
		}
	}

	/**
	 * Empty string when there is no current map.
	 */
	public final String getCachePath(String key) {

		if (cacheMap!=null) {
			return cacheMap.getPath(key);
		}
		return "";
	}

	/**
	 * Does nothing when there is no current map.
	 */
	public final void setProgress(String key, int progress) {
		if (cacheMap!=null) {			
	        cacheMap.setProgress(key, progress);
		}
	}

	/**
	 * Goes through the map, so the status listener marks the change and broadcasts it.
	 */
	public final void setStatus(String key, CacheItem.Status status) {
		if (cacheMap!=null) {			
	        cacheMap.setStatus(key, status);
		}
	}

	/**
	 * Saves the current map under filename, which may differ from currentFilename.
	 */
	final void saveFile(String filename) {
		startSaver(filename, cacheMap);
    }

	/**
	 * The map is stored in sCaches under filename first so the saver can look it up by name; a
	 * second request for a name already saving is dropped, not queued.
	 */
	private void startSaver(String filename, AudioCacheMap map) {
        // sanity checks: make sure filename and mapping were passed and filename is
		// not already being saved
		if (filename!=null && filename.length() > 0) {
			if (map!=null ) {
				if (!filename.equals(savingFilename)) {
					Intent service = new Intent(this, AudioCacheSaver.class);
					putMap(filename, map);
					service.putExtra("com.Cyrinix.Musics.Songs.extra.FILENAME", filename);
					savingFilename = filename;
					savingStartTime = System.currentTimeMillis();
					// start the service with the name provided
					ContextCompat.startForegroundService(this, service);
				}
			}
		}
    }

    /**
     * Makes filename current; when no map is held for it, an empty map is installed and filed at
     * once and a load is started, and a later LOADED for the same name calls back here with
     * mergeCurrent true.
     */
    final void setCurrent(String filename, boolean mergeCurrent) {
		AudioCacheMap newmap = getMap(filename);
		// if map is not found, make a new empty map and load the saved one
		if (newmap==null) {
			// In this branch mergeCurrent has no effect: the previous map stops being used and its
			// entries are not carried over.
			cacheMap = new AudioCacheMap(mapListener);
			cacheMap.statusListener = this.statusListener;
			putMap(filename, cacheMap);
			loadFile(filename);
		}
		else {
			// map listeners receive reports only when this map is current
			newmap.entryListener = this.mapListener;
			newmap.statusListener = this.statusListener;
			// if requested, merge the current map into the new one
			if (mergeCurrent && cacheMap!=null && newmap!=cacheMap) {
				newmap.merge(cacheMap);
			}
			cacheMap = newmap;
		}
		currentFilename = filename;
    }

    @Override
	public IBinder onBind(Intent intent) {
		// Each bind returns a new ServiceBinder wrapping this service.
		return new ServiceBinder<>(this);
	}

}
