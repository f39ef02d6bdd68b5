package com.Cyrinix.Musics.Songs;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The audio cache: a {@link CacheItem} per key (a track's uri). It reports status changes to
 * {@link #statusListener}, makes the paths of cached files in the cache directory, takes in the
 * entries of another map and reads and writes itself as a file of the app.
 */
public class AudioCacheMap {

	/** Told when the cached file of an entry has been deleted, or could not be. */
	public interface EntryListener {
		void onFileDeleted(String fromUri, String toPath, boolean result);
	}

	/** A map with no listeners, standing for "no map of one's own yet". */
	public static final AudioCacheMap defaultMap = new AudioCacheMap(null);

	/** The cache file the activity keeps downloads in. */
	static final String CACHE_FILENAME = "audio_cache.dat";

	public EntryListener entryListener;
	public PlaylistCacheTask.StatusListener statusListener;

	// Read off the main thread too (CacheSyncTask)
	private final ConcurrentHashMap<String, CacheItem> items = new ConcurrentHashMap<>();

	public AudioCacheMap(EntryListener entryListener) {
		this.entryListener = entryListener;
	}

	/** True when the map holds an entry for key, whatever its state. */
	public boolean contains(String key) {
		return items.containsKey(key);
	}

	/** True when the entry for key is marked downloaded. */
	public boolean isCached(String key) {
		CacheItem item = items.get(key);
		return item != null && item.cached;
	}

	/** The entry for key, or an empty item when there is none. */
	public CacheItem getItem(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	public CacheItem.Status getState(String key) {
		return getItem(key).state;
	}

	/** Sets the status of key (adding an entry if needed); a change is told to statusListener. */
	public void setStatus(String key, CacheItem.Status status) {
		CacheItem item = entry(key);
		if (item.state != status) {
			item.state = status;
			if (statusListener != null) {
				statusListener.onStatusChanged(key, status);
			}
		}
	}

	public void setDownloaded(String key, boolean downloaded) {
		entry(key).cached = downloaded;
	}

	/** Sets the saved play position of key. */
	public void setProgress(String key, int progress) {
		entry(key).progress = progress;
	}

	/** The path of the cached file of key, "" when there is none. */
	public String getPath(String key) {
		return getItem(key).fileName;
	}

	public void setPath(String key, String path) {
		entry(key).fileName = path;
	}

	/** The directory of cached files: the app's own cache folder on external storage. */
	public String getDirectory() {
		return new File(Environment.getExternalStorageDirectory(), "Android/data/"
				+ AudioCacheMap.class.getPackage().getName() + "/cache/audio").getPath();
	}

	/**
	 * The path in the cache directory for the file of key: the uri's last path segment, prefixed
	 * by the key's hash so that files of the same name from different uris stay apart.
	 */
	public String createPath(String key) {
		return new File(getDirectory(), Integer.toHexString(key.hashCode()) + "_" + fileName(key, "")).getPath();
	}

	/** The last path segment of uri (fallback when it has none), with only safe characters. */
	static String fileName(String uri, String fallback) {
		String name = Uri.parse(uri).getLastPathSegment();
		return (((name == null) || name.isEmpty()) ? fallback : name).replaceAll("[^A-Za-z0-9._-]", "_");
	}

	/** The downloaded file of key in the activity's cache, or null when there is none. */
	static File cachedFile(String key) {
		AudioCacheMap cache = AudioCacheService.getMap(CACHE_FILENAME);
		File file = ((cache != null) && cache.isCached(key)) ? new File(cache.getPath(key)) : null;
		return ((file != null) && file.exists()) ? file : null;
	}

	/**
	 * Takes in copies of the entries of other, the newer map: an entry of this map gives way,
	 * except a downloaded one to an entry that is not downloaded.
	 */
	public void merge(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
			CacheItem mine = items.get(e.getKey());
			if (mine == null || !mine.cached || e.getValue().cached) {
				items.put(e.getKey(), e.getValue().copy());
			}
		}
	}

	/** Writes the map to the app's file filename (openFileOutput). */
	void save(Context context, String filename) throws IOException {
		List<Map.Entry<String, CacheItem>> entries = new ArrayList<>(items.entrySet());
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(entries.size());
			for (Map.Entry<String, CacheItem> e : entries) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.cached);
				out.writeUTF(item.fileName);
				out.writeInt(item.progress);
			}
		}
	}

	/** Reads a map written by {@link #save}; a missing file throws FileNotFoundException. */
	static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(
				context.openFileInput(filename)))) {
			for (int n = in.readInt(); n > 0; n--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.state = CacheItem.Status.valueOf(in.readUTF());
				item.cached = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				map.items.put(key, item);
			}
		}
		return map;
	}

	private CacheItem entry(String key) {
		CacheItem item = new CacheItem(), old = items.putIfAbsent(key, item);
		return (old != null) ? old : item;
	}
}
