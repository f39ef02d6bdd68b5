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
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.ServiceCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The player service. It plays the tracks of a {@link Playlist} through {@link MediaPlayer}: a
 * bundled track from the playlist's asset folder, a track the audio cache holds from its cached
 * file, any other track by its uri. The activity binds it (START), hands it the playlist and
 * starts it with the PLAY, PAUSE, STOP, NEXT and PREVIOUS actions; the service reports through
 * local broadcasts (STATE_CHANGED, POSITION_CHANGED, NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED,
 * ERROR). At a track's end it goes on by the playlist's repeat and shuffle modes. While it plays
 * it runs in the foreground with a notification that opens the activity.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    public enum State { Preparing, Playing, Paused, Stopped }

    private static final String ACTION = "com.Cyrinix.Musics.Songs.audio.action.";
    private static final String EXTRA = "com.Cyrinix.Musics.Songs.extra.";
    private static final String BROADCAST = "com.Cyrinix.Musics.Songs.broadcast.";
    private static final String CHANNEL_ID = "audio_player";
    private static final int NOTIFICATION_ID = 1;

    /** The running service, the one that onPlaylistLoaded and onPlaylistExpanded reach. */
    private static volatile AudioService instance;

    /** Where (ms) the next track that starts begins; set back to 0 once used. */
    public int resumePosition;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private LocalBroadcastManager broadcastManager;
    private NotificationManager notificationManager;
    private Playlist playlist;
    private MediaPlayer player;
    private State state = State.Stopped;
    private boolean prepared;
    private boolean streaming;
    private AudioItem currentItem;
    private String nowPlayingText = "";
    private int playerType = PlayerType.STREAM.ordinal();

    // A PLAY for another playlist waits here until the playlist manager has loaded that playlist
    private String pendingPlaylistId;
    private int pendingTrackIndex = -1;
    private boolean autoPlay;
    private BroadcastReceiver managerReceiver;

    @Override
    public void onCreate()
    {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            notificationManager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                getString(R.string.audio_player_notification_channel),
                NotificationManager.IMPORTANCE_LOW));
        }
        instance = this;
    }

    @Override
    public void onDestroy()
    {
        endPendingLoad();
        releasePlayer();
        state = State.Stopped;
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        String action = (null != intent) ? intent.getAction() : null;
        if (getPlayAction().equals(action)) {
            playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
            int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
            String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
            PendingIntent loadIntent = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
            if ((null != loadIntent) && (null != playlistId) &&
                    ((null == playlist) || !playlistId.equals(playlist.id))) {
                loadAndPlay(loadIntent, playlistId, index, intent.getStringExtra(EXTRA + "TITLE"),
                    intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX"));
            } else {
                endPendingLoad();
                play(index);
            }
        } else if (getPauseAction().equals(action)) {
            if (State.Playing == state) {
                player.pause();
                setState(State.Paused);
            } else if ((State.Preparing == state) && (null != player)) {
                // onPrepared then leaves it paused
                setState(State.Paused);
            } else if (State.Preparing == state) {
                // Nothing to pause yet: the playlist a PLAY waits for has not loaded
                stop();
            }
        } else if (getStopAction().equals(action)) {
            stop();
        } else if (getNextAction().equals(action)) {
            if (null != playlist) {
                skipTo(playlist.next(Playlist.AdvanceMode.MANUAL));
            }
        } else if (getPreviousAction().equals(action)) {
            if (null != playlist) {
                skipTo(playlist.previous());
            }
        }
        return START_NOT_STICKY;
    }

    public String getPlayAction()
    {
        return ACTION + "PLAY";
    }

    public String getPauseAction()
    {
        return ACTION + "PAUSE";
    }

    public String getStopAction()
    {
        return ACTION + "STOP";
    }

    public String getNextAction()
    {
        return ACTION + "NEXT";
    }

    public String getPreviousAction()
    {
        return ACTION + "PREVIOUS";
    }

    /** Hands over the playlist that NEXT, PREVIOUS and a track's end move through. */
    public void setPlaylist(Playlist playlist)
    {
        this.playlist = playlist;
        if (null != playlist) {
            playlist.playerState = state;
        }
    }

    public Playlist getPlaylist()
    {
        return playlist;
    }

    /**
     * Whether the track that a PLAY for another playlist waits for starts once that playlist has
     * loaded; with false the service only takes the playlist and stops.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public State getState()
    {
        return state;
    }

    /** True once the current track is ready: position, duration and seeking then work. */
    public boolean isPrepared()
    {
        return prepared;
    }

    public boolean isPlaying()
    {
        return State.Playing == state;
    }

    public boolean isPaused()
    {
        return State.Paused == state;
    }

    public boolean isStopped()
    {
        return State.Stopped == state;
    }

    /** True when the current track plays from the network (not from an asset or the cache). */
    public boolean isStreaming()
    {
        return streaming;
    }

    /** The track the player holds, which the playlist's current index may no longer point at. */
    public AudioItem getCurrentItem()
    {
        return currentItem;
    }

    public String getNowPlayingText()
    {
        return nowPlayingText;
    }

    /** The position in ms, -1 when no track is prepared. */
    public int getCurrentPosition()
    {
        return prepared ? player.getCurrentPosition() : -1;
    }

    /** The track's length in ms, -1 when no track is prepared. */
    public int getDuration()
    {
        return prepared ? player.getDuration() : -1;
    }

    public void seekTo(int ms)
    {
        if (prepared) {
            player.seekTo(ms);
            Intent intent = new Intent(BROADCAST + "POSITION_CHANGED");
            intent.putExtra(EXTRA + "SEEK_POSITION", ms);
            broadcastManager.sendBroadcast(intent);
        }
    }

    public void setRepeatMode(Playlist.RepeatMode mode)
    {
        if (null != playlist) {
            playlist.repeatMode = mode;
        }
    }

    public Playlist.RepeatMode getRepeatMode()
    {
        return (null != playlist) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode()
    {
        return (null != playlist) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    /** The playlist manager has loaded a playlist (called on its worker thread). */
    static void onPlaylistLoaded(Playlist playlist)
    {
        handOver(playlist);
    }

    /** The playlist manager has expanded a playlist (called on its worker thread). */
    static void onPlaylistExpanded(Playlist playlist)
    {
        handOver(playlist);
    }

    private static void handOver(final Playlist playlist)
    {
        final AudioService service = instance;
        if ((null != service) && (null != playlist)) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.takePlaylist(playlist);
                }
            });
        }
    }

    /**
     * A fresh copy of the playlist this service plays replaces it, keeping the track that plays
     * and the user's modes; the playlist a PLAY waits for is taken and its track played.
     */
    private void takePlaylist(Playlist fresh)
    {
        if ((null != pendingPlaylistId) && pendingPlaylistId.equals(fresh.id)) {
            int index = pendingTrackIndex;
            endPendingLoad();
            setPlaylist(fresh);
            if (autoPlay) {
                play(index);
            } else {
                stop();
            }
        } else if ((null != playlist) && playlist.isSameAs(fresh)) {
            AudioItem item = (null != currentItem) ? currentItem : playlist.getCurrentItem();
            if (null != item) {
                for (int i = 0; i < fresh.size(); i++) {
                    if (item.uri.equalsIgnoreCase(fresh.getItem(i).uri)) {
                        fresh.setCurrentIndex(i);
                        break;
                    }
                }
            }
            fresh.repeatMode = playlist.repeatMode;
            fresh.shuffleMode = playlist.shuffleMode;
            if (fresh.size() == playlist.size()) {
                fresh.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);
            }
            setPlaylist(fresh);
        }
    }

    /**
     * Sends the playlist manager's load intent and waits for the playlist it loads (takePlaylist)
     * to play its track index; a failed load, reported under the manager's prefix, ends in ERROR.
     */
    private void loadAndPlay(PendingIntent loadIntent, String playlistId, int index, String title,
                             String managerPrefix)
    {
        endPendingLoad();
        releasePlayer();
        pendingPlaylistId = playlistId;
        pendingTrackIndex = index;
        autoPlay = true;
        nowPlayingText = (null != title) ? title : "";
        if (null != managerPrefix) {
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    String status = intent.getStringExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.STATUS");
                    if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED") ||
                            PlaylistStatus.ERROR_LOADING.name().equals(status) ||
                            PlaylistStatus.CANCELLED_LOADING.name().equals(status)) {
                        fail(getString(R.string.error_playlist_not_loaded));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(managerPrefix + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        setState(State.Preparing);
        try {
            loadIntent.send();
        } catch (PendingIntent.CanceledException e) {
            fail(getString(R.string.error_playlist_not_loaded));
        }
    }

    private void endPendingLoad()
    {
        pendingPlaylistId = null;
        pendingTrackIndex = -1;
        if (null != managerReceiver) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Plays track index of the playlist (-1: its current track, or the first of the play order);
     * the track the player holds goes on (or resumes when paused) rather than starting again.
     */
    private void play(int index)
    {
        if (null == playlist) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (-1 == index) {
            index = playlist.getCurrentIndex();
            if (-1 == index) {
                index = playlist.next(Playlist.AdvanceMode.MANUAL);
            }
        }
        AudioItem item = playlist.getItem(index);
        if (null == item) {
            fail(getString(R.string.error_track_not_found));
            return;
        }
        playlist.setCurrentIndex(index);
        if ((State.Stopped != state) && (null != player) && item.equals(currentItem)) {
            if (State.Paused == state) {
                if (prepared) {
                    player.start();
                    setState(State.Playing);
                } else {
                    setState(State.Preparing);
                }
            }
            return;
        }
        start(item);
    }

    /** Moves to a track that NEXT or PREVIOUS chose; -1 (no such track) changes nothing. */
    private void skipTo(int index)
    {
        if (-1 != index) {
            endPendingLoad();
            start(playlist.getItem(index));
        }
    }

    /** Starts a track from the beginning (or resumePosition): prepares it, then plays it. */
    private void start(AudioItem item)
    {
        releasePlayer();
        currentItem = item;
        nowPlayingText = (0 < item.title.length()) ? item.title : item.uri;
        player = new MediaPlayer();
        player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(item);
        } catch (IOException | IllegalArgumentException | SecurityException e) {
            fail(getString(R.string.error_unable_to_play, nowPlayingText));
            return;
        }
        broadcastManager.sendBroadcast(new Intent(BROADCAST + "TRACK_CHANGED"));
        Intent textIntent = new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED");
        textIntent.putExtra(EXTRA + "NOW_PLAYING_TEXT", nowPlayingText);
        broadcastManager.sendBroadcast(textIntent);
        setState(State.Preparing);
        player.prepareAsync();
    }

    private void setDataSource(AudioItem item) throws IOException
    {
        if (item.isAsset()) {
            AssetFileDescriptor afd = getAssets().openFd(Playlist.assetPath(playlist.audioFolder, item.uri));
            try {
                player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            } finally {
                afd.close();
            }
            streaming = false;
        } else {
            File cached = AudioCacheMap.cachedFile(item.uri);
            player.setDataSource((null != cached) ? cached.getPath() : item.uri);
            streaming = (null == cached);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp)
    {
        prepared = true;
        if (0 < resumePosition) {
            mp.seekTo(resumePosition);
            resumePosition = 0;
        }
        // A PAUSE that came while preparing leaves it paused
        if (State.Preparing == state) {
            mp.start();
            setState(State.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        int index = playlist.next(Playlist.AdvanceMode.AUTOMATIC);
        if (-1 == index) {
            stop();
        } else {
            start(playlist.getItem(index));
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        fail(getString(R.string.error_unable_to_play, nowPlayingText));
        return true;
    }

    private void stop()
    {
        endPendingLoad();
        releasePlayer();
        setState(State.Stopped);
        stopSelf();
    }

    /** Stops, then reports the message (after STATE_CHANGED, so the bar keeps it). */
    private void fail(String message)
    {
        stop();
        Intent intent = new Intent(BROADCAST + "ERROR");
        intent.putExtra(EXTRA + "ERROR_MESSAGE", message);
        broadcastManager.sendBroadcast(intent);
    }

    private void releasePlayer()
    {
        if (null != player) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    /** Sets and broadcasts the state; in the foreground while preparing or playing. */
    private void setState(State newState)
    {
        state = newState;
        if (null != playlist) {
            playlist.playerState = newState;
        }
        Intent intent = new Intent(BROADCAST + "STATE_CHANGED");
        intent.putExtra(EXTRA + "STATE", newState.name());
        intent.putExtra(EXTRA + "PLAYER_TYPE", playerType);
        broadcastManager.sendBroadcast(intent);

        if (State.Stopped == newState) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
        } else if (State.Paused == newState) {
            ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
            notificationManager.notify(NOTIFICATION_ID, buildNotification());
        } else {
            startForeground(NOTIFICATION_ID, buildNotification());
        }
    }

    private Notification buildNotification()
    {
        Intent intent = new Intent(this, Audio500526.class);
        intent.putExtra("fromNotification", true);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent,
            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        return new NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(android.R.drawable.ic_media_play)
            .setContentTitle(nowPlayingText)
            .setContentText((null != currentItem) ? currentItem.description : "")
            .setContentIntent(contentIntent)
            .setOngoing(State.Paused != state)
            .build();
    }
}
