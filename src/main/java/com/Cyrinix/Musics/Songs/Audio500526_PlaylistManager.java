/*
 * An IntentService that loads, expands and saves playlists on its single worker thread, handling
 * queued intents one at a time. CANCEL is also handled in onStartCommand on the main thread, so it
 * can set flags that the running worker checks while busy with an earlier intent. Progress is kept
 * both in a field and in private SharedPreferences under "STATUS", which lets the static helpers
 * report it to other components. The current playlist lives in a static field: LOAD sets it,
 * EXPAND reads and replaces it, SAVE writes it to a file. Each outcome is announced by a local
 * broadcast.
 */
package com.Cyrinix.Musics.Songs;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio500526_PlaylistManager extends IntentService
{
  private static final String PREFS_NAME = "com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager";
  /**
   * Static, so it outlives a single service instance and can be read by other components; it is
   * set after a successful load or expand, or through setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile because CANCEL sets it on the main thread while the worker thread reads it.
   */
  private volatile boolean cancelled;
  /**
   * The file or expander currently in progress, kept so that cancellation and onDestroy can reach
   * it from another thread.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.Expander playlistExpander;
  /**
   * In-memory copy of the last status; the error broadcasts report its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcastManager;

  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.action.LOAD", null, context, Audio500526_PlaylistManager.class);

    intent.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILENAME", filename);
    // A maximum age of 0 turns off the staleness check, unlike a missing extra, which
    // onHandleIntent treats as one day.
    intent.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

    return intent;
  }

  public Audio500526_PlaylistManager()
  {
    super("Audio500526_PlaylistManager");
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Cancellation acts here, before the intent is queued, because the worker may be busy with the
    // running intent; the queued CANCEL itself does nothing in onHandleIntent.
    if ((intent != null) &&
      ("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;

      if (this.playlistFile != null)
        this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;

      if (this.playlistExpander != null)
        this.playlistExpander.cancel();

      stopSelf();
    }

    return super.onStartCommand(intent, flags, startId);
  }

  /**
   * Returns a playlist only when the file loaded, was not cancelled or failed, and is fresh
   * enough. Otherwise it returns null and sets STALE, NOT_FOUND or ERROR_LOADING; a cancelled or
   * failed load leaves the status as it was.
   */
  private Playlist loadPlaylist(String filename, long maxStaleTimeMillis)
  {
    this.playlistFile = new Playlist.PlaylistFile();

    Playlist playlist = null;
    if (this.playlistFile != null)
      try
      {
        // The time is taken before loading, so the time spent reading does not count toward the
        // playlist's age.
        long now = System.currentTimeMillis();

        this.playlistFile.load(this, filename);
        if ((!this.playlistFile.isCancelled()) && (this.playlistFile.state != Playlist.PlaylistFile.State.FAILED))
        {
          long playlistAge = now - this.playlistFile.timestamp;

          // Example: with a one-day limit, a file saved an hour ago is fresh; a timestamp in the
          // future gives a negative age and counts as stale.
          if ((maxStaleTimeMillis > 0L) && ((playlistAge < 0L) || (playlistAge > maxStaleTimeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            playlist = new Playlist(this.playlistFile, this);

            setStatus(PlaylistStatus.FRESH);
            // AudioService is notified here, before onHandleIntent stores the playlist and sends
            // its broadcast.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
      }
      catch (FileNotFoundException ex)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper cw)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Reading from preferences lets any component see the status without a service instance; a
    // missing key gives UNKNOWN.
    SharedPreferences prefs = cw.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null)
      if (prefs.contains("STATUS"))
        status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return status;
  }

  static boolean isLoading(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus(cw);

    // EXPANDING counts as loading as well as LOADING.
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isExpanding(ContextWrapper cw)
  {
    return readStatus(cw) == PlaylistStatus.EXPANDING;
  }

  /**
   * True while the manager holds a playlist that it is still loading or expanding: the broadcast
   * that ends that work hands the playlist over.
   */
  static boolean hasInstance(ContextWrapper cw)
  {
    return (getCurrentPlaylist() != null) && isLoading(cw);
  }

  static boolean isSaved(ContextWrapper cw)
  {
    return readStatus(cw) == PlaylistStatus.SAVED;
  }

  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();

      if (editor != null)
      {
        editor.putString("STATUS", status.name());
        // commit writes synchronously, so the status can be read through readStatus as soon as
        // this returns.
        editor.commit();
      }
    }
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  private void broadcastError(String filename, String playlistID)
  {
    Intent broadcast = new Intent();

    broadcast.setAction("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // The status name tells receivers which failure occurred; the filename and id are added only
    // when known.
    broadcast.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null)
      broadcast.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILENAME", filename);
    if (playlistID != null)
      broadcast.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.PLAYLIST_ID", playlistID);
    this.broadcastManager.sendBroadcast(broadcast);
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();

      if ("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.action.LOAD".equals(action))
      {
        // LOADING is stored before any work, so isLoading reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILENAME");

        long maxStaleTimeMillis = intent.getLongExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);

          if ((filename != null) && (!"".equals(filename)))
          {
            Playlist playlist = loadPlaylist(filename, maxStaleTimeMillis);

          // Cancellation wins over the result: even a loaded playlist is discarded and
          // CANCELLED_LOADING is reported.
          if ((this.cancelled) || ((this.playlistFile != null) && (this.playlistFile.isCancelled())) || ((this.playlistExpander != null) && (this.playlistExpander.isCancelled())))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (playlist != null)
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();

              broadcast.setAction("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // The playlist is stored before the broadcast is sent, so receivers can fetch it
              // with getCurrentPlaylist.
              setCurrentPlaylist(playlist);
              broadcast.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
          }
          else
          {
            Intent broadcast = new Intent();

            broadcast.setAction("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // The status holds the reason for the failed load, set by loadPlaylist.
            broadcast.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
          }
        }
        else
        {
          // A missing or empty filename is reported as a loading error.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }
      }
      else if ("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);

        // EXPAND works on the current playlist, so a LOAD or setCurrentPlaylist must come first;
        // otherwise ERROR_EXPANDING is reported with no id.
        Playlist unexpandedPlaylist = getCurrentPlaylist();

        if (unexpandedPlaylist != null)
        {
          String playlistID = unexpandedPlaylist.id;
          // All four array resource ids must be supplied, since each is looked up with
          // getStringArray.
          int filesResId = intent.getIntExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

          int trackTypesResId = intent.getIntExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILENAME");
          // A null filename passes the empty-string test; savePlaylist then rejects it and reports
          // ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && (intent.getBooleanExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          Playlist expandedPlaylist = null;

          // A cancel that arrived before expansion started skips the work.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, unexpandedPlaylist.id);
          }
          else if (unexpandedPlaylist != null)
          {
            Resources res = getResources();

            if (res != null)
            {
              this.playlistExpander = new Playlist.Expander(unexpandedPlaylist.id, unexpandedPlaylist.name);

              if (this.playlistExpander != null)
              {
                String[] files = res.getStringArray(filesResId);
                String[] titles = res.getStringArray(titlesResId);
                String[] descriptions = res.getStringArray(descriptionsResId);

                String[] trackTypes = res.getStringArray(trackTypesResId);

                // The expanded playlist carries over the options, extras, settings and metadata of
                // the unexpanded one.
                this.playlistExpander.options = unexpandedPlaylist.options;
                this.playlistExpander.extras = unexpandedPlaylist.extras;
                this.playlistExpander.settings = unexpandedPlaylist.settings;
                this.playlistExpander.metadata = unexpandedPlaylist.metadata;
                expandedPlaylist = this.playlistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }

          // Expander cancellation is checked after expand returns, so a cancelled expansion is
          // reported even if it built a playlist.
          if ((this.playlistExpander != null) && (this.playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistID);
          }
          else if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);

            // AudioService is notified before the playlist replaces the current one and before the
            // broadcast.
            AudioService.onPlaylistExpanded(expandedPlaylist);

            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();

              broadcast.setAction("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              setCurrentPlaylist(expandedPlaylist);
              broadcast.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            // Saving runs on the same worker thread after the broadcast, moving the status from
            // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
            if (saveAfterExpanding)
              savePlaylist(expandedPlaylist, filename);
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistID);
          }
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if ("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        // Saves whatever playlist is current; a null playlist or a missing filename ends in
        // ERROR_SAVING.
        savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILENAME"));
      }
      else if ("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.action.CANCEL".equals(action));
    }
  }

  static boolean isSaving(ContextWrapper cw)
  {
    PlaylistStatus status = readStatus(cw);

    // EXPANDING also counts, since an expansion can end with a save.
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  /**
   * Writes the playlist to app-private storage, replacing any existing file of that name.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.playlistFile = new Playlist.PlaylistFile(playlist);

      if (this.playlistFile == null)
        return;

      try
      {
        DataOutputStream out = null;
        try
        {
          this.playlistFile.state = Playlist.PlaylistFile.State.SAVING;
          out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, Context.MODE_PRIVATE)));
          this.playlistFile.write(out);
          this.playlistFile.state = Playlist.PlaylistFile.State.DONE;
        }
        catch (IOException ex)
        {
          this.playlistFile.state = Playlist.PlaylistFile.State.FAILED;

          // Rethrown after the file is marked FAILED, so the outer catch skips the success path
          // and ERROR_SAVING is reported.
          throw ex;
        }
        finally
        {
          // close sits in a nested finally, so it still runs if flush throws.
          if (out != null)
          {
            try
            {
              out.flush();
            }
            finally
            {
              out.close();
            }
          }
        }

        // Reached only when writing, flushing and closing all succeeded.
        setStatus(PlaylistStatus.SAVED);

        Intent broadcast = new Intent();

        broadcast.setAction("com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.Cyrinix.Musics.Songs.PlaylistManager.extra.FILENAME", filename);
        this.broadcastManager.sendBroadcast(broadcast);
        return;
      }
      catch (IOException ex)
      {
        ex.printStackTrace();
      }
    }

    // Reached on invalid input or when writing failed
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  public static String getActionPrefix()
  {
    // The shared start of every action and broadcast string used by this service.
    return "com.Cyrinix.Musics.Songs.Audio500526.PlaylistManager.";
  }

  @Override
  public void onDestroy()
  {
    // Marks an unfinished load or save as cancelled; this is skipped while the status is SAVING,
    // so a save in progress is left unmarked.
    if ((this.status != PlaylistStatus.SAVING) && (this.playlistFile != null) && ((this.playlistFile.state == Playlist.PlaylistFile.State.LOADING) || (this.playlistFile.state == Playlist.PlaylistFile.State.SAVING)))
    {
      this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
    }

    // An expansion that is still pending or running is cancelled when the service goes away.
    if ((this.playlistExpander != null) && ((this.playlistExpander.state == Playlist.Expander.State.PENDING) || (this.playlistExpander.state == Playlist.Expander.State.RUNNING)))
    {
      this.playlistExpander.cancel();
    }

    super.onDestroy();
  }
}
