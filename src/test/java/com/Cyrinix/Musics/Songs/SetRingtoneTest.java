/*
 * Tests setting a track as ringtone, notification sound or alarm from the activity's context menu,
 * and SetRingtoneService's own error report. A minimal media provider under the authority "media"
 * answers every insert with row 7, and a local receiver collects the service's RINGTONE_SET and
 * ERROR broadcasts in told. Each test picks a menu group with choose, answers any permission
 * request or dialog, then checks the copied file, the inserted values and the default sound URI
 * with assertSet.
 */
package com.Cyrinix.Musics.Songs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.content.pm.PackageManager.*;
import static android.media.RingtoneManager.*;
import static android.os.Environment.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.*;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;

/** A track set as ringtone, notification sound or alarm, from the context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
    /**
     * Prefix of the service's action and extra names.
     */
    static final String SERVICE = "com.Cyrinix.Musics.Songs.SetRingtoneService.";
    final TestHost host = new TestHost();
    final List<Intent> told = new ArrayList<>();
    Audio500526 activity;
    HttpServer server;

    /** The media store, as far as the service and RingtoneManager use it. */
    public static class Media extends ContentProvider {
        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return "audio/x-wav"; }
        public Uri insert(Uri u, ContentValues v) { return Uri.withAppendedPath(u, "7"); }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void setUp() {
        // The provider, mounted storage and the write permission are set for every test so the
        // plain path succeeds; tests that need otherwise override them afterwards.
        ShadowContentResolver.registerProviderInternal("media", new Media());
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        host.shadowApp.grantPermissions(WRITE_EXTERNAL_STORAGE);
        var filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) { told.add(intent); }
        }, filter);
    }

    @After
    public void tearDown() {
        if (null != server) server.stop(0);
        // The cache map is static, so it is reset for the next test.
        AudioCacheService.putMap("audio_cache.dat", null);
    }

    void start(String uri, String type) {
        activity = TrackMenu.start(host, uri, type).get();
    }

    boolean choose(int group) {
        // Returns whether the group was offered, then pumps so the work it started completes.
        boolean offered = TrackMenu.choose(activity, group);
        host.pump();
        return offered;
    }

    /** The file of folder is the default sound of type, in the media store as that type. */
    void assertSet(int type, String folder, String name, long length) {
        // The first broadcast must be the success, and the first insert must name the copied file.
        assertEquals(SERVICE + "RINGTONE_SET", told.get(0).getAction());
        var file = new File(getExternalStoragePublicDirectory(folder), name);
        assertEquals(length, file.length());
        var values = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), values.get("_data"));
        // The three flags are ORed as 1, 2 and 4: an alarm with only is_alarm set gives 4, while
        // one also flagged as ringtone gives 5 and fails.
        assertEquals(type, (values.getAsBoolean("is_ringtone") ? TYPE_RINGTONE : 0)
            | (values.getAsBoolean("is_notification") ? TYPE_NOTIFICATION : 0) | (values.getAsBoolean("is_alarm") ? TYPE_ALARM : 0));
        assertEquals("content://media/external/audio/media/7", getActualDefaultRingtoneUri(host.app, type).toString());
    }

    @Test
    public void bundledTrackAsRingtone() throws Exception {
        // Groups 1, 2 and 3 choose ringtone, notification sound and alarm.
        start("tone_a.wav", "asset");
        assertTrue(choose(1));
        // The expected length is read from the asset in the Audio500526 folder.
        assertSet(TYPE_RINGTONE, DIRECTORY_RINGTONES, "tone_a.wav",
            host.app.getAssets().open("Audio500526/tone_a.wav").available());
    }

    @Test
    public void remoteFileAsNotificationSound() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Serves 300 zero bytes; the stored name is the last segment of the URL path.
        server.createContext("/beep.mp3", x -> {
            x.sendResponseHeaders(200, 300);
            x.getResponseBody().write(new byte[300]);
            x.close();
        });
        server.start();
        start("http://127.0.0.1:" + server.getAddress().getPort() + "/beep.mp3", "url");
        choose(2);
        assertSet(TYPE_NOTIFICATION, DIRECTORY_NOTIFICATIONS, "beep.mp3", 300);
    }

    @Test
    public void cachedFileAsAlarmOnceStorageIsAllowed() throws Exception {
        String uri = "http://127.0.0.1:9/ring.mp3";
        // The expected length of 4 shows the file is copied from this downloaded cache entry.
        var cached = File.createTempFile("ring", ".mp3");
        Files.write(cached.toPath(), new byte[4]);
        var map = new AudioCacheMap(null);
        map.setPath(uri, cached.getPath());
        map.setDownloaded(uri, true);
        start(uri, "url");
        AudioCacheService.putMap("audio_cache.dat", map);
        // Denied at first, so each choice asks for storage permission, answered first with a
        // denial and then with a grant.
        host.shadowApp.denyPermissions(WRITE_EXTERNAL_STORAGE);
        for (int granted : new int[]{ PERMISSION_DENIED, PERMISSION_GRANTED }) {
            choose(3);
            var asked = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(3, asked.requestCode);
            shadowOf(activity).receiveResult(asked.intent, -1, new Intent()
                .putExtra(EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{ WRITE_EXTERNAL_STORAGE })
                .putExtra(EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{ granted }));
            host.pump();
            // PERMISSION_DENIED is -1 and PERMISSION_GRANTED is 0, so a denial leaves told empty
            // and a grant brings one broadcast.
            assertEquals(granted + 1, told.size());
        }
        assertSet(TYPE_ALARM, DIRECTORY_ALARMS, "ring.mp3", 4);
    }

    @Test
    public void writeSettingsRightRefusedThenGiven() {
        start("tone_a.wav", "asset");
        for (int button : new int[]{ AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
            // MODE_ERRORED makes the write-settings right missing, so choose shows a dialog.
            canWrite(AppOpsManager.MODE_ERRORED);
            choose(2);
            ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
            host.pump();
        }
        // Only the positive button opens the settings screen, with request code 50, and nothing is
        // broadcast until the right is allowed and the result returns.
        var asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(50, asked.requestCode);
        assertTrue(told.isEmpty());
        canWrite(AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked.intent, -1, null);
        host.pump();
        assertEquals(SERVICE + "RINGTONE_SET", told.get(0).getAction());
    }

    void canWrite(int mode) {
        shadowOf(host.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
            host.app.getApplicationInfo().uid, host.app.getPackageName(), mode);
    }

    @Test
    public void unfitRequestsEndInToasts() {
        // A stream is refused, then missing storage; with no telephony the ringtone group is not
        // offered at all, and no broadcast is sent.
        start("http://127.0.0.1:9/live", "stream");
        choose(2);
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        start("tone_a.wav", "asset");
        ShadowEnvironment.setExternalStorageState(MEDIA_REMOVED);
        choose(3);
        assertEquals("Unable to set the alarm sound: no storage available", ShadowToast.getTextOfLatestToast());
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(1));
        assertTrue(told.isEmpty());
    }

    @Test
    public void serviceTellsItsError() {
        // The service is started directly with an asset missing from the folder and must answer
        // with ERROR.
        host.app.startService(new Intent(host.app, SetRingtoneService.class)
            .putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("gone.wav", "", "", AudioItem.Type.ASSET))
            .putExtra(SERVICE + "AUDIO_FOLDER", "Audio500526")
            .putExtra(SERVICE + "RINGTONE_TYPE", TYPE_ALARM));
        host.pump();
        assertEquals(SERVICE + "ERROR", told.get(0).getAction());
    }
}
