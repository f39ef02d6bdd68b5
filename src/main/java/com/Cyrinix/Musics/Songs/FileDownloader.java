package com.Cyrinix.Musics.Songs;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Service that downloads FROM_URI to TO_PATH over HTTP, one file at a time, and broadcasts
 * DOWNLOADING, PROGRESS (PROGRESS_BYTES, TOTAL_BYTES), then DOWNLOADED, CANCELLED or ERROR
 * (ERROR_MESSAGE), each carrying the request's extras. The Accept header is ACCEPT_HEADER; an
 * answer whose type is in UNACCEPTABLE_MIME_TYPES is refused. CANCEL stops the queued or running
 * download of FROM_URI. The file is written beside TO_PATH and moved there only when complete,
 * so a cancelled or failed download leaves no file at TO_PATH.
 */
public class FileDownloader extends Service {
	private static final String EXTRA = "com.Cyrinix.Musics.Songs.extra.";
	private static final long PROGRESS_INTERVAL_MS = 500;
	private static final int TIMEOUT_MS = 30000;

	private final ExecutorService executor = Executors.newSingleThreadExecutor();
	private final Handler handler = new Handler(Looper.getMainLooper());
	// queued and running downloads by FROM_URI, used on the main thread only
	private final Map<String, Download> downloads = new HashMap<>();
	private int lastStartId;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		lastStartId = startId;
		String key = intent.getStringExtra(EXTRA + "FROM_URI");
		Download download = downloads.get(key);
		if ("com.Cyrinix.Musics.Songs.FileDownloader.action.CANCEL".equals(intent.getAction())) {
			if (download != null) {
				download.cancel();
			} else {
				// nothing queued or running (the queue was lost): the item must not stay queued
				send(broadcast("CANCELLED", intent));
			}
		} else if (download == null) {
			download = new Download(key, intent);
			downloads.put(key, download);
			executor.execute(download);
		}
		stopIfIdle();
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		executor.shutdown();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	private void stopIfIdle() {
		// with the last start id, so a start request already on its way keeps the service
		if (downloads.isEmpty()) {
			stopSelf(lastStartId);
		}
	}

	private Intent broadcast(String event, Intent request) {
		return AudioCacheSaver.reply("com.Cyrinix.Musics.Songs.FileDownloader.broadcast." + event, request);
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	private final class Download implements Runnable {
		final String key;
		final Intent request;
		// set by whichever comes first: the worker starting it, or a cancel while it is queued
		final AtomicBoolean started = new AtomicBoolean();
		volatile boolean cancelled;

		Download(String key, Intent request) {
			this.key = key;
			this.request = request;
		}

		// main thread
		void cancel() {
			cancelled = true;
			if (!started.getAndSet(true)) {
				// still queued: it never runs, so it is reported here
				finish(broadcast("CANCELLED", request));
			}
			// a running download stops at its next read
		}

		@Override
		public void run() {
			if (started.getAndSet(true)) {
				return;
			}
			send(broadcast("DOWNLOADING", request));
			File target = new File(request.getStringExtra(EXTRA + "TO_PATH"));
			File part = new File(target.getPath() + ".part");
			String error = null;
			boolean done = false;
			HttpURLConnection connection = null;
			try {
				connection = (HttpURLConnection) new URL(key).openConnection();
				connection.setConnectTimeout(TIMEOUT_MS);
				connection.setReadTimeout(TIMEOUT_MS);
				connection.setRequestProperty("Accept", request.getStringExtra(EXTRA + "ACCEPT_HEADER"));
				int code = connection.getResponseCode();
				String type = connection.getContentType();
				List<String> refused = request.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
				if (code / 100 != 2) {
					error = getString(R.string.download_http_error, code);
				} else if (type != null && refused != null
						&& refused.contains(type.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
					error = getString(R.string.download_refused_type, type);
				} else {
					copy(connection, part);
					done = !cancelled && part.renameTo(target);
					if (!done && !cancelled) {
						throw new IOException("Unable to write " + target.getPath());
					}
				}
			} catch (IOException e) {
				error = String.valueOf(e.getMessage());
			} finally {
				if (connection != null) {
					connection.disconnect();
				}
			}
			final Intent result;
			if (done) {
				result = broadcast("DOWNLOADED", request);
			} else {
				// what a failed or cancelled download wrote goes
				part.delete();
				result = cancelled ? broadcast("CANCELLED", request)
						: broadcast("ERROR", request).putExtra(EXTRA + "ERROR_MESSAGE", error);
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					finish(result);
				}
			});
		}

		private void copy(HttpURLConnection connection, File part) throws IOException {
			long total = Math.max(connection.getContentLength(), 0);
			long bytes = 0;
			long reported = 0;
			byte[] buffer = new byte[16384];
			try (InputStream in = connection.getInputStream();
				 OutputStream out = new FileOutputStream(part)) {
				for (int n; !cancelled && (n = in.read(buffer)) != -1; ) {
					out.write(buffer, 0, n);
					bytes += n;
					long now = System.currentTimeMillis();
					if (now - reported >= PROGRESS_INTERVAL_MS) {
						reported = now;
						sendProgress(bytes, total);
					}
				}
			}
			if (!cancelled) {
				sendProgress(bytes, total);
			}
		}

		private void sendProgress(long bytes, long total) {
			send(broadcast("PROGRESS", request)
					.putExtra(EXTRA + "PROGRESS_BYTES", bytes)
					.putExtra(EXTRA + "TOTAL_BYTES", total));
		}

		// main thread
		private void finish(Intent result) {
			downloads.remove(key);
			send(result);
			stopIfIdle();
		}
	}
}
