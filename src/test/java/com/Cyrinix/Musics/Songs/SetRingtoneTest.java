package com.Cyrinix.Musics.Songs;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.media.RingtoneManager.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AppOpsManager;
import android.content.*;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.*;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** Issue 7: a track set as ringtone, notification sound or alarm, through the context menu. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneTest {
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
        ShadowContentResolver.registerProviderInternal("media", new Media());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        host.shadowApp.grantPermissions(WRITE_EXTERNAL_STORAGE);
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) { told.add(intent); }
        }, filter);
    }

    @After
    public void tearDown() {
        if (null != server) server.stop(0);
        AudioCacheService.putMap("audio_cache.dat", null);
    }

    /** Starts the activity with the one track "Song" at uri. */
    void start(String uri, String type) {
        activity = Robolectric.buildActivity(Audio500526.class).setup().get();
        host.pump();
        Playlist.Builder builder = new Playlist.Builder(activity);
        builder.id = "Audio500526/test";
        builder.setTracks(new String[]{ uri }, new String[]{ "Song" }, null, new String[]{ type });
        ReflectionHelpers.setField(activity, "playlist", builder.build());
    }

    /** Chooses the context menu item of group (1 ringtone, 2 notification, 3 alarm). */
    boolean choose(int group) {
        ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        activity.onCreateItemContextMenu(menu, 0);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getGroupId() == group) {
                activity.onContextItemSelected(item);
                host.pump();
                return true;
            }
        }
        return false;
    }

    /** The file of folder is the default sound of type, in the media store as that type. */
    void assertSet(int type, String folder, String name, long length) {
        assertEquals(SERVICE + "RINGTONE_SET", told.get(0).getAction());
        File file = new File(Environment.getExternalStoragePublicDirectory(folder), name);
        assertEquals(length, file.length());
        ContentValues values = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
        assertEquals(file.getAbsolutePath(), values.get("_data"));
        assertEquals(TYPE_RINGTONE == type, values.get("is_ringtone"));
        assertEquals(TYPE_NOTIFICATION == type, values.get("is_notification"));
        assertEquals(TYPE_ALARM == type, values.get("is_alarm"));
        assertEquals("content://media/external/audio/media/7",
            String.valueOf(getActualDefaultRingtoneUri(host.app, type)));
    }

    @Test
    public void bundledTrackAsRingtone() throws Exception {
        start("tone_a.wav", "asset");
        assertTrue(choose(1));
        assertSet(TYPE_RINGTONE, Environment.DIRECTORY_RINGTONES, "tone_a.wav",
            host.app.getAssets().openFd("Audio500526/tone_a.wav").getLength());
    }

    @Test
    public void remoteFileAsNotificationSound() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/beep.mp3", x -> {
            x.sendResponseHeaders(200, 300);
            x.getResponseBody().write(new byte[300]);
            x.close();
        });
        server.start();
        start("http://127.0.0.1:" + server.getAddress().getPort() + "/beep.mp3", "url");
        choose(2);
        assertSet(TYPE_NOTIFICATION, Environment.DIRECTORY_NOTIFICATIONS, "beep.mp3", 300);
    }

    @Test
    public void cachedFileAsAlarmAfterTheStoragePermission() throws Exception {
        String uri = "http://127.0.0.1:9/ring.mp3";
        File cached = File.createTempFile("ring", ".mp3");
        java.nio.file.Files.write(cached.toPath(), new byte[4]);
        AudioCacheMap map = new AudioCacheMap(null);
        map.setPath(uri, cached.getPath());
        map.setDownloaded(uri, true);
        start(uri, "url");
        AudioCacheService.putMap("audio_cache.dat", map);
        host.shadowApp.denyPermissions(WRITE_EXTERNAL_STORAGE);
        for (int granted : new int[]{ -1, 0 }) {
            choose(3);
            ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(3, asked.requestCode);
            shadowOf(activity).receiveResult(asked.intent, -1, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{ WRITE_EXTERNAL_STORAGE })
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{ granted }));
            host.pump();
            assertEquals(granted + 1, told.size());
        }
        assertSet(TYPE_ALARM, Environment.DIRECTORY_ALARMS, "ring.mp3", 4);
    }

    @Test
    public void writeSettingsRight() {
        start("tone_a.wav", "asset");
        AppOpsManager ops = host.app.getSystemService(AppOpsManager.class);
        for (int button : new int[]{ AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE }) {
            shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
            choose(2);
            ((AlertDialog)ShadowDialog.getLatestDialog()).getButton(button).performClick();
            host.pump();
        }
        ShadowActivity.IntentForResult asked = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS, asked.intent.getAction());
        assertTrue(told.isEmpty());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
            AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(asked.intent, -1, null);
        host.pump();
        assertEquals(SERVICE + "RINGTONE_SET", told.get(0).getAction());
    }

    @Test
    public void refusedRequests() {
        start("http://127.0.0.1:9/live", "stream");
        choose(2);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream, "notification sound"),
            ShadowToast.getTextOfLatestToast());
        start("tone_a.wav", "asset");
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(3);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage, "alarm sound"),
            ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertFalse(choose(1));
        assertTrue(told.isEmpty());
    }

    @Test
    public void serviceTellsItsError() {
        Intent intent = new Intent(host.app, SetRingtoneService.class);
        intent.putExtra(SERVICE + "AUDIO_ITEM", new AudioItem("gone.wav", "Song", "", AudioItem.Type.ASSET));
        intent.putExtra(SERVICE + "AUDIO_FOLDER", "Audio500526");
        intent.putExtra(SERVICE + "RINGTONE_TYPE", TYPE_ALARM);
        host.app.startService(intent);
        host.pump();
        assertEquals(SERVICE + "ERROR", told.get(0).getAction());
        assertNotNull(told.get(0).getStringExtra(SERVICE + "MESSAGE"));
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "gone.wav").exists());
        assertNull(getActualDefaultRingtoneUri(host.app, TYPE_ALARM));
    }
}
