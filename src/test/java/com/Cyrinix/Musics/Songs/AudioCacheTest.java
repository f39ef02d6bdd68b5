/*
 * Runs the audio cache's jobs through the activity's context menu and AudioCacheService,
 * downloading from a local HttpServer, then checks the cache map's rules and the downloader's
 * refusals. Before the activity starts, setUp prepares four kinds of URL, an old per-activity
 * cache file and a shared in-memory map. It then records every broadcast from FileDownloader,
 * AudioCacheLoader and AudioCache in events, and gives the activity and the player a playlist of
 * the four server URLs, so menu index i means urls[i]. Results arrive asynchronously, so tests
 * poll with waitFor and event, calling host.pump() between 20 ms sleeps. tearDown releases any
 * held response and stops the server.
 */
package com.Cyrinix.Musics.Songs;

import static com.Cyrinix.Musics.Songs.CacheItem.Status.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/**
 * The audio cache's jobs through the activity's context menu and AudioCacheService
 * (downloads from a server on 127.0.0.1), then the map's rules and the downloader's refusals.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix shared by the app's actions and extras.
     */
    private static final String X = "com.Cyrinix.Musics.Songs.";
    /**
     * Holds the slow response after its first 1000 bytes until counted down, or for at most 20 s.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * Every matching broadcast, in arrival order; last() searches it from the end.
     */
    private final List<Intent> events = new ArrayList<>();
    private HttpServer server;
    private TestHost host;
    private Audio500526 activity;
    private AudioCacheService cache;
    private String[] urls;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // song: 40000 bytes; slow: waits after 1000 bytes; page: text/html; missing: 404
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached thread pool keeps one handler blocked on the latch from stalling other
        // requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", ex -> {
            String path = ex.getRequestURI().getPath();
            ex.getResponseHeaders().add("Content-Type", path.contains("page") ? "text/html" : "audio/mpeg");
            // A length of 0 makes HttpServer send a chunked body. The slow path therefore sends
            // 1000 bytes, waits, then sends 40000 more. The 404 path still declares audio/mpeg, so
            // its refusal must come from the status code.
            ex.sendResponseHeaders(path.contains("missing") ? 404 : 200, path.contains("slow") ? 0 : 40000);
            try (OutputStream out = ex.getResponseBody()) {
                if (path.contains("slow")) {
                    out.write(new byte[1000]);
                    out.flush();
                    release.await(20, TimeUnit.SECONDS);
                }
                out.write(new byte[40000]);
            } catch (Exception e) {
                // the client went away
            }
        });
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        urls = new String[] {base + "song.mp3", base + "slow.mp3", base + "page.mp3", base + "missing.mp3"};

        host = new TestHost();
        // an old cache file of the activity, merged into audio_cache.dat when it connects
        AudioCacheMap old = new AudioCacheMap(null);
        old.setDownloaded("old", true);
        old.save(host.app, "Audio500526_cache.dat");
        // the shared cache for the sync: tone_a cached and PLAYING, its file gone; tone_b
        // DOWNLOADED, its file there, not marked cached
        AudioCacheMap shared = new AudioCacheMap(null);
        shared.setDownloaded("tone_a.wav", true);
        shared.setPath("tone_a.wav", "/gone");
        shared.setStatus("tone_a.wav", PLAYING);
        File b = new File(host.app.getCacheDir(), "b");
        assertTrue(b.createNewFile());
        shared.setPath("tone_b.wav", b.getPath());
        shared.setStatus("tone_b.wav", DOWNLOADED);
        // Registered under the shared file name before the activity starts, so the service picks
        // this map up for its sync.
        AudioCacheService.putMap("audio_cache.dat", shared);

        activity = Robolectric.buildActivity(Audio500526.class).setup().get();
        host.pump();
        cache = host.service(AudioCacheService.class);
        IntentFilter filter = new IntentFilter(X + "FileDownloader.broadcast.PROGRESS");
        filter.addAction(X + "AudioCacheLoader.broadcast.LOADED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String name : new String[] {"DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED"}) {
            filter.addAction(X + "AudioCache.broadcast." + name);
        }
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                events.add(intent);
            }
        }, filter);
        // remote tracks, in the activity and the player
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.id = "Audio500526/cache_test";
        // All four tracks are typed "url" and point at the server, in the order of urls.
        Playlist playlist = builder.setTracks(urls, null, null, new String[] {"url", "url", "url", "url"}).build();
        // Set directly on the activity and given to the player, so both work on the same four
        // tracks.
        ReflectionHelpers.setField(activity, "playlist", playlist);
        host.service(AudioService.class).setPlaylist(playlist);
    }

    @After
    public void tearDown() {
        // Counting down first lets a handler blocked in the slow response finish; stop(0) does not
        // wait for open exchanges.
        release.countDown();
        server.stop(0);
    }

    @Test
    public void downloadCachesTheTrackAndSavesTheCache() throws Exception {
        // Group 12 downloads the track at the given index; index 0 is song.mp3.
        menu(12, 0);
        String path = event("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.TO_PATH");
        assertEquals(40000, new File(path).length());
        assertTrue(cache.isCached(urls[0]));
        assertEquals(DOWNLOADED, cache.getItem(urls[0]).state);
        Intent progress = event("FileDownloader.broadcast.PROGRESS");
        // event returns the latest PROGRESS, which reports all 40000 of 40000 bytes.
        assertEquals(40000, progress.getLongExtra(X + "extra.PROGRESS_BYTES", 0));
        assertEquals(40000, progress.getLongExtra(X + "extra.TOTAL_BYTES", 0));
        event("AudioCache.broadcast.SAVED");
        assertTrue(AudioCacheMap.load(host.app, "audio_cache.dat").isCached(urls[0]));

        // A second request for a cached track answers ALREADY_IN_CACHE with the same path and
        // starts no foreground notification.
        menu(12, 0);
        assertEquals(path, event("AudioCache.broadcast.ALREADY_IN_CACHE").getStringExtra(X + "extra.TO_PATH"));
        assertNull(shadowOf(cache).getLastForegroundNotification());
    }

    @Test
    public void downloadAndPlayPlaysTheCachedFile() throws Exception {
        // Media info is registered for the path the map builds for urls[0], so the downloaded file
        // can be prepared and played.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(cache.cacheMap.createPath(urls[0])),
            new ShadowMediaPlayer.MediaInfo(1000, 0));
        menu(11, 0);
        AudioService player = host.service(AudioService.class);
        waitFor(player::isPlaying);
        assertEquals(urls[0], player.getCurrentItem().uri);
        // Not streaming means the player uses the local file rather than the URL.
        assertFalse(player.isStreaming());
    }

    @Test
    public void cancelStopsRunningAndQueuedDownloads() throws Exception {
        // The slow download must be running before song.mp3 is requested, so song.mp3 waits behind
        // it. Group 13 then cancels both.
        menu(12, 1);
        waitFor(() -> cache.getItem(urls[1]).state == DOWNLOADING);
        menu(12, 0);
        menu(13, 0);
        menu(13, 1);
        host.pump();
        // Releasing the held response lets the running transfer continue, so it has to notice the
        // cancel by itself. Neither track may then leave a file or a ".part" file.
        release.countDown();
        waitFor(() -> cache.getItem(urls[0]).state == CANCELLED && cache.getItem(urls[1]).state == CANCELLED);
        for (int i = 0; i < 2; i++) {
            assertFalse(cache.isCached(urls[i]));
            assertFalse(new File(cache.getCachePath(urls[i])).exists());
            assertFalse(new File(cache.getCachePath(urls[i]) + ".part").exists());
        }
    }

    @Test
    public void deleteRemovesTheFileOrSaysWhyNot() throws Exception {
        File file = new File(cache.cacheMap.createPath(urls[0]));
        assertTrue(file.getParentFile().mkdirs() && file.createNewFile());
        cache.cacheMap.setPath(urls[0], file.getPath());
        cache.setCached(urls[0], true);
        // Group 19 deletes the cached file; the entry goes back to READY and is no longer cached.
        menu(19, 0);
        assertEquals(urls[0], event("AudioCache.broadcast.DELETED").getStringExtra(X + "extra.FROM_URI"));
        assertFalse(file.exists() || cache.isCached(urls[0]));
        assertEquals(READY, cache.getItem(urls[0]).state);

        // a directory that is not empty can't be deleted
        File dir = new File(file.getParentFile(), "dir");
        assertTrue(new File(dir, "x").mkdirs());
        cache.cacheMap.setPath(urls[1], dir.getPath());
        cache.setCached(urls[1], true);
        menu(19, 1);
        // The error text is the app's unable_to_delete_file string filled with the directory path,
        // and the entry stays cached.
        assertEquals(activity.getString(R.string.unable_to_delete_file, dir.getPath()),
            event("AudioCache.broadcast.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE"));
        assertTrue(cache.isCached(urls[1]));
    }

    @Test
    public void cacheIsMergedSavedLoadedAndUpdated() throws Exception {
        // Once connected, the service works on audio_cache.dat, has merged the old file's "old"
        // entry and has removed that old file.
        assertEquals("audio_cache.dat", cache.currentFilename);
        assertTrue(cache.isCached("old"));
        assertFalse(host.app.getFileStreamPath("Audio500526_cache.dat").exists());

        cache.setProgress(urls[0], 1234);
        startCache("SAVE_CACHE", "other.dat");
        event("AudioCache.broadcast.SAVED");
        // Dropping the registered map makes the following getMap return the copy AudioCacheLoader
        // read from disk. That copy is a different object, and it keeps the progress of 1234 and
        // the merged "old" entry.
        AudioCacheService.putMap("other.dat", null);
        host.app.startService(new Intent(host.app, AudioCacheLoader.class).putExtra(X + "extra.FILENAME", "other.dat"));
        event("AudioCacheLoader.broadcast.LOADED");
        AudioCacheMap loaded = AudioCacheService.getMap("other.dat");
        assertNotSame(cache.cacheMap, loaded);
        assertEquals(1234, loaded.getItem(urls[0]).progress);
        assertTrue(loaded.isCached("old"));

        // Loading a file that was never saved ends in an ERROR broadcast.
        startCache("LOAD_CACHE", "none.dat");
        event("AudioCache.broadcast.ERROR");

        // a download finished for another cache file is recorded in that file
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(X + "FileDownloader.broadcast.DOWNLOADED")
            .putExtra(X + "extra.FROM_URI", "k").putExtra(X + "extra.TO_PATH", "/k")
            .putExtra(X + "extra.AUDIO_CACHE_FILENAME", "other.dat"));
        // The service re-broadcasts the download under its own action and writes it into
        // other.dat, which reloads with path /k and cached set.
        assertEquals("k", event("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
        assertEquals("/k", AudioCacheMap.load(host.app, "other.dat").getPath("k"));
        assertTrue(AudioCacheMap.load(host.app, "other.dat").isCached("k"));
    }

    @Test
    public void syncMatchesTheMapToFilesAndPlayer() {
        // These come from the sync of the map seeded in setUp. tone_a's file "/gone" is missing,
        // so it is no longer cached, and PLAYING becomes STOPPED. tone_b is DOWNLOADED with its
        // file present, so it is now cached.
        assertFalse(cache.isCached("tone_a.wav"));
        assertEquals(STOPPED, cache.getItem("tone_a.wav").state);
        assertTrue(cache.isCached("tone_b.wav"));
    }

    @Test
    public void resetPositionClearsTheSavedPosition() {
        // Group 18 sets the saved position back to 0.
        cache.setProgress(urls[0], 5000);
        menu(18, 0);
        assertEquals(0, cache.getItem(urls[0]).progress);
    }

    @Test
    public void mapMergesMakesPathsAndReportsStatusChanges() {
        List<String> told = new ArrayList<>();
        AudioCacheMap map = new AudioCacheMap(null);
        // The listener reports only changes, so the second QUEUED for "a" adds nothing.
        map.statusListener = (key, status) -> told.add(key + "=" + status);
        map.setStatus("a", QUEUED);
        map.setStatus("a", QUEUED);
        map.setStatus("a", DOWNLOADING);
        assertEquals(Arrays.asList("a=QUEUED", "a=DOWNLOADING"), told);

        // the newer map's entries win, except over a downloaded one
        map.setDownloaded("a", true);
        AudioCacheMap newer = new AudioCacheMap(null);
        newer.setStatus("a", ERROR);
        newer.setStatus("b", PAUSED);
        map.merge(newer);
        assertTrue(map.isCached("a"));
        // "a" keeps its DOWNLOADING state and cached flag despite the newer ERROR. "b", which this
        // map lacked, takes PAUSED.
        assertEquals(DOWNLOADING, map.getState("a"));
        assertEquals(PAUSED, map.getState("b"));
        newer.setDownloaded("a", true);
        newer.setPath("a", "/n");
        // Once the newer "a" is downloaded too, its path /n replaces the old one.
        map.merge(newer);
        assertEquals("/n", map.getPath("a"));

        // The file lands in the map's directory with the query dropped and %20 turned into an
        // underscore. A URL with another host and path but the same file name still gets a
        // different path.
        String p1 = map.createPath("http://h/x/my%20song.mp3?q=1");
        assertEquals(map.getDirectory(), new File(p1).getParent());
        assertTrue(p1.endsWith("_my_song.mp3"));
        assertNotEquals(p1, map.createPath("http://g/my%20song.mp3"));
    }

    @Test
    public void downloaderRefusesHtmlAndHttpErrors() throws Exception {
        // Clearing events keeps event() from returning the earlier text/html ERROR while waiting
        // for the 404 one.
        menu(12, 2);
        assertTrue(event("AudioCache.broadcast.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
        events.clear();
        menu(12, 3);
        assertTrue(event("AudioCache.broadcast.ERROR").getStringExtra(X + "extra.ERROR_MESSAGE").contains("404"));
        for (int i = 2; i < 4; i++) {
            assertEquals(ERROR, cache.getItem(urls[i]).state);
            assertFalse(new File(cache.getCachePath(urls[i])).exists());
        }
    }

    private void menu(int group, int index) {
        // The index becomes the item id and the group is set separately, matching how the other
        // tests pass group and index.
        RoboMenuItem item = new RoboMenuItem(index);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    private void startCache(String action, String file) {
        host.app.startService(new Intent(X + "AudioCache.action." + action, null, host.app, AudioCacheService.class)
            .putExtra(X + "extra.FILENAME", file));
    }

    private void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds of a pump and a 20 ms sleep, about 10 s plus pump time, before the
        // final assertion fails.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            host.pump();
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    /** The last broadcast of action, waiting for one. */
    private Intent event(String action) throws InterruptedException {
        // Waits until any matching broadcast exists, then returns the newest one, which may have
        // arrived during the wait.
        waitFor(() -> last(action) != null);
        return last(action);
    }

    private Intent last(String action) {
        for (int i = events.size() - 1; i >= 0; i--) {
            if (events.get(i).getAction().equals(X + action)) {
                return events.get(i);
            }
        }
        return null;
    }
}
