/*
 * Runs on the IntentService's worker thread, one intent at a time. onHandleIntent chains copy,
 * addToMediaStore and RingtoneManager, so each step uses the result of the one before: open picks
 * the track's source, copy writes it to the folder that directory chooses, and the media store's
 * uri becomes the new default. Any IOException or RuntimeException along the way ends the chain
 * and turns the result into ERROR.
 */
package com.Cyrinix.Musics.Songs;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the phone's ringtone, notification sound or alarm (RINGTONE_TYPE, a
 * RingtoneManager type): copies the track (AUDIO_ITEM: a bundled asset of AUDIO_FOLDER, a file
 * the audio cache holds, or the file at its URL) into the public Ringtones, Notifications or
 * Alarms folder, adds it to the media store as that kind of sound and makes it the default
 * sound of the type. Broadcasts (locally) RINGTONE_SET, or ERROR, with the RINGTONE_TYPE.
 */
public class SetRingtoneService extends IntentService
{
    private static final String TAG = "SetRingtoneService";
    private static final String PREFIX = "com.Cyrinix.Musics.Songs.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String ACTION_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String ACTION_ERROR = PREFIX + "ERROR";

    public SetRingtoneService()
    {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        // Without the extra, the type is TYPE_RINGTONE, and that same value is sent back in the
        // broadcast so receivers know which sound the result is about.
        int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        Intent result;
        // The default changes only after the file is fully copied and the media store has returned
        // a uri; a failure at any step skips the remaining steps.
        try {
            File file = copy(item, intent.getStringExtra(EXTRA_AUDIO_FOLDER), type);
            Uri uri = addToMediaStore(file, item.title, type);
            RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
            result = new Intent(ACTION_RINGTONE_SET);
        } catch (IOException | RuntimeException e) {
            // RuntimeException: no right to write settings, no item
            Log.w(TAG, "Unable to set the sound", e);
            result = new Intent(ACTION_ERROR);
        }
        // Both the success and the error intent carry the type.
        result.putExtra(EXTRA_RINGTONE_TYPE, type);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    private File copy(AudioItem item, String audioFolder, int type) throws IOException
    {
        File directory = Environment.getExternalStoragePublicDirectory(directory(type));
        // The result of mkdirs is ignored; if the folder can't be made, FileOutputStream throws
        // and the error path reports it.
        directory.mkdirs();
        // A file already there under this name is overwritten, since FileOutputStream truncates
        // it.
        File file = new File(directory, AudioCacheMap.fileName(item.uri, item.title));
        try (InputStream in = open(item, audioFolder)) {
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } catch (IOException e) {
                // No part of a file in the sounds folder
                file.delete();
                // Rethrown so that onHandleIntent broadcasts ERROR rather than going on to the
                // media store.
                throw e;
            }
        }
        return file;
    }

    private InputStream open(AudioItem item, String audioFolder) throws IOException
    {
        // The first source that applies wins: a bundled asset, then the cached copy, then the
        // network.
        if (item.isAsset()) {
            return getAssets().open(Playlist.assetPath(audioFolder, item.uri));
        }
        // A null from cachedFile means there is no cached copy, so the track is read from item.uri
        // instead.
        File cached = AudioCacheMap.cachedFile(item.uri);
        if (null != cached) {
            return new FileInputStream(cached);
        }
        HttpURLConnection connection = (HttpURLConnection)new URL(item.uri).openConnection();
        // Any status other than 200 ends the copy with an IOException.
        if (HttpURLConnection.HTTP_OK != connection.getResponseCode()) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + " for " + item.uri);
        }
        return connection.getInputStream();
    }

    /** Adds file to the media store as a sound of type. */
    @SuppressWarnings("deprecation")
    private Uri addToMediaStore(File file, String title, int type) throws IOException
    {
        String path = file.getAbsolutePath();
        // For example, "song.mp3" gives "mp3" and so "audio/mpeg"; an extension with no known MIME
        // type gives null, which falls back to audio/mpeg below.
        String extension = MimeTypeMap.getFileExtensionFromUrl(file.getName());
        String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, path);
        values.put(MediaStore.MediaColumns.TITLE, title);
        values.put(MediaStore.MediaColumns.MIME_TYPE, (null == mimeType) ? "audio/mpeg" : mimeType);
        values.put(MediaStore.MediaColumns.SIZE, file.length());
        // Exactly one of these three flags is true for each of the three known types; any other
        // type leaves all three false, while directory still files it under Ringtones.
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, RingtoneManager.TYPE_RINGTONE == type);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, RingtoneManager.TYPE_NOTIFICATION == type);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, RingtoneManager.TYPE_ALARM == type);
        // A null from insert means the provider refused the row; it becomes an IOException so that
        // the error broadcast is sent.
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (null == uri) {
            throw new IOException("The media store did not take " + path);
        }
        return uri;
    }

    /**
     * Any type other than notification or alarm, TYPE_RINGTONE included, goes to the Ringtones
     * folder.
     */
    private static String directory(int type)
    {
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                return Environment.DIRECTORY_NOTIFICATIONS;
            case RingtoneManager.TYPE_ALARM:
                return Environment.DIRECTORY_ALARMS;
            default:
                return Environment.DIRECTORY_RINGTONES;
        }
    }
}
