/*
 * Tests the playlist side of the audio activity under Robolectric: shuffle and repeat walks on a
 * Playlist, the manager service that loads, saves, expands and cancels playlist files, and the
 * shuffle and repeat indicators and menu items. Each test starts with no current playlist and a
 * local receiver that records the short names of the manager's broadcasts in got, so tests can
 * check their order. Manager actions go through send, which builds the intent with a file name, an
 * age limit and the track array extras, runs it and returns the status the manager recorded.
 * Activities made by start are shut down after each test.
 */
package com.Cyrinix.Musics.Songs;

import static com.Cyrinix.Musics.Songs.Playlist.AdvanceMode.*;
import static com.Cyrinix.Musics.Songs.Playlist.RepeatMode.*;
import static com.Cyrinix.Musics.Songs.Playlist.ShuffleMode.*;
import static com.Cyrinix.Musics.Songs.PlaylistStatus.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.graphics.RectF;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.*;
import java.net.InetSocketAddress;
import java.util.*;

/** Shuffle and repeat modes; the playlist manager, the expandable start, the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    /**
     * X is the prefix of every manager extra key that send puts on its intents.
     */
    static final String FILE = "Audio500526_playlist.json", X = "com.Cyrinix.Musics.Songs.PlaylistManager.extra.";
    /**
     * H is one hour in milliseconds, so DAY is 86,400,000.
     */
    static final long H = 3600000L, DAY = 24 * H;
    TestHost host;
    final List<String> got = new ArrayList<>();
    final List<ActivityController<Audio500526>> started = new ArrayList<>();
    final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override public void onReceive(Context c, Intent i) {
            // The greedy pattern drops everything up to the last dot plus an optional PLAYLIST_
            // prefix, so "...broadcast.PLAYLIST_LOADED" is stored as "LOADED" and
            // "...broadcast.ERROR" as "ERROR".
            got.add(i.getAction().replaceAll(".*[.](PLAYLIST_)?", ""));
        }
    };

    @Before public void setUp() {
        // The current playlist is static and outlives a test, so it is cleared before anything
        // else runs.
        Audio500526_PlaylistManager.setCurrentPlaylist(null);
        host = new TestHost();
        IntentFilter f = new IntentFilter();
        f.addCategory(Intent.CATEGORY_DEFAULT);
        for (String a : new String[]{"LOADED", "NOT_LOADED", "EXPANDED", "SAVED"})
            f.addAction(Audio500526_PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_" + a);
        f.addAction(Audio500526_PlaylistManager.getActionPrefix() + "broadcast.ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(receiver, f);
    }

    @After public void tearDown() {
        LocalBroadcastManager.getInstance(host.app).unregisterReceiver(receiver);
        // Each started activity is driven through pause, stop and destroy in lifecycle order.
        for (ActivityController<Audio500526> c : started) c.pause().stop().destroy();
    }

    /**
     * Each title doubles as uri, title and description, and every track is typed "url"; with no
     * titles the playlist is empty.
     */
    Playlist sample(String... titles) {
        Playlist.Builder b = new Playlist.Builder(host.app);
        b.id = "Audio500526/playlist_938332_413647_500526";
        b.className = Audio500526.class.getName();
        String[] types = new String[titles.length];
        Arrays.fill(types, "url");
        return b.setTracks(titles, titles, titles, types).build();
    }

    /** Saves p as the manager does, dated age ago. */
    void save(Playlist p, long age) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        new Playlist.PlaylistFile(p).write(new DataOutputStream(b));
        // The written form is JSON, and its timestamp is replaced by now minus age, so a negative
        // age dates the file in the future.
        JSONObject j = new JSONObject(b.toString("UTF-8")).put("timestamp", System.currentTimeMillis() - age);
        // Mode 0 is private and replaces any existing file.
        try (OutputStream o = host.app.openFileOutput(FILE, 0)) {
            o.write(j.toString().getBytes("UTF-8"));
        }
    }

    static List<String> titles(Playlist p) {
        List<String> t = new ArrayList<>();
        for (AudioItem i : p.items) t.add(i.title);
        return t;
    }

    Audio500526 start() {
        started.add(Robolectric.buildActivity(Audio500526.class).setup());
        host.pump();
        // The controller just added is the last in the list, so its activity is the one returned.
        return started.get(started.size() - 1).get();
    }

    static Playlist shown(Audio500526 a) {
        // The adapter's playlist is the one the list is showing.
        return ((AudioListAdapter)((RecyclerView)a.findViewById(R.id.recycler)).getAdapter()).playlist;
    }

    static Menu menu(Audio500526 a) {
        // A PopupMenu supplies a Menu to inflate into; calling both create and prepare also
        // applies the checked states for the current modes.
        Menu m = new PopupMenu(a, a.findViewById(R.id.recycler)).getMenu();
        a.onCreateOptionsMenu(m);
        a.onPrepareOptionsMenu(m);
        return m;
    }

    SharedPreferences prefs() {
        // The activity keeps PLAYLIST_MODE and REPEAT_MODE in these preferences.
        return host.app.getSharedPreferences("com.Cyrinix.Musics.Songs.AudioActivity", 0);
    }

    /**
     * action is a bare name such as LOAD, SAVE, EXPAND or CANCEL and becomes prefix + "action." +
     * name; SAVE_AFTER_EXPANDING is always true.
     */
    PlaylistStatus send(String action, String file, long maxAge) {
        Intent i = new Intent(Audio500526_PlaylistManager.getActionPrefix() + "action." + action, null, host.app,
            Audio500526_PlaylistManager.class);
        i.putExtra(X + "FILENAME", file).putExtra(X + "MAX_AGE_MILLISECS", maxAge).putExtra(X + "SAVE_AFTER_EXPANDING", true)
            .putExtra(X + "FILES_RES_ID", R.array.Audio500526_track_files)
            .putExtra(X + "TITLES_RES_ID", R.array.Audio500526_track_titles)
            .putExtra(X + "DESCRIPTIONS_RES_ID", R.array.Audio500526_track_descriptions)
            .putExtra(X + "TRACK_TYPES_RES_ID", R.array.Audio500526_track_types);
        host.app.startService(i);
        host.pump();
        return Audio500526_PlaylistManager.readStatus(host.app);
    }

    @Test public void expandableStartExpandsAndSavesThenLoadsWithTheUsersModes() throws Exception {
        assertTrue(Playlist.isExpandable(host.app));
        // commit writes synchronously, so the activity started next already sees both modes.
        prefs().edit().putString("PLAYLIST_MODE", "SHUFFLE").putString("REPEAT_MODE", "ALL_TRACKS").commit();
        Playlist p = shown(start());
        // With no saved file the four bundled tracks are expanded, announced as NOT_LOADED,
        // EXPANDED, SAVED in that order, and then saved.
        assertEquals(Arrays.asList("Morning Tone", "Evening Tone", "Night Tone", "Dawn Tone"), titles(p));
        assertEquals("ASSET SHUFFLE ALL_TRACKS", p.getItem(3).type + " " + p.shuffleMode + " " + p.repeatMode);
        assertEquals(Arrays.asList("NOT_LOADED", "EXPANDED", "SAVED"), got.subList(0, 3));
        assertTrue(Audio500526_PlaylistManager.isSaved(host.app));

        // A one-hour-old file with the single track "x" is loaded instead of expanding, and the
        // modes still match the preferences.
        save(sample("x"), H);
        // Cleared so the second start begins, like the first, with no current playlist.
        Audio500526_PlaylistManager.setCurrentPlaylist(null);
        got.clear();
        p = shown(start());
        assertEquals("LOADED", got.get(0));
        assertEquals("[x] SHUFFLE ALL_TRACKS", titles(p) + " " + p.shuffleMode + " " + p.repeatMode);
    }

    @Test public void loadStatusesAndRoundTrip() throws Exception {
        // No file yet gives NOT_FOUND and a NOT_LOADED broadcast.
        assertEquals(NOT_FOUND, send("LOAD", FILE, DAY));
        // Every field gets a value of its own so the dump comparison covers it.
        Playlist p = sample("a", "b", "c");
        p.name = "n";
        p.audioFolder = "f";
        p.shuffleMode = SHUFFLE;
        p.repeatMode = ONE_TRACK;
        p.setCurrentIndex(2);
        p.items.get(1).artist = "ar";
        p.items.get(1).album = "al";
        p.items.get(1).year = "1999";
        p.options.put("o", "1");
        p.metadata.put("m", "2");
        Audio500526_PlaylistManager.setCurrentPlaylist(p);
        assertEquals(SAVED, send("SAVE", FILE, 0));
        Audio500526_PlaylistManager.setCurrentPlaylist(null);
        // A file written just now is within the one-day limit, and the loaded playlist is a new
        // object equal to p field by field.
        assertEquals(FRESH, send("LOAD", FILE, DAY));
        Playlist q = Audio500526_PlaylistManager.getCurrentPlaylist();
        assertNotSame(p, q);
        assertEquals(dump(p), dump(q));

        // A file 25 hours old is STALE against a 24-hour limit, yet with a limit of 0 the same
        // file loads FRESH.
        save(p, DAY + H);
        assertEquals(STALE, send("LOAD", FILE, DAY));
        assertEquals(FRESH, send("LOAD", FILE, 0));
        // A timestamp one hour in the future is also STALE.
        save(p, -H);
        assertEquals(STALE, send("LOAD", FILE, DAY));
        assertEquals(ERROR_LOADING, send("LOAD", "", DAY));
        // A file that is not JSON fails to load just as an empty name does.
        try (OutputStream o = host.app.openFileOutput(FILE, 0)) {
            o.write("{not json".getBytes());
        }
        assertEquals(ERROR_LOADING, send("LOAD", FILE, DAY));
        // One broadcast per send: a stale file gives NOT_LOADED, the empty name gives ERROR, but
        // the malformed file gives NOT_LOADED even though its status is ERROR_LOADING.
        assertEquals(Arrays.asList("NOT_LOADED", "SAVED", "LOADED", "NOT_LOADED", "LOADED", "NOT_LOADED", "ERROR",
            "NOT_LOADED"), got);
    }

    /**
     * Joins every playlist field, the collections through their toString, and each item's fields,
     * so two playlists can be compared by value.
     */
    static String dump(Playlist p) {
        StringBuilder s = new StringBuilder(p.id + p.name + p.className + p.audioFolder + p.kind + p.source + p.shuffleMode
            + p.repeatMode + p.getCurrentIndex() + p.shuffleOrder + p.options + p.extras + p.settings + p.metadata);
        for (AudioItem i : p.items) s.append(i.uri + i.title + i.description + i.artist + i.album + i.year + i.type);
        return s.toString();
    }

    @Test public void expandSaveAndCancelStatuses() {
        // With no current playlist both EXPAND and SAVE fail.
        assertEquals(ERROR_EXPANDING, send("EXPAND", FILE, 0));
        assertEquals(ERROR_SAVING, send("SAVE", FILE, 0));
        Audio500526_PlaylistManager.setCurrentPlaylist(sample());
        // An empty file name makes SAVE fail even when there is a playlist to save.
        assertEquals(ERROR_SAVING, send("SAVE", "", 0));
        Playlist playing = sample("x");
        playing.className = null;   // as an expanded playlist
        host.service(AudioService.class).setPlaylist(playing);
        // EXPAND yields the four bundled tracks and hands that very object to the AudioService;
        // with an empty file name nothing is saved even though send asks for saving after
        // expanding.
        assertEquals(EXPANDED, send("EXPAND", "", 0));
        assertEquals(4, Audio500526_PlaylistManager.getCurrentPlaylist().size());
        assertSame(Audio500526_PlaylistManager.getCurrentPlaylist(), host.service(AudioService.class).getPlaylist());
        assertFalse(Audio500526_PlaylistManager.isSaved(host.app) || Audio500526_PlaylistManager.isLoading(host.app));

        // The load is started without pumping, so CANCEL arrives while it is pending; the
        // cancellation is still reported by the next EXPAND.
        host.app.startService(Audio500526_PlaylistManager.createLoadIntent(host.app, FILE));
        send("CANCEL", FILE, 0);
        assertEquals(CANCELLED_LOADING, Audio500526_PlaylistManager.readStatus(host.app));
        assertEquals(CANCELLED_EXPANDING, send("EXPAND", FILE, 0));
    }

    @Test public void expanderReadsRemoteListAndStops() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        Playlist.Expander[] ex = new Playlist.Expander[1];
        // Every path gets the same M3U body; "/stop" cancels the expander during its fetch and
        // "/gone" answers 404.
        server.createContext("/", h -> {
            byte[] b = "#EXTM3U\n#EXTINF:5,Live\nhttp://127.0.0.1/s.mp3\nx.wav\n".getBytes();
            if (h.getRequestURI().getPath().equals("/stop")) ex[0].cancel();
            h.sendResponseHeaders(h.getRequestURI().getPath().equals("/gone") ? 404 : 200, b.length);
            h.getResponseBody().write(b);
            h.close();
        });
        server.start();
        try {
            List<String> out = new ArrayList<>();
            for (String path : new String[]{"/l.m3u", "/stop", "/gone"}) {
                // A fresh expander for each path expands three entries, the middle one being the
                // remote playlist.
                ex[0] = new Playlist.Expander("A/p", "n");
                Playlist p = ex[0].expand(new String[]{"a.wav", "http://127.0.0.1:" + server.getAddress().getPort() + path,
                    "b.wav"}, new String[]{"A", "L", "B"}, null, new String[]{"asset", "playlist", "asset"}).build();
                // audioFolder comes out as A for the id A/p.
                out.add(ex[0].state + " " + (p == null ? null : titles(p) + p.audioFolder));
                if (p != null && p.size() > 2) out.add(p.getItem(1).type + " " + p.getItem(2).type);
            }
            // On success the remote entries are spliced between A and B, with the EXTINF title
            // "Live" and the bare name "x.wav", typed URL and ASSET; a cancel keeps only the
            // entries before the playlist; a 404 fails and build gives null.
            assertEquals(Arrays.asList("DONE [A, Live, x.wav, B]A", "URL ASSET", "CANCELLED [A]A", "FAILED null"), out);
        } finally {
            server.stop(0);
        }
    }

    @Test public void shuffleIndicatorAndMenu() {
        Audio500526 a = start();
        ImageView view = (ImageView)a.findViewById(R.id.indicator_shuffle);
        // The filter before the click is kept to show that the click changes the indicator's tint.
        Object off = view.getColorFilter();
        view.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        Playlist p = shown(a);
        // A sorted copy proves the shuffle order is a permutation of the four indexes.
        List<Integer> order = new ArrayList<>(p.shuffleOrder);
        order.sort(null);
        assertEquals("SHUFFLE [0, 1, 2, 3]", p.shuffleMode + " " + order);
        assertEquals(p.shuffleOrder, host.service(AudioService.class).getPlaylist().shuffleOrder);
        assertNotEquals(off, view.getColorFilter());
        assertEquals("SHUFFLE", prefs().getString("PLAYLIST_MODE", null));
        assertTrue(menu(a).findItem(R.id.shuffle_mode_on).isChecked());

        // Choosing from the menu shows no toast, so the count stays at the single one from the
        // click.
        a.onOptionsItemSelected(menu(a).findItem(R.id.shuffle_mode_off));
        assertEquals(SEQUENTIAL, p.shuffleMode);
        assertEquals(1, ShadowToast.shownToastCount());
        assertTrue(menu(a).findItem(R.id.shuffle_mode_off).isChecked());
        // Two more clicks turn shuffle on and then off again, so the latest toast is the "off"
        // one.
        view.performClick();
        view.performClick();
        assertEquals(a.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test public void repeatIndicatorCyclesAndMenu() {
        Audio500526 a = start();
        ImageView view = (ImageView)a.findViewById(R.id.indicator_repeat);
        int[] toasts = {R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off};
        int[] icons = {R.drawable.ic_repeat_one_black_24dp, R.drawable.ic_repeat_black_24dp, R.drawable.ic_repeat_black_24dp};
        Playlist.RepeatMode[] modes = {ONE_TRACK, ALL_TRACKS, OFF};
        // Each click steps the mode from OFF through ONE_TRACK and ALL_TRACKS back to OFF, and the
        // view, the service and the preferences must all agree.
        for (int i = 0; i < 3; i++) {
            view.performClick();
            assertEquals(a.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
            assertEquals(icons[i], shadowOf(view.getDrawable()).getCreatedFromResId());
            // The bounds are mapped through the image matrix and must fit within the view's size
            // less its padding.
            RectF shown = new RectF(view.getDrawable().getBounds());    // the whole picture inside its button
            view.getImageMatrix().mapRect(shown);
            assertTrue(shown + " in " + view.getWidth(), shown.left >= 0 && shown.top >= 0
                    && shown.right <= view.getWidth() - view.getPaddingLeft() - view.getPaddingRight()
                    && shown.bottom <= view.getHeight() - view.getPaddingTop() - view.getPaddingBottom());
            assertEquals(modes[i], shown(a).repeatMode);
            assertEquals(modes[i], host.service(AudioService.class).getRepeatMode());
            assertEquals(modes[i].name(), prefs().getString("REPEAT_MODE", null));
        }
        a.onOptionsItemSelected(menu(a).findItem(R.id.repeat_mode_all));
        assertEquals(ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        assertTrue(menu(a).findItem(R.id.repeat_mode_all).isChecked());
        // Only the three clicks toasted; the menu choice added none.
        assertEquals(3, ShadowToast.shownToastCount());
    }

    @Test public void shuffleOrderWalkAndRepeatAtBothEnds() {
        Playlist p = sample("a", "b", "c", "d", "e");
        // A new playlist has no current track.
        assertEquals(-1, p.getCurrentIndex());
        p.shuffleMode = SHUFFLE;
        p.shuffle();
        List<Integer> o = p.shuffleOrder, sorted = new ArrayList<>(o);
        sorted.sort(null);
        assertEquals(Arrays.asList(0, 1, 2, 3, 4), sorted);
        // MANUAL next follows the shuffle order; past its end it returns -1 and leaves the last
        // track current.
        for (int k = 0; k < 5; k++) assertEquals((int)o.get(k), p.next(MANUAL));
        assertEquals(-1, p.next(MANUAL));
        assertEquals((int)o.get(4), p.getCurrentIndex());
        // ONE_TRACK repeats the current track only on AUTOMATIC advance; a MANUAL next still ends.
        p.repeatMode = ONE_TRACK;
        assertEquals((int)o.get(4), p.next(AUTOMATIC));
        assertEquals(-1, p.next(MANUAL));
        p.repeatMode = ALL_TRACKS;
        // ALL_TRACKS wraps forward from the last track to the first, and previous wraps back from
        // the first to the last.
        assertEquals((int)o.get(0), p.next(AUTOMATIC));
        assertEquals((int)o.get(4), p.previous());
        assertEquals((int)o.get(3), p.previous());
        p.repeatMode = OFF;
        p.shuffleMode = SEQUENTIAL;
        p.setCurrentIndex(0);
        // Sequential with repeat off, previous from index 0 returns -1 and next moves to 1.
        assertEquals(-1, p.previous());
        assertEquals(1, p.next(AUTOMATIC));
        // Index 5 is out of range for five items, so the current index stays at 1.
        p.setCurrentIndex(5);
        assertTrue(p.isCurrentIndex(1));
        assertNull(p.getItem(-1));
        assertNull(p.getKey(5));
    }
}
