/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step writes its PlaylistStatus both to a
 * field and to a private preferences file, so other components can poll progress through the
 * static readStatus helpers without a service instance. The static currentPlaylist links the
 * actions: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it to a file. CANCEL
 * intents are caught in onStartCommand on the main thread, where they flag the service and the
 * active loader or expander before the worker notices.
 */
package com.mivorio.dev614087.app981877;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540882_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance; getCurrentPlaylist and setCurrentPlaylist expose
   * it to the rest of the package.
   */
  private static Playlist currentPlaylist;
  /**
   * Set on the main thread by onStartCommand and read on the worker thread; nothing in this class
   * clears it, so it holds for the rest of this instance's life.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  /**
   * Assigned on the worker thread but read by onStartCommand and onDestroy on the main thread,
   * hence volatile.
   */
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  /**
   * Mirrors the last value setStatus persisted; broadcasts read this field rather than the
   * preferences.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio540882_PlaylistManager()
  {
    // Names the worker thread that IntentService creates.
    super("Audio540882_PlaylistManager");
  }
  
  static Intent createLoadIntent(Context context, String filename)
  {
    Intent intent = new Intent("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.action.LOAD", null, context, Audio540882_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
    // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
    // onHandleIntent would use its one-day default.
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the playlist only when the read was neither cancelled nor failed and the copy is fresh
   * enough. Otherwise it returns null, and the status becomes STALE, NOT_FOUND or ERROR_LOADING,
   * or stays as it was on a silent cancel.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    // Stored in the field before reading so a CANCEL arriving mid-read can mark this loader
    // cancelled.
    this.loader = new Playlist.PlaylistLoader();
    Playlist playlist = null;
    if (this.loader != null)
    {
      PlaylistStatus errorStatus;
      try
      {
        // Taken before the read, so age is measured from when loading began.
        long now = System.currentTimeMillis();
        this.loader.load(this, filename);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Example: a copy saved 90,000,000 ms ago with the one-day default of 86,400,000 gives
          // STALE; a timestamp later than now gives a negative age, also STALE when a positive max
          // age is set.
          long age = now - this.loader.timestamp;
          // a max age of zero or less accepts a saved copy of any age
          if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
          {
            setStatus(PlaylistStatus.STALE);
            return playlist;
          }
          // currentPlaylist is not set here; onHandleIntent does that only if no cancel is seen
          // afterwards.
          playlist = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(playlist);
        }
        else if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
      }
      catch (FileNotFoundException e)
      {
        errorStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        errorStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(errorStatus);
    }
    return playlist;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
   * the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Must match the file name used by putStatusPref, or readers would never see written statuses.
    SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager", MODE_PRIVATE);
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  private void savePlaylist(Playlist playlist, String filename)
  {
    // A null playlist, null filename or empty filename skips straight to ERROR_SAVING with an
    // error broadcast.
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      // Replaces any loader left from a load; while status is SAVING, onDestroy does not cancel
      // it.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        // Returning here skips the error tail; an IOException instead falls through to
        // ERROR_SAVING.
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }
  
  /**
   * Reads this.status for the STATUS extra, so every caller sets the status first.
   */
  private void broadcastError(String filename, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS", this.status.name());
    if (filename != null) {
      intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    // broadcastManager is only set in onCreate, so broadcasts require the service to be created.
    this.broadcastManager.sendBroadcast(intent);
  }
  
  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.broadcast.PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
    this.broadcastManager.sendBroadcast(intent);
  }
  
  /**
   * Actions and broadcasts start with this prefix; extra keys use a shorter prefix without the
   * Audio540882 segment.
   */
  public static String getActionPrefix()
  {
    return "com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper context)
  {
    // Reads the persisted value, so it works from any component and reflects the latest setStatus
    // by any instance.
    return readStatus(context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and as saving below, since an expand can end in a save.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = readStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }
  
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // Persisted with commit, which writes before returning, so the worker thread blocks until
    // readers can see the new status.
    putStatusPref("STATUS", status);
  }
  
  private void putStatusPref(String key, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager", MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A save in progress is left alone; a pending or running load is stopped by setting its state
    // directly.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.action.LOAD".equals(action))
      {
        // Written first so isLoadingOrExpanding reports true for the whole read.
        setStatus(PlaylistStatus.LOADING);
        String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME");
        // Falls back to one day when the extra is absent.
        long maxAgeMillis = intent.getLongExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist playlist = loadPlaylist(filename, maxAgeMillis);
          // Any cancel marker, including an expander left cancelled by an earlier EXPAND on this
          // instance, sends the result down the CANCELLED_LOADING path.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (playlist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.broadcast.PLAYLIST_LOADED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Set before the broadcast so receivers that call getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = playlist;
              broadcast.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
              broadcast.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
              this.broadcastManager.sendBroadcast(broadcast);
              return;
            }
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Carries the status loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS", this.status.name());
            broadcast.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(broadcast);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        // Reached when the filename extra is null or empty.
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.action.EXPAND".equals(action))
      {
        // Works on currentPlaylist, so a LOAD or setCurrentPlaylist must come first; otherwise
        // this ends in ERROR_EXPANDING with no ids.
        setStatus(PlaylistStatus.EXPANDING);
        Playlist expandedPlaylist = null;
        Playlist playlist = currentPlaylist;
        if (playlist != null)
        {
          String playlistId = playlist.id;
          // Missing ids default to 0, which getStringArray rejects with
          // Resources.NotFoundException, which this method does not catch, so all four ids must be
          // sent.
          int filesResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null filename passes the empty check, since "".equals(null) is false; savePlaylist
          // then rejects it with ERROR_SAVING.
          if ((!"".equals(filename)) && (intent.getBooleanExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          // Checks for a cancel before any resource arrays are read.
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
            return;
          }
          else if (playlist != null)
          {
            Resources resources = getResources();
            if (resources != null)
            {
              // Stored in the field so a CANCEL can stop it while expand runs.
              this.expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
              if (this.expander != null)
              {
                String[] files = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                this.expander.author = playlist.author;
                this.expander.imageUrl = playlist.imageUrl;
                this.expander.description = playlist.description;
                this.expander.copyright = playlist.copyright;
                // The four arrays are passed in parallel, with the playlist's metadata copied onto
                // the expander first.
                expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Checked after expand returns, so a cancelled expand reports CANCELLED_EXPANDING even
          // if build produced a playlist.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (expandedPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(expandedPlaylist);
            if (expandedPlaylist != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaces the shared playlist so a later SAVE writes the expanded version.
              currentPlaylist = expandedPlaylist;
              broadcast.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              this.broadcastManager.sendBroadcast(broadcast);
            }
            if (saveAfterExpanding)
            {
              // The status then moves from EXPANDED to SAVING and on to SAVED or ERROR_SAVING.
              savePlaylist(expandedPlaylist, filename);
              return;
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }
      if ("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.action.SAVE".equals(action))
      {
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME");
        // Saves whatever playlist is current; if none exists, savePlaylist reports ERROR_SAVING.
        savePlaylist(currentPlaylist, filename);
        return;
      }
      if ("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.action.CANCEL".equals(action)) {
        // handled in onStartCommand
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread, so a cancel takes effect even while the worker is busy with an
    // earlier intent; the intent still goes on to super and the queue, where it does nothing.
    if ((intent != null) && ("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      // Asks the system to stop the service, after which onDestroy cancels any loader or expander
      // still pending or running.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
