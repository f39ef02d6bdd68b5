/*
 * Plays the bundled four-track playlist through the activity and AudioService together, then
 * checks the service's own rules for intents, index bounds, repeat and shuffle. Each test starts
 * through startWith. There every MediaPlayer reports 65 s duration and 10 ms preparation, and each
 * created player's shadow is appended to players, so players.size() counts players made. Helpers
 * tap views, select context-menu items or start the service with an action and TRACK_INDEX, each
 * followed by host.pump(). host.advance moves time for position, blinking and track ends, and
 * @After pauses, stops and destroys the activity.
 */
package com.Cyrinix.Musics.Songs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/** Playback through the activity and the player service as the app joins them, then its rules. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class PlaybackTest {
    private static final String EXTRA = "com.Cyrinix.Musics.Songs.extra.";
    private TestHost host;
    private ActivityController<Audio500526> controller;
    private Audio500526 activity;
    private AudioService service;
    /**
     * Shadows in creation order: get(n) is the (n+1)th player created.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();

    @Before
    public void start() {
        startWith(new Intent());
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();   // as Android ends it: onStop saves the playlist
        host.pump();
    }

    private void startWith(Intent intent) {
        // Each track lasts 65 s and is ready 10 ms after prepareAsync
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 10));
        // Registered before the host and activity exist, so the player of every track started in
        // the test is recorded.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        host = new TestHost();
        service = host.service(AudioService.class);
        controller = Robolectric.buildActivity(Audio500526.class, intent).setup();
        activity = controller.get();
        host.pump();
    }

    private String text(int id) {
        return ((TextView)activity.findViewById(id)).getText().toString();
    }

    private boolean shown(int id) {
        return View.VISIBLE == activity.findViewById(id).getVisibility();
    }

    private View row(int index) {
        return ((RecyclerView)activity.findViewById(R.id.recycler)).getChildAt(index);
    }

    private void tap(View view) {
        view.performClick();
        host.pump();
    }

    private void click(int id) {
        tap(activity.findViewById(id));
    }

    private void menu(int group, int index) {
        activity.onContextItemSelected(new RoboMenu(activity).add(group, index, 0, ""));
        host.pump();
    }

    private void send(String action, int index) {
        // An explicit intent to AudioService carrying the action and the track index; the index is
        // ignored by actions that don't use it.
        Intent intent = new Intent(action, null, host.app, AudioService.class);
        host.app.startService(intent.putExtra(EXTRA + "TRACK_INDEX", index));
        host.pump();
    }

    private String playing() {
        // Returns "stopped" when nothing plays, otherwise the current title, which stays readable
        // while paused.
        return service.isStopped() ? "stopped" : service.getCurrentItem().title;
    }

    private void setItem(int index, String uri, AudioItem.Type type) {
        // Replaces the item in the service's playlist in place, titled "T" plus the index.
        service.getPlaylist().items.set(index, new AudioItem(uri, "T" + index, "", type));
    }

    @Test
    public void tapPlaysBundledUrlAndCachedTracks() throws Exception {
        // 65000 ms shows as "1:05" and becomes the seek bar's maximum; the playing row's title
        // turns bold.
        tap(row(1));
        assertEquals(AudioService.State.Playing, service.getState());
        assertEquals("Evening Tone", text(R.id.track_title));
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(65000, ((SeekBar)activity.findViewById(R.id.seekbar)).getMax());
        assertTrue(shown(R.id.pause) && !shown(R.id.play));
        assertEquals(Typeface.BOLD, ((TextView)row(1).findViewById(R.id.title)).getTypeface().getStyle());

        // The shadow player opens no connection, so the address only has to reach the player
        // unchanged as its data source.
        setItem(2, "http://127.0.0.1:9/live", AudioItem.Type.STREAM);
        tap(row(2));
        assertEquals(DataSource.toDataSource("http://127.0.0.1:9/live"), players.get(1).getDataSource());
        assertTrue(service.isPlaying() && service.isStreaming());

        // Marking this URL downloaded, with an existing file, in the shared cache map makes the
        // third player read the local path instead of the URL.
        File cached = new File(host.app.getCacheDir(), "t.mp3");
        assertTrue(cached.createNewFile());
        AudioCacheMap cache = AudioCacheService.getMap("audio_cache.dat");
        cache.setDownloaded("http://127.0.0.1:9/t.mp3", true);
        cache.setPath("http://127.0.0.1:9/t.mp3", cached.getPath());
        setItem(3, "http://127.0.0.1:9/t.mp3", AudioItem.Type.URL);
        tap(row(3));
        assertEquals(DataSource.toDataSource(cached.getPath()), players.get(2).getDataSource());
        assertTrue(service.isPlaying() && !service.isStreaming());
    }

    @Test
    public void pauseBlinksAndPlayResumes() {
        tap(row(0));
        // After 20 s of play, pause shows the play button. 500 ms later the time text is hidden.
        // Play resumes the same single player from 20000 ms or later.
        host.advance(20000);
        click(R.id.pause);
        assertTrue(service.isPaused() && shown(R.id.play));
        host.advance(500);
        assertFalse(shown(R.id.time_current));   // blinking
        click(R.id.play);
        assertTrue(service.isPlaying() && shown(R.id.time_current));
        assertEquals(1, players.size());
        assertTrue(service.getCurrentPosition() >= 20000);
    }

    @Test
    public void stopResetsBar() {
        tap(row(0));
        host.advance(5000);
        // Stop leaves the title empty, unlike the "No track" shown at start, and resets the seek
        // bar and time to zero.
        shadowOf(activity).clickMenuItem(R.id.stop);
        host.pump();
        assertTrue(service.isStopped());
        assertEquals(0, ((SeekBar)activity.findViewById(R.id.seekbar)).getProgress());
        assertEquals("0:00", text(R.id.time_current));
        assertEquals("", text(R.id.track_title));
    }

    @Test
    public void nextAndPreviousMoveThroughServiceOrList() {
        tap(row(0));
        click(R.id.next);
        assertEquals("Evening Tone", playing());
        click(R.id.prev);
        assertEquals("Morning Tone", playing());

        Playlist mine = service.getPlaylist();
        // With no playlist in the service, next only moves the activity's own playlist to index 1
        // and leaves the service on Morning Tone.
        service.setPlaylist(null);   // the service plays no playlist of this activity
        click(R.id.next);
        assertEquals(1, mine.getCurrentIndex());
        assertEquals("Morning Tone", playing());

        service.setPlaylist(mine);
        // With ALL_TRACKS set, next wraps in shuffle order. If shuffleOrder is [2, 1, 3, 0], index
        // 1 sits at position 1 and next goes to 3; from position 3 it would wrap to position 0.
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        click(R.id.indicator_shuffle);
        List<Integer> order = mine.shuffleOrder;
        click(R.id.next);
        assertEquals(order.get((order.indexOf(1) + 1) % 4), (Integer)mine.getCurrentIndex());
        assertEquals(mine.getCurrentItem(), service.getCurrentItem());

        // A second activity with no host.pump() after setup has no playlist yet, so next only
        // shows a toast.
        ActivityController<Audio500526> fresh = Robolectric.buildActivity(Audio500526.class).setup();
        fresh.get().findViewById(R.id.next).performClick();   // before its playlist arrives
        assertEquals("No playlist", ShadowToast.getTextOfLatestToast());
        fresh.pause().stop().destroy();
    }

    @Test
    public void seekBarDragSeeks() {
        tap(row(0));
        SeekBar seekBar = (SeekBar)activity.findViewById(R.id.seekbar);
        // fromUser is true, so the listener seeks: 30000 ms becomes position 30000 and "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.pump();
        assertEquals(30000, service.getCurrentPosition());
        assertEquals("0:30", text(R.id.time_current));
    }

    @Test
    public void trackEndFollowsRepeatMode() {
        // Three repeat modes in turn. OFF stops after the last track. ONE_TRACK replays Evening
        // Tone with a new player, making three in all after row 3 and row 1. ALL_TRACKS wraps from
        // the last track to the first.
        tap(row(3));
        host.advance(65000);
        assertEquals("stopped", playing());             // OFF: stops after the last track
        click(R.id.indicator_repeat);                   // ONE_TRACK
        tap(row(1));
        host.advance(65000);
        assertEquals("Evening Tone", playing());
        assertEquals(3, players.size());
        click(R.id.indicator_repeat);                   // ALL_TRACKS
        tap(row(3));
        host.advance(65000);
        assertEquals("Morning Tone", playing());
    }

    @Test
    public void missingAssetOrPlayerErrorReachesBarAndStops() {
        // A missing asset and a player error report (what 1, extra 0) on the latest player both
        // stop the service and show "Unable to play" with the title.
        setItem(1, "missing.wav", AudioItem.Type.ASSET);
        tap(row(1));
        assertTrue(service.isStopped());
        assertEquals("Unable to play T1", text(R.id.track_title));

        tap(row(0));
        players.get(players.size() - 1).invokeErrorListener(1, 0);
        host.pump();
        assertTrue(service.isStopped());
        assertEquals("Unable to play Morning Tone", text(R.id.track_title));
    }

    @Test
    public void autoPlayTrackPlaysOnceOnly() {
        // The AutoPlayTrack extra 2 plays Night Tone on start. A recreate with the same intent
        // starts no second player, and after a stop another recreate does not play it again.
        startWith(new Intent().putExtra("AutoPlayTrack", 2));
        assertEquals("Night Tone", playing());
        controller.recreate();
        host.pump();
        assertEquals(1, players.size());
        shadowOf(controller.get()).clickMenuItem(R.id.stop);
        controller.recreate();
        host.pump();
        assertEquals("stopped", playing());
    }

    @Test
    public void contextMenuPlaysPausesAndStopsOnlyCurrentTrack() {
        // Group numbers follow the asserts: 14 starts, 16 pauses, 15 resumes and 17 stops. The
        // items for track 2 change nothing while track 1 is current.
        menu(14, 1);
        assertEquals("Evening Tone", playing());
        menu(16, 2);
        menu(17, 2);
        assertTrue(service.isPlaying());
        menu(16, 1);
        assertTrue(service.isPaused());
        menu(15, 1);
        assertTrue(service.isPlaying());
        menu(17, 1);
        assertTrue(service.isStopped());
    }

    @Test
    public void playingRunsInForegroundWithNotificationToActivity() {
        tap(row(0));
        // While playing, the service is in the foreground. Its notification opens Audio500526 with
        // fromNotification set, and pause leaves the foreground.
        assertFalse(shadowOf(service).isForegroundStopped());
        PendingIntent tap = shadowOf(service).getLastForegroundNotification().contentIntent;
        Intent open = shadowOf(tap).getSavedIntent();
        assertEquals(Audio500526.class.getName(), open.getComponent().getClassName());
        assertTrue(open.getBooleanExtra("fromNotification", false));
        click(R.id.pause);
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void freshCopyKeepsTrackAndLoadIntentPlaysItsTrack() {
        tap(row(2));
        // The copy shares the playing playlist's id and class name but lists tone_d.wav then
        // tone_c.wav. After expansion it becomes the service's playlist, with current index 1,
        // where tone_c.wav sits, rather than the old index 2.
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.id = service.getPlaylist().id;
        builder.className = service.getPlaylist().className;
        builder.setTracks(new String[]{ "tone_d.wav", "tone_c.wav" }, new String[]{ "D", "C" }, null, null);
        Playlist copy = builder.build();
        AudioService.onPlaylistExpanded(copy);
        host.pump();
        assertEquals(copy, service.getPlaylist());
        assertEquals(1, copy.getCurrentIndex());

        // After a stop and with no playlist left, the play intent carries index 3, the playlist id
        // and a PendingIntent to load the saved JSON. The service loads that playlist and plays
        // Dawn Tone.
        send(service.getStopAction(), 0);
        service.setPlaylist(null);
        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class)
            .putExtra(EXTRA + "TRACK_INDEX", 3).putExtra(EXTRA + "PLAYLIST_ID", copy.id)
            .putExtra(EXTRA + "PLAYLIST_LOAD_INTENT", PendingIntent.getService(host.app, 1,
                Audio500526_PlaylistManager.createLoadIntent(host.app, "Audio500526_playlist.json"),
                PendingIntent.FLAG_IMMUTABLE));
        host.app.startService(play);
        host.pump();
        assertEquals("Dawn Tone", playing());
    }

    @Test
    public void nextAndPreviousAtBothEndsByRepeatAndShuffle() {
        // OFF keeps next on the last track and previous on the first, while ALL_TRACKS wraps both
        // ways.
        send(service.getPlayAction(), 3);
        send(service.getNextAction(), 0);
        assertEquals("Dawn Tone", playing());           // OFF: no track after the last
        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        send(service.getNextAction(), 0);
        assertEquals("Morning Tone", playing());
        send(service.getPreviousAction(), 0);
        assertEquals("Dawn Tone", playing());
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        send(service.getPlayAction(), 0);
        send(service.getPreviousAction(), 0);
        assertEquals("Morning Tone", playing());

        Playlist playlist = service.getPlaylist();
        // With shuffle on, previous and next follow positions in shuffleOrder. Previous from
        // order[3] reaches order[2]. The first next returns to order[3], and the second stays
        // there because repeat is OFF.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        List<Integer> order = playlist.shuffleOrder;
        send(service.getPlayAction(), order.get(3));
        send(service.getPreviousAction(), 0);
        assertEquals(order.get(2), (Integer)playlist.getCurrentIndex());
        send(service.getNextAction(), 0);
        send(service.getNextAction(), 0);
        assertEquals(order.get(3), (Integer)playlist.getCurrentIndex());
    }

    @Test
    public void playIndexBoundsAndPauseWhilePreparing() {
        // -1 means the first track; 4 lies past the last index, so the service stops and shows
        // "Track not found".
        send(service.getPlayAction(), -1);              // nothing selected: the first track
        assertEquals("Morning Tone", playing());
        send(service.getPlayAction(), 4);
        assertTrue(service.isStopped());
        assertEquals("Track not found", text(R.id.track_title));

        Intent play = new Intent(service.getPlayAction(), null, host.app, AudioService.class);
        // Calling onStartCommand directly puts the pause inside the 10 ms preparation. The player
        // ends prepared and paused, and the next play resumes it.
        service.onStartCommand(play.putExtra(EXTRA + "TRACK_INDEX", 1), 0, 1);
        service.onStartCommand(new Intent(service.getPauseAction()), 0, 2);
        host.pump();
        assertTrue(service.isPaused() && service.isPrepared());
        send(service.getPlayAction(), 1);
        assertTrue(service.isPlaying());
    }
}
