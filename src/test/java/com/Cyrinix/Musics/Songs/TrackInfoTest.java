/*
 * Tests the track info dialog, reached through a track's context menu. Each test builds a
 * one-track activity through TrackMenu, chooses the item of group 6, and pumps the host so the
 * tasks finish, then reads the dialog's sections. Stream tests run a local HttpServer whose only
 * context, /7.html, counts its requests in hits and answers browsers with the given status page
 * and other clients with a short audio body. The @After method stops that server after each test,
 * and RemoteInfoTask is also tested on its own through parse and answer.
 */
package com.Cyrinix.Musics.Songs;

import static android.media.MediaMetadataRetriever.*;
import static org.junit.Assert.*;
import static org.robolectric.shadows.ShadowMediaMetadataRetriever.addMetadata;

import android.view.View;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.net.InetSocketAddress;
import java.util.ArrayList;

/** The track info dialog, from the context menu through the tasks. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    /**
     * A field initializer runs before each test method, so the host clears the earlier test's
     * static state before any activity starts.
     */
    final TestHost host = new TestHost();
    HttpServer server;
    int hits;
    ActivityController<Audio500526> controller;

    @After
    public void stop() {
        // The server is null in tests that never serve; a delay of 0 stops it at once.
        if (null != server) server.stop(0);
    }

    /** Serves page with status at /7.html to a browser, audio to any other client; gives a stream uri there. */
    String serve(int status, String page) throws Exception {
        // Port 0 lets the system pick a free port, which the returned uri reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", x -> {
            hits++;
            boolean browser = x.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
            // Clients other than browsers always get 200, whatever status was asked for.
            var body = browser ? page.getBytes("UTF-8") : new byte[]{ -1, -5, -112, 100, 0, 0 };
            x.sendResponseHeaders(browser ? status : 200, body.length);
            x.getResponseBody().write(body);
            x.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/stream";
    }

    /** Chooses Track info for the one track "Song" at uri. */
    Audio500526 trackInfo(String uri, String type, boolean run) {
        controller = TrackMenu.start(host, uri, type);
        choose(run);
        return controller.get();
    }

    void choose(boolean run) {
        // assertTrue fails both when the menu offers no group 6 item and when selecting it returns
        // false.
        assertTrue(TrackMenu.choose(controller.get(), 6));
        // With run false, the loading dialog stays up and no task has run yet.
        if (run) host.pump();
    }

    /** A section's text in the open track info dialog; null when hidden. */
    String shown(int id) {
        var dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        TextView view = dialog.findViewById(id);
        // Hidden sections give null, so assertNull checks that a section is hidden, not that it is
        // empty.
        return (View.VISIBLE == view.getVisibility()) ? view.getText().toString() : null;
    }

    @Test
    public void bundledTrackShowsItsTags() throws Exception {
        var fd = host.app.getAssets().openFd("Audio500526/tone_a.wav");
        // The source is keyed by the asset's offset, so the metadata added here and the
        // retriever's lookup of the opened asset meet on the same string.
        DataSource.setFileDescriptorTransform((d, offset) -> "asset@" + offset);
        var source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        addMetadata(source, METADATA_KEY_ARTIST, "Ann");
        addMetadata(source, METADATA_KEY_ALBUM, "Tones");
        addMetadata(source, METADATA_KEY_YEAR, "2001");
        trackInfo("tone_a.wav", "asset", true);
        assertEquals("Ann", shown(R.id.artist_text));
        assertEquals("Tones", shown(R.id.album_text));
        assertEquals("2001", shown(R.id.year_text));
        assertEquals("About it", shown(R.id.description_text));
        assertNull(shown(R.id.shoutcast_text));
    }

    @Test
    public void remoteFileShowsItsTags() {
        String uri = "http://127.0.0.1:9/song.mp3";
        // Metadata is keyed by the uri string itself, so no server is needed here.
        addMetadata(uri, METADATA_KEY_ARTIST, "Bo");
        trackInfo(uri, "url", true);
        assertEquals("Bo", shown(R.id.artist_text));
        assertNull(shown(R.id.year_text));
    }

    @Test
    public void streamShowsItsStatusPageAlsoAfterRotation() throws Exception {
        trackInfo(serve(200, "<html><body>12,1,40,100,9,128,Dee &amp; Co - Hi, there</body></html>"), "stream", true);
        // recreate turns the activity, and the pump lets the restored activity show its saved
        // dialog again.
        controller.recreate();
        host.pump();
        // The stream's song title follows the track title after a blank line, with &amp; decoded.
        assertEquals("Song\n\nDee & Co - Hi, there", shown(R.id.title_text));
        assertEquals("Online\nListeners: 12 (9 unique)\nPeak listeners: 40\nMax listeners: 100\n"
            + "Bitrate: 128 kbps", shown(R.id.shoutcast_text));
    }

    @Test
    public void badStatusPageIsNotAskedForAgain() throws Exception {
        String uri = serve(200, "<html><body>Not here</body></html>");
        // lastBadHtml holds the uri whose status page could not be parsed.
        assertEquals(uri, trackInfo(uri, "stream", true).lastBadHtml);
        assertNull(shown(R.id.shoutcast_text));
        ShadowDialog.getLatestDialog().dismiss();
        // hits stays at 1, so the remembered bad page is not fetched a second time, and the
        // description shows instead.
        choose(true);
        assertEquals(1, hits);
        assertEquals("About it", shown(R.id.description_text));
    }

    @Test
    public void missingAssetOrTrack() {
        Audio500526 activity = trackInfo("missing.wav", "asset", true);
        assertEquals("Song", shown(R.id.title_text));
        assertEquals("About it", shown(R.id.description_text));
        assertNull(shown(R.id.artist_text));
        activity.trackInfoItem = null;
        // With trackInfoItem cleared, dialog 3 gives a toast rather than a dialog.
        activity.showDialog(3);
        host.pump();
        assertEquals(activity.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cancellingTheLoadingDialogCancelsTheTask() throws Exception {
        trackInfo(serve(200, "<body>1,1,1,1,1,64,X</body>"), "stream", false);
        var loading = ShadowDialog.getLatestDialog();
        // Cancelling before any pump means no request ever reaches the server, and no new dialog
        // follows.
        loading.cancel();
        host.pump();
        assertEquals(0, hits);
        assertSame(loading, ShadowDialog.getLatestDialog());
    }

    @Test
    public void statusPageAnswers() throws Exception {
        StreamMetadata m = RemoteInfoTask.parse("<HTML><BODY>3,0,5,50,2,96,A, B</BODY></HTML>");
        assertArrayEquals(new int[]{ 3, 0, 5, 50, 2, 96 }, new int[]{ m.currentListeners,
            m.streamStatus, m.peakListeners, m.maxListeners, m.uniqueListeners, m.bitrate });
        assertEquals("A, B", m.getSongTitle());
        // parse gives null without a body element, with too few numbers, or with a field that is
        // not a number.
        assertNull(RemoteInfoTask.parse("3,0,5,50,2,96,A"));
        assertNull(RemoteInfoTask.parse("<body>3,0,5,50,2,A</body>"));
        assertNull(RemoteInfoTask.parse("<body>3,x,5,50,2,96,A</body>"));
        assertEquals(-1, answer(serve(404, "<body>1,1,1,1,1,64,X</body>")));
        // The next serve replaces the server field, and stop() closes only the last one, so this
        // one is stopped here.
        server.stop(0);
        assertEquals(-3, answer(serve(200, "<body>Off air</body>")));
    }

    /** The code that a RemoteInfoTask tells for uri, whose metadata must be the empty one. */
    int answer(String uri) {
        var told = new ArrayList<Object>();
        new RemoteInfoTask(new RemoteInfoTask.Listener() {
            public void onMetadata(StreamMetadata metadata) { told.add(metadata); }
            public void onResponse(String s, int code) { assertEquals(uri, s); told.add(code); }
        }).execute(uri);
        host.pump();
        // The code is told first and the metadata second, so index 1 must be the shared empty
        // metadata.
        assertSame(StreamMetadata.empty(), told.get(1));
        return (Integer)told.get(0);
    }
}
