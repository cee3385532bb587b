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

/**
 * IntentService that handles LOAD, EXPAND and SAVE intents one at a time on a worker thread.
 * Progress is kept in a status preference that other components can poll, and results go out as
 * local broadcasts.
 */
public class Audio540882_PlaylistManager
  extends IntentService
{
  /**
   * Static so the loaded or expanded playlist outlives this service instance. EXPAND reads it and
   * SAVE writes it.
   */
  private static Playlist currentPlaylist;
  /**
   * Written by onStartCommand on the main thread and read on the worker thread, hence volatile.
   */
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio540882_PlaylistManager()
  {
    super("Audio540882_PlaylistManager");
  }
  
  /**
   * Sets a max age of 0, so loadPlaylist accepts a saved copy of any age. Without this extra,
   * onHandleIntent falls back to one day (86400000 ms).
   */
  static Intent createLoadIntent(Context paramContext, String paramString)
  {
    Intent localIntent = new Intent("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.action.LOAD", null, paramContext, Audio540882_PlaylistManager.class);
    localIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", paramString);
    localIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return localIntent;
  }
  
  /**
   * Returns the playlist only when the read was neither cancelled nor failed and the copy is fresh
   * enough. Otherwise it returns null, and the status becomes STALE, NOT_FOUND or ERROR_LOADING,
   * or stays as it was on a silent cancel.
   */
  private Playlist loadPlaylist(String paramString, long paramLong)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist localObject = null;
    if (this.loader != null)
    {
      PlaylistStatus localLoadStatus;
      try
      {
        long now = System.currentTimeMillis();
        this.loader.load(this, paramString);
        if ((!this.loader.isCancelled()) && (!this.loader.hasFailed()))
        {
          // Age is now minus the saved timestamp. For example, now 1,000,000 and timestamp 400,000
          // gives 600,000 ms. A negative age, from a timestamp in the future, counts as stale when
          // a max age is set.
          long age = now - this.loader.timestamp;
          // a max age of zero or less accepts a saved copy of any age
          if ((paramLong > 0L) && ((age < 0L) || (age > paramLong)))
          {
            setStatus(PlaylistStatus.STALE);
            return localObject;
          }
          localObject = this.loader.createPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
          AudioService.onPlaylistLoaded(localObject);
        }
        else if (this.loader.hasFailed()) {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return localObject;
      }
      catch (FileNotFoundException localFileNotFoundException)
      {
        localLoadStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
        localLoadStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(localLoadStatus);
    }
    return localObject;
  }
  
  /**
   * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException if
   * the stored string is not a PlaylistStatus name.
   */
  static PlaylistStatus readStatus(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences localSharedPreferences = paramContextWrapper.getSharedPreferences("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager", MODE_PRIVATE);
    if ((localSharedPreferences != null) && (localSharedPreferences.contains("STATUS"))) {
      status = PlaylistStatus.valueOf(localSharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return status;
  }
  
  /**
   * A null playlist or a null or empty filename skips the write and goes straight to ERROR_SAVING.
   * An IOException falls through to the same error path.
   */
  private void savePlaylist(Playlist paramPlaylist, String paramString)
  {
    if ((paramPlaylist != null) && (paramString != null) && (!"".equals(paramString)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(paramPlaylist);
      if (this.loader == null) {
        return;
      }
      try
      {
        this.loader.save(this, paramString);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(paramString);
        return;
      }
      catch (IOException localIOException)
      {
        localIOException.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(paramString, null);
  }
  
  /**
   * Carries the current status name so receivers can tell which stage failed. Filename and
   * playlist id are added only when non-null.
   */
  private void broadcastError(String paramString1, String paramString2)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.broadcast.ERROR");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS", this.status.name());
    if (paramString1 != null) {
      localIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", paramString1);
    }
    if (paramString2 != null) {
      localIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", paramString2);
    }
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  private void broadcastPlaylistSaved(String paramString)
  {
    Intent localIntent = new Intent();
    localIntent.setAction("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.broadcast.PLAYLIST_SAVED");
    localIntent.addCategory("android.intent.category.DEFAULT");
    localIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", paramString);
    this.broadcastManager.sendBroadcast(localIntent);
  }
  
  public static String getActionPrefix()
  {
    return "com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.";
  }
  
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper paramContextWrapper)
  {
    return readStatus(paramContextWrapper) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * EXPANDING counts as loading here and as saving below, since an expand can end in a save.
   */
  static boolean isLoadingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localLoadStatus = readStatus(paramContextWrapper);
    return (localLoadStatus == PlaylistStatus.LOADING) || (localLoadStatus == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSavingOrExpanding(ContextWrapper paramContextWrapper)
  {
    PlaylistStatus localLoadStatus = readStatus(paramContextWrapper);
    return (localLoadStatus == PlaylistStatus.SAVING) || (localLoadStatus == PlaylistStatus.EXPANDING);
  }
  
  static void setCurrentPlaylist(Playlist paramPlaylist)
  {
    currentPlaylist = paramPlaylist;
  }
  
  /**
   * Keeps the field and the stored preference in step. The static is* helpers read only the
   * preference.
   */
  private void setStatus(PlaylistStatus paramLoadStatus)
  {
    this.status = paramLoadStatus;
    putStatusPref("STATUS", paramLoadStatus);
  }
  
  private void putStatusPref(String paramString, PlaylistStatus paramLoadStatus)
  {
    SharedPreferences localSharedPreferences = getSharedPreferences("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager", MODE_PRIVATE);
    if (localSharedPreferences != null)
    {
      SharedPreferences.Editor localEditor = localSharedPreferences.edit();
      if (localEditor != null)
      {
        localEditor.putString(paramString, paramLoadStatus.name());
        // commit writes synchronously, so a readStatus right after setStatus already sees the new
        // value.
        localEditor.commit();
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
    // On destroy, an active load or save is marked cancelled, but the loader is left alone while
    // status is SAVING.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning()))) {
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning()))) {
      this.expander.cancel();
    }
    super.onDestroy();
  }
  
  /**
   * LOAD, EXPAND and SAVE each end by setting a status and sending a broadcast. A queued CANCEL
   * does nothing here because onStartCommand has already acted on it.
   */
  @Override
  protected void onHandleIntent(Intent paramIntent)
  {
    if (paramIntent != null)
    {
      String action = paramIntent.getAction();
      if ("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.action.LOAD".equals(action))
      {
        setStatus(PlaylistStatus.LOADING);
        String filename = paramIntent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME");
        // The one-day default applies only when the sender omits the extra.
        long maxAgeMillis = paramIntent.getLongExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
        if ((filename != null) && (!"".equals(filename)))
        {
          Playlist localPlaylist3 = loadPlaylist(filename, maxAgeMillis);
          // Cancellation is checked after the load returns, so a cancelled load reports
          // CANCELLED_LOADING even if a playlist was read.
          if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
          {
            if (localPlaylist3 != null)
            {
              Intent localIntent52 = new Intent();
              localIntent52.setAction("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.broadcast.PLAYLIST_LOADED");
              localIntent52.addCategory("android.intent.category.DEFAULT");
              // Replaced before the broadcast so receivers calling getCurrentPlaylist see the new
              // playlist.
              currentPlaylist = localPlaylist3;
              localIntent52.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
              localIntent52.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", localPlaylist3.id);
              this.broadcastManager.sendBroadcast(localIntent52);
              return;
            }
            Intent localIntent23 = new Intent();
            localIntent23.setAction("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            localIntent23.addCategory("android.intent.category.DEFAULT");
            localIntent23.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS", this.status.name());
            localIntent23.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
            this.broadcastManager.sendBroadcast(localIntent23);
            return;
          }
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
          return;
        }
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      if ("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.action.EXPAND".equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist localPlaylist = null;
        Playlist localPlaylist1 = currentPlaylist;
        if (localPlaylist1 != null)
        {
          String playlistId = localPlaylist1.id;
          // Each id defaults to 0, which is not a valid resource id, so all four extras must be
          // supplied for getStringArray to succeed.
          int filesResId = paramIntent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILES_RES_ID", 0);
          int titlesResId = paramIntent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TITLES_RES_ID", 0);
          int descriptionsResId = paramIntent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int trackTypesResId = paramIntent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
          String filename = paramIntent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME");
          boolean saveAfterExpanding = false;
          // A null filename still passes this test; savePlaylist then reports ERROR_SAVING.
          if ((!"".equals(filename)) && (paramIntent.getBooleanExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
            saveAfterExpanding = true;
          }
          if (this.cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, localPlaylist1.id);
            return;
          }
          else if (localPlaylist1 != null)
          {
            Resources localResources = getResources();
            if (localResources != null)
            {
              this.expander = new Playlist.PlaylistExpander(localPlaylist1.id, localPlaylist1.title);
              if (this.expander != null)
              {
                String[] files = localResources.getStringArray(filesResId);
                String[] titles = localResources.getStringArray(titlesResId);
                String[] descriptions = localResources.getStringArray(descriptionsResId);
                String[] trackTypes = localResources.getStringArray(trackTypesResId);
                Playlist.PlaylistExpander localPlaylistExpander = this.expander;
                localPlaylistExpander.author = localPlaylist1.author;
                localPlaylistExpander.imageUrl = localPlaylist1.imageUrl;
                localPlaylistExpander.description = localPlaylist1.description;
                localPlaylistExpander.copyright = localPlaylist1.copyright;
                localPlaylist = localPlaylistExpander.expand(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // A cancelled expander wins over a playlist that was already built.
          if ((this.expander != null) && (this.expander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }
          if (localPlaylist != null)
          {
            setStatus(PlaylistStatus.EXPANDED);
            AudioService.onPlaylistExpanded(localPlaylist);
            if (localPlaylist != null)
            {
              Intent localIntent11 = new Intent();
              localIntent11.setAction("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              localIntent11.addCategory("android.intent.category.DEFAULT");
              currentPlaylist = localPlaylist;
              localIntent11.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", localPlaylist.id);
              this.broadcastManager.sendBroadcast(localIntent11);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(localPlaylist, filename);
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
        // savePlaylist sets SAVING again and then SAVED or ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = paramIntent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME");
        savePlaylist(currentPlaylist, filename);
        return;
      }
      if ("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.action.CANCEL".equals(action)) {
        ;
      }
    }
  }
  
  @Override
  public int onStartCommand(Intent paramIntent, int paramInt1, int paramInt2)
  {
    // CANCEL is acted on here on the main thread so it can reach a load or expand already running.
    // The intent is still passed to super and queued.
    if ((paramIntent != null) && ("com.mivorio.dev614087.app981877.Audio540882.PlaylistManager.action.CANCEL".equals(paramIntent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null) {
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (this.expander != null) {
        this.expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(paramIntent, paramInt1, paramInt2);
  }
}
