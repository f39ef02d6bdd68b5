/*
 * Shows a playlist of audio tracks in a RecyclerView, with play, pause, previous, next, shuffle
 * and repeat controls, and drives playback through a bound AudioService. The playlist either is
 * built directly from string-array resources or, when expandable, comes from
 * Audio500526_PlaylistManager, which loads, expands and saves it and answers with local broadcasts
 * that PlaylistManagerReceiver handles. onStart binds the player and cache services and registers
 * the receivers, and onStop undoes all of it, so code that needs a service checks playerService or
 * cacheService for null first. Shuffle and repeat modes are kept in shared preferences and copied
 * onto both the local and the service playlists. Context menu actions set sounds, share, download,
 * show track info, and the track info dialogs survive recreation through the saved instance state.
 */
package com.Cyrinix.Musics.Songs;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * Acts as the click listener for the bottom controls and as the list adapter's item-click and
 * item-context-menu listener, so taps on rows and controls all end in methods of this class.
 * Playback commands such as play, pause, stop, previous and next are sent to AudioService as
 * intents through startService, and the service's state comes back as local broadcasts.
 */
public class Audio500526 extends AndromoActivity implements View.OnClickListener,
        AudioListAdapter.OnItemClickListener, AudioListAdapter.OnItemContextMenuListener
{
    /**
     * Ids for the Activity managed-dialog calls showDialog, removeDialog, onCreateDialog and
     * onPrepareDialog. A track info request first shows DIALOG_LOADING_TRACK_INFO, whose
     * onPrepareDialog starts the fetch; the finished fetch removes that dialog and shows
     * DIALOG_TRACK_INFO, filled from the trackInfo fields.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_LOADING_TRACK_INFO = 3;

    private static boolean logEnabled = true;

    /**
     * Static, so the decision isAdEnabled makes is computed once per process and shared by every
     * instance of this activity, including instances recreated on rotation.
     */
    private static AndromoActivity.CachedBoolean adState = new AndromoActivity.CachedBoolean();

    /**
     * Set by onColorsChanged when it gets a color other than -1, and applied to the music controls
     * bar.
     */
    private int backgroundColor;

    /**
     * Last text passed to setTitleText, kept even when the title view is not found. It is saved as
     * "StatusText" across recreation, and several methods compare it with the no_track string to
     * decide whether the shown title may be replaced or blanked.
     */
    private String trackTitle;
    /**
     * Found in onCreate by matching the full class name against the package name plus each entry
     * of activity_000_classes; it stays -1 when nothing matches, and it is passed to
     * ShareLinks.getAppLink for the fallback share text.
     */
    int activityIndex = -1;                 // Caches this activity's index in the package's activity list
    private boolean bindRequested = false;  // If the binding to the audio service has been requested
    /**
     * True between onServiceConnected and either onServiceDisconnected or onStop. onStop unbinds
     * when this or bindRequested is set, so a binding that was requested but never connected is
     * still released.
     */
    private boolean serviceBound = false;
    /**
     * Taken from the binder in onServiceConnected and cleared in onDestroy; it is null before the
     * first connection, so each use checks it first.
     */
    private AudioService playerService;
    private LocalBroadcastManager broadcastManager;
    /**
     * The three receivers are created and registered with broadcastManager in onStart and
     * unregistered and set back to null in onStop; a null value is what tells onStart to register
     * again.
     */
    private AudioServiceReceiver stateReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Set when the cache connection arrives and cleared in onStop. Several context menu actions
     * fall back to starting AudioCacheService with an intent when it is null.
     */
    private AudioCacheService cacheService;
    private boolean cacheBound;
    /**
     * At most one CacheSyncTask per start: startCacheSync creates one only while this is null, and
     * onStop cancels it and clears the field so the next start can sync again.
     */
    private CacheSyncTask cacheTask;
    /**
     * Group id of a pending ringtone, notification or alarm request (1, 2 or 3) and the track it
     * is for, kept while the user is sent to a permission screen. Both are -1 when nothing is
     * pending; onActivityResult and onRequestPermissionsResult read them to carry on with the
     * request.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Refreshed from PodcastPreferences each time onStart runs.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a new shuffle or repeat message replaces the text on
     * screen instead of queueing behind the last one.
     */
    private Toast toast = null;

    // Color variables
    private int primaryColor = -536870913;
    /**
     * primaryColor and secondaryColor keep these start values until applyThemeColors runs at the
     * end of onCreate. primaryColor tints the play, pause, previous and next buttons, the title,
     * the times and an indicator whose mode is on; secondaryColor tints the shuffle and repeat
     * indicators while their mode is off.
     */
    private int secondaryColor = -536870913;

    // Ringtone and context menu item configuration
    private boolean ringtoneEnabled = true;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and whether
     * onContextItemSelected acts on the chosen entry; optionsShareEnabled decides whether the
     * options menu keeps its share action.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean optionsShareEnabled = true;

    // Player UI
    private TextView titleView;
    /**
     * These views are looked up lazily and cached; onStop sets titleView and seekBar back to null,
     * so the next lookup reads them from the current layout.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView totalTimeView;
    private TextView currentTimeView;
    /**
     * Visibility the next blink tick gives the current time; each tick flips it.
     */
    private boolean blinkVisible = false;
    /**
     * Created on the thread that builds the activity, the main thread, so runnables posted to it
     * may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while the player is paused
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            // Each tick shows or hides the current time and flips blinkVisible; a tick does
            // nothing until setCurrentTimeText has looked up currentTimeView. startBlink and
            // stopBlink schedule and cancel it through the timer's handler.
            if (null != currentTimeView) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads the
     * scroll offset from it while the dialog is showing. showingTrackInfo is set by showTrackInfo,
     * cleared by the dialog's OK button or cancel, and saved so a recreated activity still fills
     * the restored dialog.
     */
    private View trackInfoView;
    /**
     * Scroll offset of the description scroll view, restored by a post in onPrepareDialog;
     * showTrackInfo and prepareTrackInfo reset it to 0 for a new dialog.
     */
    int trackInfoScrollY;
    /**
     * Text for each row of the track info dialog; a null or empty value hides that row's heading,
     * divider and text. All six are saved and restored with the instance state.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The running fetch, or null when none runs. It is cancelled with interruption in onDestroy
     * and when the loading dialog is cancelled, and a new one is only started by onPrepareDialog
     * for DIALOG_LOADING_TRACK_INFO.
     */
    TrackInfoTask trackInfoTask;

    // Playlist data
    private Playlist playlist;
    private PlaylistCacheTask loadTask;

    /**
     * Track index from the launching intent's "AutoPlayTrack" extra, or -1 when there is none. It
     * is played once both the playlist and the player service exist, by refreshList or
     * onServiceConnected, and then reset with the extra removed, so a recreated activity does not
     * start the track again.
     */
    private int autoPlayTrack = -1;

    /**
     * Wires the controls, restores dialog and refresh state from the bundle, then either builds
     * the playlist from resources or asks Audio500526_PlaylistManager for it. The services are
     * bound in onStart, not here, so playerService is still null during this method and the
     * playlist only reaches the service once the connection arrives.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Fetched first because the receivers registered in onStart use it.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        ActionBar ab = getSupportActionBar();
        if (null != ab) {
            ab.show();
            ab.setTitle(R.string.Audio500526_activity_title);
        }

        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (null != stub) {
            // The controls layout must be set before inflate, which replaces the stub in its
            // parent.
            stub.setLayoutResource(R.layout.music_controls);
            // With View.NO_ID, the inflated root keeps the id from its own layout instead of taking
            // one from the stub.
            stub.setInflatedId(View.NO_ID);
            // If R.layout.music_controls was <merge>, inflate() returns null
            if (null == stub.inflate()) {
                stub.setVisibility(View.GONE);
            }
        }

        // Wire up onClick handlers
        if (null == playButton) {
            // Looked up only if not already cached, the same lazy lookup updatePlayPauseButtons
            // uses.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        // Controls missing from the layout are skipped, so a layout without previous, next or the
        // indicators still works.
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (null != indicatorShuffle) {
            indicatorShuffle.setOnClickListener(this);
        }
        ImageButton indicatorRepeat = (ImageButton)findViewById(R.id.indicator_repeat);
        if (null != indicatorRepeat) {
            indicatorRepeat.setOnClickListener(this);
        }

        // The layout must contain R.id.recycler: unlike the controls, this view is used with no
        // null check here and in several methods below.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // A fixed size tells RecyclerView that adapter changes do not change its own size, so item
        // updates do not make it request a layout of its parent.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Finds this activity's position in activity_000_classes by full class name. For example,
        // with package name p and entries {"Home", "Audio500526"}, a class named p.Audio500526
        // equals p + "." + entries[1], so activityIndex becomes 1; with no match it stays -1.
        if (-1 == activityIndex) {
            String[] activityList = getResources().getStringArray(R.array.activity_000_classes);
            String className = getClass().getName();
            String namePrefix = getPackageName() + ".";
            for (int i = 0, len = activityList.length; i < len; i++) {
                if (className.equals(namePrefix + activityList[i])) {
                    activityIndex = i;
                    break;
                }
            }
        }

        // True when the bundle shows a track info dialog was open, or that a fetch was still
        // running when state was saved, which a saved "GettingTrackInfo" item marks.
        boolean restoringTrackInfo;
        if (null != savedInstanceState) {
            // Restore track dialog
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            // The keys read here must match the ones onSaveInstanceState writes.
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != trackInfoItem) {
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // Restore track title
            trackTitle = savedInstanceState.getString("StatusText");
            // Putting the saved title back now shows it before the player service connects and
            // updatePlayerUi runs.
            if (null != trackTitle) {
                setTitleText(trackTitle);
            }
            // Restore refresh indicator
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            // startProgressWhenReady carries a spinner request made before the options menu
            // existed; needRefreshAction decides whether onCreateOptionsMenu keeps the refresh
            // item.
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            // Restore expandable playlist
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        // Check getIntent for parameters from notification
        Intent intent = getIntent();
        // Without the extra the value stays -1, meaning no track is started on arrival.
        if (null != intent) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;

        // When Audio500526_PlaylistManager.hasInstance is false a playlist is set up here.
        // Otherwise this method requests nothing, and the playlist field stays as it is until a
        // manager broadcast or a refresh sets it.
        if (!Audio500526_PlaylistManager.hasInstance(this)) {
            // Set up initial playlist
            playlistExpandable = Playlist.isExpandable(this);
            // An expandable playlist arrives asynchronously: the reply is a manager broadcast
            // handled by PlaylistManagerReceiver, and the refresh menu item is kept so the user
            // can expand it again.
            if (playlistExpandable) {
                // Request the playlist, either to load or expand it
                needRefreshAction = true;
                // A normal start asks for a saved playlist no older than a day.
                // When a track info dialog is being restored, or its info was still loading, the
                // maximum age is 0 instead.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // A fixed playlist is built synchronously from four parallel string arrays, index
                // i of each describing track i. Its id string is the same one expandPlaylist uses,
                // and the persisted shuffle and repeat modes are set before build.
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.id = "Audio500526/playlist_938332_413647_500526";
                builder.source = Playlist.Builder.Source.RESOURCES;
                Resources resources = getResources();
                builder.setTracks(resources.getStringArray(R.array.Audio500526_track_files),
                    resources.getStringArray(R.array.Audio500526_track_titles),
                    resources.getStringArray(R.array.Audio500526_track_descriptions),
                    resources.getStringArray(R.array.Audio500526_track_types));
                builder.kind = Playlist.Kind.AUTOMATIC;
                builder.shuffleMode = getShuffleMode();
                builder.repeatMode = getRepeatMode();
                builder.className = getClass().getName();
                playlist = builder.build();
                // Attaches the adapter at once, since no broadcast will deliver this playlist.
                refreshList();
            }
        } else {
            // Only a fresh start recomputes these; after recreation the values restored from the
            // bundle are kept.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(this);
                needRefreshAction = playlistExpandable;
            }

            // The menu does not exist yet, so startRefreshAnimation only records the request in
            // startProgressWhenReady and onCreateOptionsMenu starts the spinner.
            if (Audio500526_PlaylistManager.isExpanding(this)) {
                // Show the refresh progress indicator
                startRefreshAnimation();
            }
        }

        // Hardware volume keys change the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize ads
        AdManager.setupBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager)getSystemService(WINDOW_SERVICE)).
            getDefaultDisplay();
        if (null != display) {
            rotation = display.getRotation();
        }

        // -1 asks applyThemeColors to derive the tint from the toolbar theme.
        applyThemeColors(-1);
    }

    /**
     * Cancels a running track info fetch with interruption and clears the fields that point at the
     * pending item and the service.
     */
    @Override
    protected void onDestroy()
    {
        if (null != trackInfoTask) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        playerService = null;
        super.onDestroy();
    }

    /**
     * Checks the radio item matching the persisted modes each time the menu is shown. Any shuffle
     * mode other than SEQUENTIAL checks the on item; any repeat mode other than ONE_TRACK and
     * ALL_TRACKS checks the off item.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        Playlist.ShuffleMode mode;

        // Set the checked item for the shuffle menu
        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleItem) {
            SubMenu shuffleMenu = shuffleItem.getSubMenu();
            if (null != shuffleMenu) {
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    mode = Playlist.ShuffleMode.SEQUENTIAL;
                } else {
                    mode = Playlist.ShuffleMode.SHUFFLE;
                }
                MenuItem modeItem = shuffleMenu.findItem((mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off :
                    R.id.shuffle_mode_on));
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }

        // Set the checked item for the repeat menu
        MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
        if (null != repeatItem) {
            SubMenu repeatMenu = repeatItem.getSubMenu();
            if (null != repeatMenu) {
                Playlist.RepeatMode repeat = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (repeat) {
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem modeItem = repeatMenu.findItem(id);
                if (null != modeItem) {
                    modeItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState)
    {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Request code 50 is the one requestWriteSettingsPermission passes when it opens the system
     * write-settings screen.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returning from the system "modify system settings" screen
        if (50 == requestCode) {
            // The grant is read from canWriteSettings rather than from resultCode. If it is now
            // granted and a request is pending, the flow goes on to its storage permission step;
            // if it is still missing, the pending request is dropped.
            if (canWriteSettings()) {
                if ((-1 != pendingRequestCode) && (-1 != pendingTrackIndex)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Builds a dialog once per id; the Activity keeps it and calls onPrepareDialog before every
     * showing until removeDialog drops it.
     */
    @Override
    protected Dialog onCreateDialog(int id)
    {
        switch (id) {
            case DIALOG_TRACK_INFO:
            {
                // Inflated without a parent because the AlertDialog gives it its own frame; the
                // view is kept so onPrepareDialog and onSaveInstanceState can reach its children.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title);
                return builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // OK and cancel both clear the flag, so onSaveInstanceState no longer
                        // records the dialog as open and onPrepareDialog stops refilling it.
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                }).create();
            }
            case DIALOG_LOADING_TRACK_INFO:
            {
                // An indeterminate spinner shown while a fetch runs. Cancelling it stops the task,
                // forgets the item and removes the dialog, so the next showDialog builds a fresh
                // one and onPrepareDialog starts a new fetch; when no task is running, cancelling
                // leaves trackInfoItem as it is.
                ProgressDialog dialog = new ProgressDialog(this);
                dialog.setMessage(getString(R.string.getting_track_info));
                dialog.setIndeterminate(true);
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface di) {
                        if (null != trackInfoTask) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_LOADING_TRACK_INFO);
                        }
                    }
                });
                return dialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    /**
     * Runs before every showing, so the info rows are refilled from the trackInfo fields each time
     * and a new fetch starts each time the loading dialog is shown.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO:
                // Rows are filled only while showingTrackInfo is set, which showTrackInfo does
                // before it calls showDialog.
                if (showingTrackInfo && (null != trackInfoView)) {

                    TextView title =
                        (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (null != title) {
                        // A null or empty title shows the track_has_no_title text rather than a
                        // blank line.
                        title.setText((null != trackInfoTitle) &&
                            (0 < trackInfoTitle.length()) ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    // Each optional field drives three views: heading, divider and text. A
                    // non-empty value shows all three with the text; null or empty hides all three
                    // with GONE, so no blank row takes space. The album, year, stream status and
                    // description blocks below follow the same rule.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artist =
                        (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if ((null != trackInfoArtist) && (0 < trackInfoArtist.length())) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != artist) {
                            artist.setText(trackInfoArtist);
                            artist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != artist) {
                            artist.setVisibility(View.GONE);
                        }
                    }

                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView album =
                        (TextView)trackInfoView.findViewById(R.id.album_text);
                    if ((null != trackInfoAlbum) && (0 < trackInfoAlbum.length())) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != album) {
                            album.setText(trackInfoAlbum);
                            album.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != album) {
                            album.setVisibility(View.GONE);
                        }
                    }

                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView year =
                        (TextView)trackInfoView.findViewById(R.id.year_text);
                    if ((null != trackInfoYear) && (0 < trackInfoYear.length())) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != year) {
                            year.setText(trackInfoYear);
                            year.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != year) {
                            year.setVisibility(View.GONE);
                        }
                    }

                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcast =
                        (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((null != trackInfoShoutcast) && (0 < trackInfoShoutcast.length())) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcast) {
                            shoutcast.setText(trackInfoShoutcast);
                            shoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != shoutcast) {
                            shoutcast.setVisibility(View.GONE);
                        }
                    }

                    View descriptionHeading =
                        trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine =
                        trackInfoView.findViewById(R.id.description_line);
                    TextView description =
                        (TextView)trackInfoView.findViewById(R.id.description_text);
                    if ((null != trackInfoDescription) &&
                        (0 < trackInfoDescription.length())) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != description) {
                            description.setText(trackInfoDescription);
                            description.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.
                                findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                // Posted because the text has just changed and the scroll view has
                                // not laid out the new content; scrolling at once would be clamped
                                // to the old content height.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != description) {
                            description.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Picks a fetch by item kind: an asset track is read through its asset file
            // descriptor, another non-live track through its URI with UrlInfoTask, and a live
            // stream through RemoteInfoTask unless its URI equals lastBadHtml, in which case the
            // dialog is shown at once with StreamMetadata.empty(). With no item an error runnable
            // is posted.
            case DIALOG_LOADING_TRACK_INFO:   // Loading track info
                AudioItem item = trackInfoItem;
                if (null != item) {
                    if (!item.type.isLiveStream()) {
                        trackInfoItem = item;
                        TrackInfoCallback callback = new TrackInfoCallback(this, item);
                        if (item.isAsset()) {
                            if (null == playlist) {
                                // Restored before the playlist, which holds the asset's folder,
                                // arrives: its receiver shows this dialog again then.
                                break;
                            }
                            trackInfoTask = new AssetInfoTask(callback);
                            try {
                                // Asset names are relative to the playlist's audio folder when it
                                // has one; for example folder "music" and uri "a.mp3" give
                                // "music/a.mp3", while a null or empty folder leaves "a.mp3".
                                String filename = item.uri;
                                String audioFolder = playlist.audioFolder;
                                if ((null != audioFolder) && !"".equals(audioFolder)) {
                                    filename = audioFolder + "/" + filename;
                                }
                                ((AssetInfoTask)trackInfoTask).execute(getAssets().
                                    openFd(filename));
                            } catch (IOException e) {
                                // When the asset cannot be opened no task is left running, and the
                                // error runnable is posted so it runs after onPrepareDialog
                                // returns rather than inside it.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (null != handler) {
                                    handler.post(new TrackInfoErrorRunnable(this, item));
                                }
                            }
                        } else {
                            trackInfoTask = new UrlInfoTask(callback);
                            ((UrlInfoTask)trackInfoTask).execute(item.uri);
                        }
                    } else {
                        if (isNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoCallback callback = new StreamInfoCallback(this, item);
                            trackInfoTask = new RemoteInfoTask(callback);
                            ((RemoteInfoTask)trackInfoTask).execute(item.uri);
                        } else {
                            showTrackInfo(item, StreamMetadata.empty());
                        }
                    }
                } else {
                    // Nothing to describe, so NoTrackInfoRunnable is posted instead.
                    if (null != handler) {
                        handler.post(new NoTrackInfoRunnable(this));
                    }
                }
                break;
        }
    }

    /**
     * -1 leaves the background as it is; the tint passes through to applyThemeColors, where -1
     * again means derive it from the toolbar theme.
     */
    @Override
    protected final void onColorsChanged(int newBackgroundColor, int tintColor)
    {
        if (-1 != newBackgroundColor) {
            backgroundColor = newBackgroundColor;

            LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
            if (null != musicControls) {
                musicControls.setBackgroundColor(backgroundColor);
            }
        }
        applyThemeColors(tintColor);
    }

    /**
     * primaryColor becomes the given color or, for -1, ThemeUtils.getContrastColor of the toolbar
     * theme's color; for -1 with no toolbar_theme attribute, primaryColor keeps its previous
     * value. secondaryColor starts equal to primaryColor and, when the attribute exists, is
     * replaced by getContrastColor of the toolbar color with primaryColor as second argument.
     */
    private void applyThemeColors(int color)
    {
        if (-1 == color) {
            // Derive the tint from the toolbar theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (0 != toolbarTheme) {
                color = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme));
                primaryColor = color;
            }
        } else {
            primaryColor = color;
        }

        secondaryColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (0 != toolbarTheme) {
            secondaryColor = ThemeUtils.getContrastColor(ThemeUtils.getThemeColor(this, toolbarTheme), primaryColor);
        }

        // SRC_IN paints each icon in the tint while its alpha keeps the shape, so the same
        // drawables follow any theme.
        ImageView playView = (ImageView)findViewById(R.id.play);
        if (null != playView) {
            playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView pauseView = (ImageView)findViewById(R.id.pause);
        if (null != pauseView) {
            pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView titleTextView = (TextView)findViewById(R.id.track_title);
        if (null != titleTextView) {
            titleTextView.setTextColor(primaryColor);
        }

        TextView currentTimeSecondsView = (TextView)findViewById(R.id.time_current);
        if (null != currentTimeSecondsView) {
            currentTimeSecondsView.setTextColor(primaryColor);
        }

        ImageView prevView = (ImageView)findViewById(R.id.prev);
        if (null != prevView) {
            prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView nextView = (ImageView)findViewById(R.id.next);
        if (null != nextView) {
            nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        // The indicators start in secondaryColor; updateShuffleIndicator and updateRepeatIndicator
        // switch a mode that is on to primaryColor.
        ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
        if (null != shuffleView) {
            shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
        if (null != repeatView) {
            repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView totalSecondsView = (TextView)findViewById(R.id.time_total);
        if (null != totalSecondsView) {
            totalSecondsView.setTextColor(primaryColor);
        }
    }

    /**
     * Rebuilds the banner in contentAdLayout after the superclass refresh, as onCreate does on
     * first display.
     */
    @Override
    public final void refreshAds() {
        super.refreshAds();
        AdManager.setupBanner(this,
            (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    private boolean autoPlayPending;

    /////////////////////////////////////////////////////////////////////////
    // OnClickListener member(s)
    /////////////////////////////////////////////////////////////////////////

    @Override
    public void onClick(View view)
    {
        // Play hands the local playlist to the service and sends PLAY for the playlist's current
        // index, or 0 without a playlist. Previous and next go to the service only while it plays
        // this playlist; otherwise they only move the local cursor and redraw the list. Shuffle
        // toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, each with a
        // toast.
        if (null != view) {
            int id = view.getId();
            if (id == R.id.play) {
                if (null != playerService) {
                    playerService.setPlaylist(playlist);
                    playerService.resumePosition = 0;
                    final Intent intent = new Intent(playerService.getPlayAction(),
                        null, this, playerService.getClass());
                    int trackIndex = (null != playlist) ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("com.Cyrinix.Musics.Songs.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.Cyrinix.Musics.Songs.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
                    startService(intent);
                }
            } else if (id == R.id.pause) {
                if (null != playerService) {
                    startService(new Intent(playerService.getPauseAction(),
                        null, this, playerService.getClass()));
                }
            } else if (id == R.id.stop) {
                if (null != playerService) {
                    startService(new Intent(playerService.getStopAction(),
                        null, this, playerService.getClass()));
                }
            } else if (id == R.id.prev) {
                // isPlayingCurrentPlaylist also guarantees playerService is not null inside this
                // branch.
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getPreviousAction(),
                        null, this, playerService.getClass()));
                } else if (null != playlist) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingCurrentPlaylist()) {
                    startService(new Intent(playerService.getNextAction(),
                        null, this, playerService.getClass()));
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceMode.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                // Any mode other than SEQUENTIAL counts as on, so one tap turns it off.
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeat = getRepeatMode();
                switch (repeat) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /////////////////////////////////////////////////////////////////////////
    // List item click member(s)
    /////////////////////////////////////////////////////////////////////////

    @Override
    public final void onItemClick(int position)
    {
        // Negative positions, such as RecyclerView.NO_POSITION (-1) for a row being removed, are
        // ignored.
        if (position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Set in onCreate; refreshList attaches the adapter, and savePosition and refreshList use the
     * layout manager to save and restore the top row.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * One named preference file holds the shuffle and repeat modes, so any activity opening the
     * same name sees them; savePosition and refreshList use getPreferences instead, which is
     * private to this activity class.
     */
    private SharedPreferences getPrefs()
    {
        return getSharedPreferences("com.Cyrinix.Musics.Songs.AudioActivity", Context.MODE_PRIVATE);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }


    /////////////////////////////////////////////////////////////////////////
    // Options menu members
    /////////////////////////////////////////////////////////////////////////

    private boolean needRefreshAction;
    /**
     * needRefreshAction keeps the refresh item in the options menu; startProgressWhenReady records
     * a spinner request made while refreshMenuItem was null.
     */
    private boolean startProgressWhenReady;

    /**
     * Share becomes an always-visible icon when enabled, or is removed. Refresh is kept only when
     * needRefreshAction is set; its item is stored in refreshMenuItem so startRefreshAnimation can
     * place the spinner on it, and a deferred spinner request starts now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (optionsShareEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.createOptionsMenu(inflater, menu);
    }

    /**
     * Each case sets handled; false lets the superclass see the item as well.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled;
        switch (item.getItemId()) {
            // Always answers that there is no current track.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh:
                savePosition(); // Save the position before expanding playlist
                expandPlaylist();
                handled = true;
                break;

            // The repeat items need a playlist; without one they fall through to the superclass.
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;

            // The text prefers what the service reports: its now-playing text unless empty or the
            // no_track string, then the current item's URI when it is a shareable link. Without a
            // prepared service it is built from the local current item. Example: now playing "Song
            // A" and a shareable item with URI U give listening_to("Song A") + " " + U. An empty
            // result falls back to the app link.
            case R.id.share:
            {
                String shareText = "";
                if ((null != playerService) && playerService.isPrepared()) {
                    String nowPlaying = playerService.getNowPlayingText();
                    if ((null != nowPlaying) && (0 < nowPlaying.length()) &&
                        !nowPlaying.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, nowPlaying);
                    }
                    AudioItem currentItem = playerService.getCurrentItem();
                    if ((null != currentItem) && currentItem.isShareableLink()) {
                        if (0 < shareText.length()) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else {
                    if ((null != playlist) && (-1 != playlist.getCurrentIndex())) {
                        shareText = buildShareText(playlist.getCurrentItem());
                    }
                }
                if (0 == shareText.length()) {
                    shareText = getString(R.string.listening_to, ShareLinks.getAppLink(this, activityIndex));
                }
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(i);
                handled = true;
                break;
            }

            // Returns false after changing the mode, so the superclass receives these items too.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.stop:
                if (null != playerService) {
                    startService(new Intent(playerService.getStopAction(),
                        null, this, playerService.getClass()));
                }
                handled = true;
                break;

            default:
                handled = false;
                break;
        }
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public final String[] getActivityClasses() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected final String getActivityTitle() {
        return getString(R.string.Audio500526_activity_title);
    }

    /**
     * Computed on the first call and kept in static adState for later calls and other instances;
     * the result follows whether PodcastUtils.getAdHasher returns a non-null value.
     */
    @Override
    protected final boolean isAdEnabled() {
        if (!adState.computed) {
            adState.value = !"none".equals("none") || (null != PodcastUtils.getAdHasher(this));
            adState.computed = true;
        }
        return adState.value;
    }

    @Override
    protected final void setContentLayout() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Writes the keys onCreate reads back. The scroll offset is read live from the dialog only
     * while it is showing; otherwise none is written and onCreate falls back to 0.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);

        // Preserve track dialog
        if (null != trackInfoItem) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (null != trackInfoView)) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Preserve refresh indicator
        savedInstanceState.putBoolean("StartProgressWhenActionReady",
            startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction",
            needRefreshAction);

        // Preserve expandable playlist
        savedInstanceState.putBoolean("PlaylistIsExpandable",
            playlistExpandable);

        // Preserve track title
        savedInstanceState.putString("StatusText", trackTitle);
    }


    /**
     * Stores the first fully visible row, or 0 when none is fully visible (-1), plus the
     * playlist's player state name and current index, in this activity's own preferences. commit
     * writes synchronously, so the values are stored before the caller goes on.
     */
    private void savePosition()
    {
        if (null != layoutManager) {
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (-1 == pos) pos = 0;
            SharedPreferences sp = getPreferences(MODE_PRIVATE);
            if (null != sp) {
                SharedPreferences.Editor editor = sp.edit();
                if (null != editor) {
                    editor.putInt("listIndex", pos);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Whether the playlist comes through the manager rather than fixed resources; restored from
     * the bundle and checked by onRestart and onStop.
     */
    private boolean playlistExpandable;

    /**
     * The refresh menu item, or null while the menu has not been built or has no refresh item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Puts the refresh_progress layout in place of the refresh icon. Before the menu exists the
     * request is kept in startProgressWhenReady, which onCreateOptionsMenu honours and
     * onSaveInstanceState preserves.
     */
    private void startRefreshAnimation()
    {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            // Start once the menu item exists
            startProgressWhenReady = true;
        }
    }

    /**
     * Puts the icon back and drops any deferred request; called when an expansion ends or fails
     * and when the activity stops.
     */
    private void stopRefreshAnimation()
    {
        if (null != refreshMenuItem) {
            MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }


    /////////////////////////////////////////////////////////////////////////
    // Broadcast Receiver member(s)
    /////////////////////////////////////////////////////////////////////////

    public class AudioServiceReceiver extends BroadcastReceiver
    {

        /**
         * Broadcasts are ignored unless the service plays this activity's playlist, so another
         * playlist on the same service leaves these controls alone.
         */
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) return;

            if ("com.Cyrinix.Musics.Songs.broadcast.STATE_CHANGED".equals(action)) {
                // The state of the player service changed (playing, paused, stopped)
                String stateStr = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.STATE");
                // The extra must be the name of an AudioService.State constant: valueOf throws
                // IllegalArgumentException for other names and NullPointerException for null.
                AudioService.State state = AudioService.State.valueOf(stateStr);
                switch (state) {
                    // Preparing: the title comes from the service, the pause button shows, and the
                    // seek bar and time go to zero while the track loads.
                    case Preparing:
                        if (null != playerService) {
                            setTitleText(playerService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // Stopped: position and buttons reset, and a real title is blanked while the
                    // no_track text is left in place.
                    case Stopped:
                        // Reset
                        if (null == seekBar) {
                            seekBar = (SeekBar)findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (null != trackTitle) {
                            if (!trackTitle.equals(getString(R.string.no_track))) {
                                setTitleText("");
                            }
                        }
                        break;
                    case Playing:
                        updatePlayerUi();  // Restore position and time
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlink();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so each can show the new playing state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.Cyrinix.Musics.Songs.broadcast.POSITION_CHANGED".equals(action)) {
                // The extra is a position in milliseconds, used as seek bar progress and,
                // formatted, as the current time; 0 when absent.
                if (null != seekBar) {
                    int seekPosition = intent.
                        getIntExtra("com.Cyrinix.Musics.Songs.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTimeText(formatTime(seekPosition));
                }
            } else if ("com.Cyrinix.Musics.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.Cyrinix.Musics.Songs.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track string. Non-empty text is blanked when the
                // service is stopped and the title already shows something other than no_track, as
                // in the Stopped case above.
                if ((null != nowPlayingText) && (0 != nowPlayingText.length())) {
                    if ((null != playerService) &&
                        (playerService.getState() == AudioService.State.Stopped) &&
                        (null != trackTitle) && (!trackTitle.equals(getString(R.string.no_track)))) {
                        nowPlayingText = "";
                    }
                } else {
                    nowPlayingText = getString(R.string.no_track);
                }
                setTitleText(nowPlayingText);
            } else if ("com.Cyrinix.Musics.Songs.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.Cyrinix.Musics.Songs.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.
                    getStringExtra("com.Cyrinix.Musics.Songs.extra.ERROR_MESSAGE");
                // An error message replaces the title; a null message is ignored.
                if (null != errorMessage) {
                    setTitleText(errorMessage);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
        }
    }

    /**
     * Handles replies from Audio500526_PlaylistManager. A loaded or expanded playlist replaces the
     * local one, keeps the user's shuffle and repeat modes, is synced to the player service, and
     * redraws the list and the indicators.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            final String action = intent.getAction();
            if ("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap. True when the service exists and either has no
                // playlist or has one that isSameAs the activity's old playlist; false with no
                // service or another playlist playing, in which case the setPlaylist call below is
                // skipped.
                boolean isThisPlaylistPlaying = !((null == playerService) ||
                    ((null != playerService.getPlaylist()) &&
                        !playerService.getPlaylist().isSameAs(playlist)));

                // Read before the swap: when the getters fall back to the playlist's own modes
                // they still see the old object, and the loaded playlist is then given these modes
                // over its own.
                Playlist.RepeatMode repeat = getRepeatMode();    // Save repeat mode
                Playlist.ShuffleMode mode = getShuffleMode();    // Save shuffle mode
                Playlist playlist = Audio500526_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    Audio500526.this.playlist = playlist;

                    // Restore repeat mode
                    Audio500526.this.playlist.repeatMode = repeat;

                    // Restore shuffle mode
                    Audio500526.this.playlist.shuffleMode = mode;

                    // Lets the service take the new playlist with its playing track kept selected,
                    // before the adapter shows it.
                    syncPlaylistWithService(Audio500526.this.playlist);

                    refreshList();
                    // A track info request that was restored before the playlist arrived, with no
                    // fetch started, is resumed now that asset paths can be resolved.
                    if ((null != trackInfoItem) && (null == trackInfoTask)) {
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Hands the merged playlist to the manager to be saved.
                    savePlaylist();

                    if (isThisPlaylistPlaying) {
                        playerService.setPlaylist(Audio500526.this.playlist);
                        playerService.resumePosition = 0;
                    }

                    // Refreshes the seek bar, times and buttons for the new playlist.
                    updatePlayerUi();

                    // Blink the time while paused
                    if ((null != playerService) && isPlayingCurrentPlaylist() &&
                        (playerService.getState() == AudioService.State.Paused)) {
                        startBlink();
                    }
                }

            } else if ("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be loaded, so it is rebuilt from resources.
                expandPlaylist();
            } else if ("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isThisPlaylistPlaying = !((null == playerService) ||
                    ((null != playerService.getPlaylist()) &&
                        !playerService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeat = getRepeatMode();    // Save repeat mode
                Playlist.ShuffleMode mode = getShuffleMode();    // Save shuffle mode
                Playlist playlist = Audio500526_PlaylistManager.getCurrentPlaylist();
                if (null != playlist) {
                    Audio500526.this.playlist = playlist;

                    // Restore repeat mode
                    Audio500526.this.playlist.repeatMode = repeat;

                    // Restore shuffle mode
                    Audio500526.this.playlist.shuffleMode = mode;

                    syncPlaylistWithService(Audio500526.this.playlist);

                    refreshList();
                    if ((null != trackInfoItem) && (null == trackInfoTask)) {
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (isThisPlaylistPlaying) {
                        playerService.setPlaylist(Audio500526.this.playlist);
                        playerService.resumePosition = 0;
                    }
                }
                stopRefreshAnimation();
            } else if ("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The STATUS extra must name a PlaylistStatus constant. Only an expansion error
                // needs UI work: it stops the spinner expandPlaylist started.
                String status = intent.
                    getStringExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.STATUS");
                if (null != status)
                {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_SAVING:
                        case ERROR_LOADING:
                            break;

                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;

                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Builds "title (artist, album, year)" with missing parts left out, then appends the URI for a
     * shareable link. For example title "T", artist "A", no album and year "Y" give "T (A, Y)";
     * title "T" with only album "B" gives "T (B)". An item without a title uses its URI; the
     * result is always wrapped in listening_to, even when empty.
     */
    private String buildShareText(AudioItem item)
    {
        String nowPlaying = "";
        if (null != item) {
            String title = item.title;
            if ((null != title) && (0 < title.length())) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = ((null != artist) && (0 < artist.length()));
                boolean hasAlbum = ((null != album) && (0 < album.length()));
                boolean hasYear = ((null != year) && (0 < year.length()));
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else {
                        if (hasAlbum) {
                            title += album;
                            if (hasYear) {
                                title += ", " + year;
                            }
                        } else {
                            if (hasYear) {
                                title += year;
                            }
                        }
                    }
                    title += ")";
                }
                nowPlaying = title;
                if (item.isShareableLink()) {
                    if (0 < nowPlaying.length()) {
                        nowPlaying += " ";
                    }
                    nowPlaying += item.uri;
                }
            } else {
                String uri = item.uri;
                if ((null != uri) && (0 < uri.length())) {
                    nowPlaying = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, nowPlaying);
    }

    /**
     * Entries carry the action in their group id and the track index in their item id, as
     * onCreateItemContextMenu adds them. An item id of -1 is not a track row and goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AudioItem audioItem;
        int index = item.getItemId();
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {

            // Stores the item and shows the loading dialog; onPrepareDialog starts the fetch for
            // it.
            case 6:
                // Show track info
                if (null != playlist) {
                    audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        trackInfoItem = audioItem;
                        showDialog(DIALOG_LOADING_TRACK_INFO);
                    }
                }
                return true;

            // Changing a system sound needs write-settings access first; without it the request is
            // stored, the user is sent to grant it, and onActivityResult carries on. Groups 2 and
            // 3 do the same for notification and alarm sounds.
            case 1:
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                return true;

            case 2:
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                return true;

            case 3:
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                return true;

            // Shares the selected row's text, or toasts when there is no playlist or no item.
            case 4:
                if (shareEnabled) {
                    Intent sendIntent = null;
                    if (null != playlist) {
                        AudioItem selItem = playlist.getItem(index);
                        if (null != selItem) {
                            String shareText = buildShareText(selItem);
                            if (0 == shareText.length()) {
                                shareText = getString(R.string.listening_to,
                                    ShareLinks.getAppLink(this, activityIndex));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                    }

                    if (sendIntent != null) {
                        startActivity(sendIntent);
                        return true;
                    }
                }
                return true;

            // Builds a PLAY intent for this track with the playlist id, the manager's action
            // prefix, the title when present and a PendingIntent that reloads the saved playlist
            // file, then wraps it in a PendingIntent for the cache service to fire once the
            // download ends. Each PendingIntent takes a request code from UniqueIds.next().
            case 11:
                // Download the track, then play it
                if (null != playlist) {
                    audioItem = playlist.getItem(index);
                    if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = UniqueIds.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.Cyrinix.Musics.Songs.audio.action.PLAY",
                            null, this, AudioService.class);
                        playIntent.putExtra("com.Cyrinix.Musics.Songs.extra.TRACK_INDEX", index);
                        playIntent.putExtra("com.Cyrinix.Musics.Songs.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
                        if (null != playlist) {
                            playIntent.putExtra("com.Cyrinix.Musics.Songs.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.Cyrinix.Musics.Songs.extra.PLAYLIST_MANAGER_PREFIX",
                            Audio500526_PlaylistManager.getActionPrefix());
                        if ((null != title) && !title.isEmpty()) {
                            playIntent.putExtra("com.Cyrinix.Musics.Songs.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio500526_PlaylistManager.createLoadIntent(this,
                            "Audio500526_playlist.json");
                        playIntent.putExtra("com.Cyrinix.Musics.Songs.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (null == pendingIntent) {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                            return true;
                        }
                        // A bound cache service takes the request directly; otherwise a DOWNLOAD
                        // intent carries the same autoplay PendingIntent.
                        if (null != cacheService) {
                            cacheService.download(audioItem.uri, false, true, pendingIntent);
                        } else {
                            Intent downloadIntent =
                                new Intent("com.Cyrinix.Musics.Songs.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.Cyrinix.Musics.Songs.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.Cyrinix.Musics.Songs.extra.AUTOPLAY_INTENT", pendingIntent);
                            startService(downloadIntent);
                        }
                    }
                }
                return true;

            // Download without playback; live streams and items not marked downloadable are
            // ignored.
            case 12:
                // Download the track
                if (null != playlist) {
                    audioItem = playlist.getItem(index);
                    if ((null != audioItem) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (null != cacheService) {
                            cacheService.downloadFile(audioItem.uri);
                            return true;
                        }
                        Intent downloadIntent =
                            new Intent("com.Cyrinix.Musics.Songs.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        downloadIntent.putExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI", audioItem.uri);
                        downloadIntent.putExtra("com.Cyrinix.Musics.Songs.extra.AUTOPLAY", false);
                        startService(downloadIntent);
                        return true;
                    }
                }
                return true;

            case 13:
                // Cancel a queued or running download
                if ((null != playlist) && (null != cacheService)) {
                    audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        // Needs the bound cache service to read the item's state; only a QUEUED or
                        // DOWNLOADING item sends CANCEL to FileDownloader, with its URI, the
                        // current time and the cache file name.
                        String uri = audioItem.uri;
                        if ((null != cacheService.cacheMap) && (null != uri) && (0 < uri.length())) {
                            CacheItem.Status state = cacheService.cacheMap.getState(uri);
                            if ((state == CacheItem.Status.QUEUED) || (state == CacheItem.Status.DOWNLOADING)) {
                                Intent cancelIntent = new Intent("com.Cyrinix.Musics.Songs.FileDownloader.action.CANCEL",
                                    null, cacheService.getApplicationContext(), FileDownloader.class);
                                cancelIntent.putExtra("com.Cyrinix.Musics.Songs.extra.FROM_URI", uri);
                                cancelIntent.putExtra("com.Cyrinix.Musics.Songs.extra.TIMESTAMP",
                                    System.currentTimeMillis());
                                cancelIntent.putExtra("com.Cyrinix.Musics.Songs.extra.AUDIO_CACHE_FILENAME",
                                    cacheService.currentFilename);
                                cacheService.startService(cancelIntent);
                                return true;
                            }
                        }
                    }
                }
                return true;

            // Both groups play the selected track.
            case 14:
            case 15:
                playTrack(index);
                return true;

            // Pauses only when the row is the service's current track of the same playlist;
            // autoplay is switched off first. Group 17 does the same with stop.
            case 16:
                if ((null != playerService) && (null != playlist)) {
                    if ((playlist.isSameAs(playerService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                        playerService.resumePosition = 0;
                        playerService.setAutoPlay(false);
                        Intent startServiceIntent = new Intent(playerService.getPauseAction(),
                            null, this, playerService.getClass());
                        startService(startServiceIntent);
                        return true;
                    }
                }
                return true;

            case 17:
                if ((null != playerService) && (null != playlist)) {
                    if ((playlist.isSameAs(playerService.getPlaylist())) && playlist.isCurrentIndex(index)) {
                        playerService.resumePosition = 0;
                        playerService.setAutoPlay(false);
                        Intent startServiceIntent = new Intent(playerService.getStopAction(),
                            null, this, playerService.getClass());
                        startService(startServiceIntent);
                        return true;
                    }
                }
                return true;

            case 18:
                // Reset the saved position
                if ((null != playerService) && (null != playlist)) {
                    // For the service's current track the player also seeks to 0; for any other
                    // track only the stored cache progress is reset, which needs the cache
                    // service. The list is redrawn only when something changed.
                    boolean isCurrent = ((playlist.isSameAs(playerService.getPlaylist())) &&
                        playlist.isCurrentIndex(index));
                    boolean needUiUpdate = false;
                    if (isCurrent) {
                        playerService.resumePosition = 0;
                        playerService.setAutoPlay(false);
                        playerService.seekTo(0);
                        if (null != cacheService) {
                            cacheService.setProgress(playlist.getKey(index), 0);
                        }
                        needUiUpdate = true;
                    } else {
                        if (null != cacheService) {
                            cacheService.setProgress(playlist.getKey(index), 0);
                            needUiUpdate = true;
                        }
                    }
                    if (needUiUpdate) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            case 19:
                // Delete from cache
                if (null != playlist) {
                    audioItem = playlist.getItem(index);
                    if (null != audioItem) {
                        // Deletes directly when bound, otherwise through a DELETE intent to
                        // AudioCacheService.
                        if (null != cacheService) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            Intent deleteFromCacheIntent =
                                new Intent("com.Cyrinix.Musics.Songs.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteFromCacheIntent.putExtra(
                                "com.Cyrinix.Musics.Songs.extra.FROM_URI", audioItem.uri);
                            startService(deleteFromCacheIntent);
                        }
                        return true;
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    /**
     * Adds entries only for a valid row. Each entry's item id is the track index and its group id
     * picks the action in onContextItemSelected. The ringtone entry also needs telephony, matching
     * the check in setAsSound.
     */
    @SuppressWarnings("deprecation")
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int index)
    {
        if ((null != playlist) && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (null != audioItem) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0,
                    R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Before Android 6.0 (API 23) there is no Settings.System.canWrite and write-settings access
     * is granted at install time, so true is returned.
     */
    private boolean canWriteSettings()
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * A missing TelephonyManager counts as telephony present; PHONE_TYPE_NONE, as on a device
     * without a voice radio, counts as absent.
     */
    private boolean hasTelephony()
    {
        TelephonyManager telMgr = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        return (null == telMgr) || (TelephonyManager.PHONE_TYPE_NONE != telMgr.getPhoneType());
    }

    /**
     * OK and Cancel share one listener, which tells them apart by its which argument; the cancel
     * listener covers back presses and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener);
        builder.setNegativeButton(android.R.string.cancel, listener);
        builder.setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Keeps the request, then asks the user. OK opens the system write-settings screen for this
     * app's package with request code 50, handled in onActivityResult; the negative button or a
     * dismissal clears the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            intent.setData(Uri.parse("package:com.Cyrinix.Musics.Songs"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog)
                {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
            });
    }

    /**
     * Second gate after write-settings: external storage write permission. With it, the sound is
     * set at once and the pending request cleared. Without it, the permission is requested with
     * the group id (1, 2 or 3) as request code, after an explanation dialog when the platform
     * suggests one, and onRequestPermissionsResult finishes the job.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex)
    {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this,
            Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Audio500526.this,
                                        new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                                        pendingRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingRequestCode = -1;
                                    pendingTrackIndex = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog)
                        {
                            pendingRequestCode = -1;
                            pendingTrackIndex = -1;
                        }
                    });
                return;
            }
            ActivityCompat.requestPermissions(this,
                new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE },
                requestCode);
            return;
        }

        // Maps the group id to a RingtoneManager type; any other code does nothing.
        switch (requestCode) {
            case 1:
                setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Checks in order: mounted external storage, a playlist, a valid index, not a live stream, and
     * telephony for a ringtone, toasting the first failure. When all pass, SetRingtoneService gets
     * the item, the playlist's audio folder and the sound type.
     */
    private void setAsSound(int trackIndex, int type)
    {
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (null != playlist) {
                AudioItem item;
                if (playlist.isValidIndex(trackIndex)) {
                    item = playlist.getItem(trackIndex);
                } else {
                    item = null;
                }
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                            getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
                            Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && (RingtoneManager.TYPE_RINGTONE == type)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.Cyrinix.Musics.Songs.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("com.Cyrinix.Musics.Songs.SetRingtoneService.AUDIO_FOLDER", playlist.audioFolder);
                    intent.putExtra("com.Cyrinix.Musics.Songs.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
            Toast.LENGTH_LONG).show();
    }

    /**
     * Only the three RingtoneManager types used in this activity are accepted; any other throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type)
    {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resId);
    }

    /**
     * The request code is the group id given to requestPermissions. The first result must be a
     * grant for the sound to be set, using the stored pendingTrackIndex; the pending request is
     * cleared in every case, including codes passed to the superclass.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Applies the mode to the local and the service playlists, reshuffling each when turned on,
     * then updates the indicator, persists the mode as PLAYLIST_MODE and shows the message if
     * non-empty. Menu calls pass null and stay silent.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage)
    {
        if (null != playlist) {
            playlist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = ((null != playerService) ? playerService.getPlaylist() : null);
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = mode;
            if (mode == Playlist.ShuffleMode.SHUFFLE) {
                boolean copiedPlaylist = false;
                // The service copies the local shuffle order when the lengths match or its list is
                // empty, so both walk the tracks in the same order. For example a 10-entry order
                // against 10 service items is copied; against 12 items the service shuffles on its
                // own.
                if ((null != playlist) && (null != playlist.shuffleOrder) &&
                    ((null == servicePlaylist.items) || (0 == servicePlaylist.items.size())
                        || (playlist.shuffleOrder.size() == servicePlaylist.items.size()))
                    ) {
                    // Use the same shuffle order as the local playlist
                    servicePlaylist.shuffleOrder =
                        new ArrayList<>(playlist.shuffleOrder);
                    copiedPlaylist = true;
                }

                if (!copiedPlaylist) servicePlaylist.shuffle();
            }
        }

        updateShuffleIndicator(mode);

        // Save updated value
        SharedPreferences pref = getPrefs();
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage) && (0 < toastMessage.length())) {
            this.showToast(toastMessage);
        }
    }

    /**
     * Applies the mode to the service and the local playlist, updates the indicator and persists
     * it as REPEAT_MODE; the message shows only when non-empty.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage)
    {
        if (null != playerService) {
            playerService.setRepeatMode(mode);
        }
        if (null != playlist) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        // Save updated value
        SharedPreferences pref = getPrefs();
        if (null != pref) {
            SharedPreferences.Editor editor = pref.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }

        if ((null != toastMessage) && (0 < toastMessage.length())) {
            this.showToast(toastMessage);
        }
    }

    /**
     * The stored value must be a RepeatMode constant name, or valueOf throws. A missing key yields
     * OFF through the default, so the playlist, service and OFF fallbacks apply only when getPrefs
     * returns null.
     */
    private Playlist.RepeatMode getRepeatMode()
    {
        Playlist.RepeatMode mode = null;
        SharedPreferences pref = getPrefs();
        if (null != pref) {
            mode = Playlist.RepeatMode.
                valueOf(pref.getString("REPEAT_MODE",
                Playlist.RepeatMode.OFF.name()));
        }
        if (null == mode) {
            // Use value from playlist first if no value is saved in preferences
            if (null != playlist) {
                mode = playlist.repeatMode;
            } else if (null != playerService) {
                mode = playerService.getRepeatMode();
            } else {
                mode = Playlist.RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same rules as getRepeatMode: a missing key yields SEQUENTIAL, and an unknown stored name
     * makes valueOf throw.
     */
    private Playlist.ShuffleMode getShuffleMode()
    {
        Playlist.ShuffleMode mode = null;
        SharedPreferences pref = getPrefs();
        if (null != pref) {
            mode = Playlist.ShuffleMode.
                valueOf(pref.getString("PLAYLIST_MODE",
                Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        if (null == mode) {
            // Use value from playlist first if no value is saved in preferences
            if (null != playlist) {
                mode = playlist.shuffleMode;
            } else if (null != playerService) {
                mode = playerService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * SEQUENTIAL sets the shuffle icon in secondaryColor; SHUFFLE keeps the current icon and tints
     * it primaryColor.
     */
    private void updateShuffleIndicator(final Playlist.ShuffleMode mode)
    {
        ImageButton indicatorView = (ImageButton)findViewById(R.id.indicator_shuffle);
        int tint;
        if (null != indicatorView) {
            switch (mode) {
                case SEQUENTIAL:
                    indicatorView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    // The active mode is tinted primaryColor and the inactive mode secondaryColor.
                    tint = secondaryColor;
                    break;
                case SHUFFLE:
                    tint = primaryColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * OFF shows the repeat icon in secondaryColor; ONE_TRACK switches to the repeat-one icon and
     * ALL_TRACKS to the repeat icon, both ending in primaryColor.
     */
    private void updateRepeatIndicator(final Playlist.RepeatMode mode)
    {
        ImageView indicatorView = (ImageView)findViewById(R.id.indicator_repeat);
        int tint;
        if (null != indicatorView) {
            switch (mode) {
                case OFF:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tint = secondaryColor;
                    break;
                case ONE_TRACK:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tint = primaryColor;
                    break;
                case ALL_TRACKS:
                    indicatorView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    tint = primaryColor;
                    break;
                default:
                    indicatorView.setImageDrawable(getResources().
                        getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            indicatorView.setColorFilter(tint, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Ignores null or empty text. The single Toast is made on first use with empty text and after
     * that only has its text replaced.
     */
    private void showToast(String message)
    {
        if ((null == message) || (0 >= message.length())) return;

        if (null == toast) {
            toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        }
        if (null != toast) {
            toast.setText(message);
            toast.show();
        }
    }

    /////////////////////////////////////////////////////////////////////////////////////////
    // Lifecycle methods
    /////////////////////////////////////////////////////////////////////////////////////////

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    /**
     * Set when the system asks for a retained instance and cleared in onPause.
     */
    private boolean retainingInstance;

    @Override
    public Object onRetainCustomNonConfigurationInstance()
    {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the list position whenever the activity leaves the foreground, so refreshList can
     * scroll back to it.
     */
    @Override
    protected void onPause()
    {
        super.onPause();
        savePosition();

        retainingInstance = false;
    }

    /**
     * Only an expandable playlist is refreshed on return. The manager's recorded status picks the
     * work: EXPANDED expands again from resources, SAVED reloads the saved file with a one-day
     * maximum age, and any other status does nothing.
     */
    @SuppressWarnings("deprecation")
    @Override
    protected void onRestart()
    {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.reset();
            PlaylistStatus thisStatus = Audio500526_PlaylistManager.readStatus(this);
            if (thisStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (thisStatus == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Binds the player and cache services and registers the three receivers, all undone in onStop;
     * the null checks keep a receiver from being registered twice.
     */
    @Override
    protected void onStart()
    {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // Bind to service, to receive status broadcasts and update UI
        if (!serviceBound && !bindRequested) {
            // Marked before binding so a second onStart before the connection does not bind again.
            // BIND_AUTO_CREATE creates the service if it is not running, and the result arrives
            // later in onServiceConnected.
            bindRequested = true;
            Intent startIntent = new Intent("com.Cyrinix.Musics.Songs.audio.action.START", null,
                this, AudioService.class);
            startIntent.
                putExtra("com.Cyrinix.Musics.Songs.extra.PLAYER_TYPE", PlayerType.STREAM.ordinal());
            bindService(startIntent, playerConnection,
                Context.BIND_AUTO_CREATE);
        }

        // Bind to the cache service, for the downloads and the cache sync
        if (!cacheBound) {
            // The cache connection runs startCacheSync when it arrives.
            bindService(new Intent("com.Cyrinix.Musics.Songs.AudioCache.action.START", null,
                this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register player state receiver
        if (null == stateReceiver) {
            // These receivers only hear broadcasts sent through LocalBroadcastManager within this
            // process; each filter lists the actions its receiver handles.
            IntentFilter filter = new IntentFilter(
                "com.Cyrinix.Musics.Songs.broadcast.STATE_CHANGED");
            filter.addAction("com.Cyrinix.Musics.Songs.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.Cyrinix.Musics.Songs.broadcast.POSITION_CHANGED");
            filter.addAction("com.Cyrinix.Musics.Songs.broadcast.TRACK_CHANGED");
            filter.addAction("com.Cyrinix.Musics.Songs.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            stateReceiver = new AudioServiceReceiver();
            if (null != stateReceiver)
            {
                broadcastManager.registerReceiver(stateReceiver,
                    filter);
            }
        }

        // Register ringtone receiver
        if (null == ringtoneReceiver) {
            IntentFilter filter = new IntentFilter(
                "com.Cyrinix.Musics.Songs.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.Cyrinix.Musics.Songs.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver,
                    filter);
            }
        }

        // Register PlaylistManager receiver
        if (null == playlistReceiver) {
            IntentFilter filter = new IntentFilter(
                "com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver,
                    filter);
            }
        }

        // Shows the idle state until the player connection arrives and updatePlayerUi runs again
        // with the service.
        updatePlayerUi();
    }

    /**
     * Saves an expandable playlist the manager has not saved yet, cancels the cache sync, unbinds
     * both services, unregisters the receivers and clears cached views, so the next onStart begins
     * from scratch.
     */
    @Override
    protected void onStop()
    {
        super.onStop();
        if (playlistExpandable && !Audio500526_PlaylistManager.isSaved(this)) {
            savePlaylist();
        }

        if (null != cacheTask) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinding is needed whenever bindService was called, whether or not the connection ever
        // arrived.
        if (serviceBound || bindRequested) {
            // Unbind the player service
            unbindService(playerConnection);
            serviceBound = false;
            bindRequested = false;
        }
        // onStart bound the cache service, whether or not it has stayed connected since
        unbindService(cacheConnection);
        cacheBound = false;
        cacheService = null;

        if (null != stateReceiver) {
            broadcastManager.unregisterReceiver(stateReceiver);
            stateReceiver = null;
        }
        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }
        // Cleared so they are looked up again after the next start.
        titleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override
    protected void onUserLeaveHint()
    {
    }

    private int rotation = -1;

    /////////////////////////////////
    // Player progress
    /////////////////////////////////

    private Runnable progressUpdater = new Runnable() {
        // Copies the service position to the seek bar and current time, then reposts itself a
        // second later only while the service plays, so it stops by itself on pause or stop. A
        // position of -1 shows 0:00.
        @Override
        public final void run()
        {
            if ((null != playerService) && (null != seekBar)) {
                int position = playerService.getCurrentPosition();
                if (-1 != position) {
                    seekBar.setProgress(position);
                    setCurrentTimeText(formatTime(position));
                } else {
                    seekBar.setProgress(position);
                    setCurrentTimeText("0:00");
                }
                if (playerService.isPlaying()) {
                    seekBar.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Formats a time given in milliseconds through TimeFormat.
     */
    private static String formatTime(int millisecs)
    {
        return TimeFormat.format(millisecs);
    }

    /**
     * Looks the view up on first use and keeps it; a missing view is skipped.
     */
    private void setCurrentTimeText(String format)
    {
        if (null == currentTimeView) {
            currentTimeView =
                (TextView)findViewById(R.id.time_current);
        }
        if (null != currentTimeView) currentTimeView.setText(format);
    }

    private void setTotalTimeText(String format)
    {
        if (null == totalTimeView) {
            totalTimeView =
                (TextView)findViewById(R.id.time_total);
        }
        if (null != totalTimeView) totalTimeView.setText(format);
    }

    /**
     * trackTitle is updated even when the view is missing, so saved state and the no_track checks
     * still see the latest text.
     */
    private void setTitleText(String format)
    {
        trackTitle = format;
        if (null == titleView) {
            titleView =
                (TextView)findViewById(R.id.track_title);
        }
        if (null != titleView) titleView.setText(format);
    }


    /////////////////////////////////////////////////////////////////////////
    // Service binding
    /////////////////////////////////////////////////////////////////////////

    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder, refreshes the controls and starts the blink if this
        // playlist is paused. Playlists are then reconciled: a non-empty service playlist that
        // isSameAs the local one is adopted as the activity's instance, and an absent or empty one
        // is replaced by the local playlist; a different non-empty playlist is left untouched.
        // Pending autoplay runs next, then the indicators are refreshed.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            playerService = (AudioService)((ServiceBinder)service).serviceRef.get();
            serviceBound = true;

            updatePlayerUi();

            // If service is paused and current playlist selected, start blinking the time
            if ((null != playerService) && isPlayingCurrentPlaylist() &&
                    (playerService.getState() == AudioService.State.Paused)) {
                startBlink();
            }

            if ((null != playlist) && (null != playerService)) {
                Playlist servicePlaylist = playerService.getPlaylist();
                if ((null != servicePlaylist) &&
                        (0 != servicePlaylist.size())) {
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Share the service's playlist instance
                        playlist = servicePlaylist;
                        // Autoplay is switched off whether the playlist is adopted or handed over;
                        // playback starts only through playTrack.
                        playerService.resumePosition = 0;
                        playerService.setAutoPlay(false); // Do not autoplay

                        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
                        if (null != adapter) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // There is no playlist; transfer the local one to the service.
                    playerService.setPlaylist(playlist);
                    playerService.resumePosition = 0;
                    playerService.setAutoPlay(false);
                }

                // Example: a launch with AutoPlayTrack 3 plays track 3 here, after which the field
                // and the extra are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    // Reset to prevent restart on screen rotation
                    autoPlayTrack = -1;
                    // getIntent() returns the same intent to a recreated activity, so the extra is
                    // removed here.
                    getIntent().removeExtra("AutoPlayTrack");
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }

            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // bindRequested stays set. With BIND_AUTO_CREATE the binding remains registered and
            // the system calls onServiceConnected again, so onStart does not need to rebind; onStop
            // still unbinds it.
            serviceBound = false;
        }
    };

    /**
     * On connect, moves the cache service to the shared cache file, merges this activity's own
     * cache file into it, then starts a cache sync; on disconnect it only records the loss.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            cacheService = (AudioCacheService)((ServiceBinder)service).serviceRef.get();
            cacheBound = true;

            // Switch the service to the shared cache file
            if ("audio_cache.dat".length() > 0) {
                // With a cache map loaded and another non-empty current file, that file is saved
                // and closed before switching; with no current file setCurrent gets true instead
                // of false; with no map loaded it gets false.
                if (null != cacheService.cacheMap) {
                    if (!"audio_cache.dat".equals(cacheService.currentFilename)) {
                        if ((null == cacheService.currentFilename) || (cacheService.currentFilename.length() <= 0)) {
                            cacheService.setCurrent("audio_cache.dat", true);
                        } else {
                            cacheService.saveFile(cacheService.currentFilename);
                            cacheService.closeCache(cacheService.currentFilename);
                            cacheService.setCurrent("audio_cache.dat", false);
                        }
                    }
                } else {
                    cacheService.setCurrent("audio_cache.dat", false);
                }
            }

            // Merge this activity's old cache file into the shared one
            // This activity's own cache file is merged into the shared one and deleted, but only
            // if it is not loaded already and is not the file in use.
            if (("Audio500526_cache.dat".length() > 0)
                    && !AudioCacheService.isCacheLoaded(cacheService, "Audio500526_cache.dat")
                    && !"Audio500526_cache.dat".equals(cacheService.currentFilename)) {
                // The merge runs in AudioCacheLoader, started through the cache service's context
                // with MERGE_AND_DELETE set.
                Intent intent = new Intent(cacheService, AudioCacheLoader.class);
                intent.putExtra("com.Cyrinix.Musics.Songs.extra.FILENAME", "Audio500526_cache.dat");
                intent.putExtra("com.Cyrinix.Musics.Songs.extra.MERGE_AND_DELETE", true);
                cacheService.startService(intent);
            }
            // Runs the sync now if the playlist is already there; otherwise refreshList starts it
            // once the playlist arrives.
            startCacheSync();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className)
        {
            cacheBound = false;
            loadTask = null;
        }
    };

    /////////////////////////////////////////////////////////////////////////
    // AsyncTask members
    /////////////////////////////////////////////////////////////////////////

    final class CacheSyncTask extends AsyncTask<Object, Integer, Boolean> {
        /**
         * Reconciles each playlist track's cache entry with the files on storage and with the
         * player. activity must be set before execute, as startCacheSync does, since
         * doInBackground reads the activity's playlist and cache service through it.
         */
        Audio500526 activity;

        @Override
        protected final void onCancelled() {
        }

        /**
         * Redraws the list only when at least one entry changed and the task was not cancelled.
         */
        @Override
        protected final void onPostExecute(Boolean updated) {
            if (!isCancelled() && updated) {
                if (null != activity.recyclerView) {
                    RecyclerView.Adapter adapter = activity.
                        recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final Boolean doInBackground(Object[] params) {
            boolean updated = false;
            if ((null != activity.playlist) && (null != activity.cacheService)) {
                // Determine if external storage is available
                String state = Environment.getExternalStorageState();
                // Read-only storage still counts, since the sync only checks whether files exist.
                boolean hasExternalStorage = Environment.
                    MEDIA_MOUNTED.equals(state) ||
                    Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);

                // Determine if network is available
                boolean hasNetworkAccess = NetworkUtils.isNetworkAvailable();

                // With a player service the entries are also matched against the playing track;
                // without one only the file checks in the else branch run.
                if (null != activity.playerService) {
                    boolean isThisPlaylistPlaying = activity.
                        playlist.isSameAs(activity.playerService.getPlaylist());
                    AudioItem playingItem;
                    // When the service plays another playlist, playingItem is AudioItem.empty()
                    // and isThisPlaylistPlaying is false, so no row counts as current.
                    if (isThisPlaylistPlaying) {
                        playingItem = activity.playerService.getCurrentItem();
                    } else {
                        playingItem = AudioItem.empty();
                    }

                    int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String key = item.uri;
                            // A row is the current item when its normalized URI equals the playing
                            // item's, ignoring case.
                            boolean isCurrentItem = false;
                            if ((null != playingItem) &&
                                    (null != item.uri) && (null != playingItem.uri)) {
                                String itemUri = AudioItem.
                                        normalizeUri(item.uri);
                                String playingUri = AudioItem.
                                        normalizeUri(playingItem.uri);
                                isCurrentItem = itemUri.
                                    equalsIgnoreCase(playingUri);
                            }
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                // A DOWNLOADED entry not yet marked cached becomes cached if its
                                // file exists and goes back to NONE if not; a cached entry whose
                                // file is gone is marked uncached. Without external storage no
                                // file counts as existing.
                                if (!cacheItem.cached) {
                                    if (cacheItem.state ==
                                            CacheItem.Status.DOWNLOADED) {
                                        // Clear the in-memory cache item if the cached file is missing
                                        boolean cachedFileExists = hasExternalStorage &&
                                                activity.cachedFileExists(cacheItem.fileName);
                                        if (cachedFileExists) {
                                            activity.cacheService.
                                                setCached(key, true);
                                        } else {
                                            activity.cacheService.
                                                setStatus(key, CacheItem.Status.NONE);
                                        }
                                        updated = true;
                                    }
                                } else {
                                    // Clear the in-memory cache item if the cached file is missing
                                    boolean cachedFileExists = hasExternalStorage &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        activity.cacheService.setCached(key, false);
                                        updated = true;
                                    }
                                }
                                CacheItem.Status cacheState = cacheItem.state;
                                // With network access, QUEUED downloads are started again for
                                // downloadable, non-live items.
                                if ((hasNetworkAccess) && (cacheState == CacheItem.Status.QUEUED)) {
                                    // Restart queued downloads if network access has resumed
                                    if (item.isDownloadable()) {
                                        if (!item.type.isLiveStream()) {
                                            activity.cacheService.
                                                downloadFile(item.uri);
                                        }
                                    }
                                } else {
                                    // Items shown as playing that are not the current item are stopped
                                    if (((cacheState == CacheItem.Status.PLAYING) || (cacheState == CacheItem.Status.STREAMING)) &&
                                            (!isThisPlaylistPlaying || !isCurrentItem)) {
                                        // A PLAYING or STREAMING entry that is not the current
                                        // track of the playing playlist is set to STOPPED.
                                        activity.cacheService.
                                            setStatus(key, CacheItem.Status.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // Mirror the player state on the current item
                            if (isThisPlaylistPlaying && isCurrentItem) {
                                // The current track's entry follows the player: STREAMING or
                                // PLAYING while it plays, PAUSED while paused; any other player
                                // state leaves it.
                                if (activity.playerService.isPlaying()) {
                                    if (activity.playerService.isStreaming()) {
                                        activity.cacheService.
                                            setStatus(key, CacheItem.Status.STREAMING);
                                        updated = true;
                                    } else {
                                        activity.cacheService.
                                            setStatus(key, CacheItem.Status.PLAYING);
                                        updated = true;
                                    }
                                } else if (activity.playerService.isPaused()) {
                                    activity.cacheService.
                                        setStatus(key, CacheItem.Status.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a player service only the file existence checks run; the isCancelled
                    // check before each track lets onStop end the loop early.
                    int totalTracks = activity.playlist.size();
                    for (int i = 0; i < totalTracks; i++) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (null != item) {
                            String key = item.uri;
                            if (activity.cacheService.hasItem(key)) {
                                CacheItem cacheItem = activity.cacheService.getItem(key);
                                if (!cacheItem.cached) {

                                    if (cacheItem.state ==
                                            CacheItem.Status.DOWNLOADED) {
                                        // Clear the in-memory cache item if the cached file is missing
                                        boolean cachedFileExists = hasExternalStorage &&
                                                activity.cachedFileExists(cacheItem.fileName);
                                        if (cachedFileExists) {
                                            activity.cacheService.
                                                setCached(key, true);
                                        } else {
                                            activity.cacheService.
                                                setStatus(key, CacheItem.Status.NONE);
                                        }
                                        updated = true;
                                    }
                                } else {
                                    // Clear the in-memory cache item if the cached file is missing
                                    boolean cachedFileExists = hasExternalStorage &&
                                            activity.cachedFileExists(cacheItem.fileName);
                                    if (!cachedFileExists) {
                                        activity.cacheService.setCached(key, false);
                                        updated = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return updated;
        }
    }

    /**
     * True only with a bound cache service, a non-empty file name and a file at the path
     * getCachedFilePath gives.
     */
    private boolean cachedFileExists(String fileName)
    {
        return (null != cacheService) && (null != fileName) && (0 < fileName.length())
            && new File(cacheService.getCachedFilePath(fileName)).exists();
    }

    /**
     * Runs a CacheSyncTask once both the cache service and the playlist are there (once per start:
     * onStop cancels it).
     */
    private void startCacheSync()
    {
        // Called from both refreshList and the cache connection, so the sync starts after
        // whichever of the playlist and the service arrives last.
        if ((null != cacheService) && (null != playlist) && (null == cacheTask)) {
            cacheTask = new CacheSyncTask();
            cacheTask.activity = this;
            cacheTask.execute();
        }
    }

    // The track info task has ended, so nothing is loading any more.
    void resetTrackInfo()
    {
        trackInfoTask = null;
        trackInfoItem = null;
    }

    // A new track info dialog opens at the top.
    void prepareTrackInfo()
    {
        trackInfoScrollY = 0;
    }

    // Drops the last track info dialog, so that the next one builds its views for the new texts.
    void updateTrackInfoViews()
    {
        removeDialog(DIALOG_TRACK_INFO);
    }

    /**
     * Clears the loading state at once, then on the main handler removes the loading dialog, fills
     * the fields from the item and metadata, resets the scroll and shows the info dialog.
     */
    void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (null != handler) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(DIALOG_LOADING_TRACK_INFO);
                    setStreamTrackInfo(item, metadata);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                }
            });
        }
    }

    /**
     * Artist, album and year are cleared so their rows hide, and the description comes from the
     * item. StreamMetadata.empty() is compared by reference. With metadata, a non-empty song title
     * goes under the item title after a blank line, and the status block lists online or offline,
     * current and unique listeners, peak, maximum and bitrate on separate lines.
     */
    private void setStreamTrackInfo(AudioItem item, StreamMetadata metadata)
    {
        String shoutcast;
        if ((null != metadata) && (StreamMetadata.empty() != metadata)) {
            String newline = System.getProperty("line.separator");
            trackInfoTitle = (0 < metadata.getSongTitle().length()) ?
                item.title + newline + newline + metadata.getSongTitle() : item.title;
            shoutcast = getString(metadata.streamStatus != 0 ?
                    R.string.metadata_status_online : R.string.metadata_status_offline)
                + newline
                + getString(R.string.metadata_current_listeners,
                    metadata.currentListeners, metadata.uniqueListeners)
                + newline
                + getString(R.string.metadata_peak_listeners, metadata.peakListeners)
                + newline
                + getString(R.string.metadata_max_listeners, metadata.maxListeners)
                + newline
                + getString(R.string.metadata_bitrate, metadata.bitrate);
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Compared in isNewHtml so the same stream URI is not fetched again; volatile so a write from
     * another thread is seen. Saved as "LastBad7Html".
     */
    volatile String lastBadHtml;
    /**
     * The item whose info is being fetched or waits to be, or null. Saved as "GettingTrackInfo" so
     * a pending request survives recreation.
     */
    AudioItem trackInfoItem;

    /**
     * False for null and for a URI equal to lastBadHtml.
     */
    private boolean isNewHtml(String uri) {
        return (null != uri) && !uri.equals(lastBadHtml);
    }

    /**
     * Asks the manager to load the saved playlist file no older than maxAgeMillis;
     * PlaylistManagerReceiver handles the reply and expands from resources on PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistMgrIntent =
            new Intent("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.action.LOAD", null, this,
                Audio500526_PlaylistManager.class);
        playlistMgrIntent.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILENAME",
            "Audio500526_playlist.json");
        playlistMgrIntent.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS",
            maxAgeMillis);
        startService(playlistMgrIntent);
    }

    /**
     * The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent goes
     * out.
     */
    private void savePlaylist()
    {
        Intent playlistMgrIntent =
            new Intent("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.action.SAVE", null, this,
                Audio500526_PlaylistManager.class);
        playlistMgrIntent.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILENAME",
            "Audio500526_playlist.json");
        Audio500526_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistMgrIntent);
    }

    /**
     * Seeds the manager with an empty playlist carrying the id, kind and current modes, then sends
     * the resource ids of the four track arrays and the save file name. The spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives, or the activity stops.
     */
    private void expandPlaylist()
    {
        Intent expandIntent = new Intent("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio500526_PlaylistManager.class);

        Playlist.Builder builder = new Playlist.Builder(this);
        builder.id = "Audio500526/playlist_938332_413647_500526";
        builder.kind = Playlist.Kind.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.className = getClass().getName();
        Audio500526_PlaylistManager.setCurrentPlaylist(builder.build());

        expandIntent.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILES_RES_ID",
            R.array.Audio500526_track_files);
        expandIntent.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.TITLES_RES_ID",
            R.array.Audio500526_track_titles);
        expandIntent.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
            R.array.Audio500526_track_descriptions);
        expandIntent.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID",
            R.array.Audio500526_track_types);
        expandIntent.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILENAME",
            "Audio500526_playlist.json");
        // Allow the playlist service to save the playlist after expanding
        expandIntent.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
            true);
        startService(expandIntent);

        startRefreshAnimation();
    }

    /**
     * Hands newPlaylist to the service. When the service holds a playlist that differs from the
     * activity's current one, by identity or in any compared field, the handover only happens if
     * the service's playlist isSameAs newPlaylist, and the current index is moved to the playing
     * track. Whenever the service had a playlist, its player state is copied onto newPlaylist.
     */
    private void syncPlaylistWithService(Playlist newPlaylist)
    {
        if ((null != playerService) && (null != newPlaylist)) {
            Playlist servicePlaylist = playerService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.ensureInitialized();
                Playlist current = playlist;
                boolean same = true;
                if (current != servicePlaylist) {
                    if (null != current) {
                        if (!ObjectUtils.equal(servicePlaylist.kind, current.kind)
                                || !ObjectUtils.equal(servicePlaylist.id, current.id)
                                || !ObjectUtils.equal(servicePlaylist.className, current.className)
                                || !ObjectUtils.equal(servicePlaylist.audioFolder, current.audioFolder)
                                || !ObjectUtils.equal(servicePlaylist.shuffleMode, current.shuffleMode)
                                || !ObjectUtils.equal(servicePlaylist.name, current.name)
                                || !ObjectUtils.equal(servicePlaylist.repeatMode, current.repeatMode)
                                || !ObjectUtils.equal(servicePlaylist.source, current.source)
                                || !ObjectUtils.equal(servicePlaylist.items, current.items)
                                || !ObjectUtils.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
                            same = false;
                        }
                    } else {
                        same = false;
                    }
                }
                if (!same) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keep the playing track selected in the new playlist
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's index is kept while its item still matches the service's
                    // current item. Otherwise the current item is searched for in newPlaylist,
                    // first with equals, then by URI ignoring case. Example: the playing track at
                    // index 2 of the old list sits at 5 in the new one, so index becomes 5; no
                    // match leaves -1 and the index unchanged.
                    if ((-1 == index) ||
                            !AudioItem.isSame(servicePlaylist.getItem(index), playerService.getCurrentItem())) {
                        AudioItem currentItem = playerService.getCurrentItem();
                        index = -1;
                        if (null != currentItem) {
                            if (null != newPlaylist.items) {
                                for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                    if (currentItem.equals(newPlaylist.items.get(i))) {
                                        index = i;
                                        break;
                                    }
                                }
                            }
                            if (-1 == index) {
                                String uri = currentItem.uri;
                                if ((null != newPlaylist.items) && (null != uri)) {
                                    for (int i = 0, size = newPlaylist.items.size(); i < size; i++) {
                                        if (uri.equalsIgnoreCase(newPlaylist.items.get(i).uri)) {
                                            index = i;
                                            break;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = playerService.getState();
            }
            playerService.setPlaylist(newPlaylist);
            playerService.resumePosition = 0;
        }
    }

    /**
     * Shows the playlist, creating the adapter the first time, starts a cache sync, scrolls to the
     * saved row, then handles pending autoplay.
     */
    private void refreshList() {
        if (null == recyclerView) return;

        if (null == recyclerView.getAdapter()) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (null != adapter) {
                adapter.setPlaylist(playlist);
            }
        }
        startCacheSync();

        SharedPreferences sp = getPreferences(MODE_PRIVATE);
        if (null != sp) {
            int pos = sp.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(pos);
            }
        }

        // A track can only be played once the player service exists
        if ((null != playlist) && (null != playerService)) {
            // Autoplay only starts when the service is stopped, or paused on another playlist, so
            // a track already playing is not interrupted; the request is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean isThisPlaylistPlaying = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() ||
                    (playerService.isPaused() && !isThisPlaylistPlaying)) {
                    playTrack(autoPlayTrack);
                }
                // Reset to prevent restart on screen rotation
                autoPlayTrack = -1;
                getIntent().removeExtra("AutoPlayTrack");
            } else {
                // Without an index request, autoPlayPending starts track 0 under the same
                // conditions.
                if (!autoPlayPending) return;

                boolean isThisPlaylistPlaying = playlist.isSameAs(playerService.getPlaylist());
                if (playerService.isStopped() ||
                    (playerService.isPaused() && !isThisPlaylistPlaying)) {
                    playTrack(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Selects position in the local playlist, then reads the item from the adapter's playlist;
     * nothing starts without an item and a player service. The service gets the playlist and a
     * PLAY intent for position; if it is not bound yet, the same intent is used to bind it,
     * otherwise the controls are refreshed.
     */
    private void playTrack(int position)
    {
        if (null != playlist) playlist.setCurrentIndex(position);
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem item = null;
        if ((null != adapter) && (null != adapter.playlist)) {
            item = adapter.playlist.getItem(position);
        }
        if ((null != item) && (null != playerService)) {
            playerService.setPlaylist(playlist);
            playerService.resumePosition = 0;
            playerService.setAutoPlay(false);

            final Intent intent = new Intent(playerService.getPlayAction(),
                null, this, playerService.getClass());
            intent.putExtra("com.Cyrinix.Musics.Songs.extra.TRACK_INDEX", position);
            startService(intent);

            // Dropping the cached title view makes updatePlayerUi take the new now-playing text.
            titleView = null;

            if (!serviceBound) {
                // If needed, bind to initially create the service
                bindRequested = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                // Otherwise, update the player UI
                updatePlayerUi();
            }
        }
    }

    /**
     * Fetches the seek bar afresh and does nothing without one. While the service plays this
     * playlist and is prepared, the seek bar maximum is the duration and the progress, times and
     * title come from the service, with -1 shown as 0:00. Otherwise everything resets to the idle
     * no_track state.
     */
    private void updatePlayerUi()
    {
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (null == seekBar) return;

        if ((null != playerService) && isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(true);
            if (playerService.isPrepared()) {
                // Initialize the Seek Bar maximum
                seekBar.setMax(playerService.getDuration());
                // Initialize the title
                if ((null == titleView) || (null == trackTitle) ||
                        trackTitle.equals(getString(R.string.no_track))) {
                    // Replaced only when no title view is cached, no title is known, or it still
                    // shows no_track.
                    setTitleText(playerService.getNowPlayingText());
                }

                String timeText;
                int currentPosition = playerService.getCurrentPosition();
                if (currentPosition != -1) {
                    seekBar.setProgress(currentPosition);
                    timeText = TimeFormat.format(currentPosition);
                } else {
                    seekBar.setProgress(0);
                    timeText = "0:00";
                }
                // Initialize the current time
                setCurrentTimeText(timeText);

                int totalDuration = playerService.getDuration();
                if (totalDuration != -1) {
                    timeText = TimeFormat.format(totalDuration);
                } else {
                    timeText = "0:00";
                }
                // Initialize the total time
                setTotalTimeText(timeText);

                if (playerService.isPlaying()) {
                    // Starts the one-second updater, which keeps reposting itself while playing.
                    seekBar.postDelayed(progressUpdater, 1000L);
                }
            } else {
                seekBar.setProgress(0);
            }

            // Only user drags seek, and only while this playlist is the one playing.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar,
                                              int progress, boolean fromUser) {
                    if (fromUser) {
                        if (null != playerService) {
                            if (isPlayingCurrentPlaylist()) {
                                playerService.seekTo(progress);
                            }
                            setCurrentTimeText(formatTime(progress));
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });

            updatePlayPauseButtons(playerService.isPlaying());
        } else {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTitleText(getString(R.string.no_track));
            stopBlink();

            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (null != adapter) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Posts one tick; the running flag keeps a second call from adding another.
     */
    private void startBlink() {
        if (null != blinkTimer) {
            if (!blinkTimer.running) {
                blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
                blinkTimer.running = true;
            }
        }
    }

    /**
     * Removes the pending tick and shows the time again; it does nothing until currentTimeView has
     * been found.
     */
    private void stopBlink() {
        if ((null != blinkTimer) && (null != currentTimeView)) {
            blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
            blinkTimer.running = false;
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The gate for player updates: true only when the service exists and its playlist isSameAs the
     * local one.
     */
    private boolean isPlayingCurrentPlaylist()
    {
        return (null != playerService) && (null != playlist) &&
            playlist.isSameAs(playerService.getPlaylist());
    }

    /**
     * Exactly one of the play and pause buttons is visible: pause only when playing and the
     * service is on this playlist, play otherwise.
     */
    private void updatePlayPauseButtons(boolean playing)
    {
        if (playing && isPlayingCurrentPlaylist()) {
            if (null == playButton) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (null != playButton) {
                playButton.setVisibility(View.GONE);
            }
            if (null == pauseButton) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (null != pauseButton) {
                pauseButton.setVisibility(View.VISIBLE);
            }
        } else {
            if (null == playButton) {
                playButton = (ImageButton)findViewById(R.id.play);
            }
            if (null != playButton) {
                playButton.setVisibility(View.VISIBLE);
            }
            if (null == pauseButton) {
                pauseButton = (ImageButton)findViewById(R.id.pause);
            }
            if (null != pauseButton) {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

}
