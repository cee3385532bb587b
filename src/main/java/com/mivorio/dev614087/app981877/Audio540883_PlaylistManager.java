/*
 * Runs playlist work on the IntentService worker thread: loading from a file, expanding the loaded
 * playlist with string-array resources, and saving it. Each step records a PlaylistStatus through
 * setStatus, which keeps it in a field and also commits it to SharedPreferences, so the static
 * readStatus and is* helpers can query it from other components. Results go out as local
 * broadcasts, and the static sharedPlaylist carries a playlist from one step to the next. A load
 * or expand must therefore run before expand or save, because both read sharedPlaylist. A cancel
 * intent is handled on the main thread in onStartCommand, which sets flags that the worker checks
 * after loading or expanding.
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
import java.util.concurrent.TimeUnit;

/**
 * IntentService handles one intent at a time on a single worker thread, so load, expand and save
 * never overlap in one instance. The volatile fields exist because onStartCommand and onDestroy
 * touch them from the main thread.
 */
public class Audio540883_PlaylistManager extends IntentService {
    // prefix of the actions and broadcast actions
    private static final String ACTION_PREFIX =
        "com.mivorio.dev614087.app981877.Audio540883.PlaylistManager.";
    // broadcast actions and extras
    private static final String BROADCAST_ACTION_PREFIX =
        ACTION_PREFIX + "broadcast.";
    /**
     * Broadcast actions all start with ACTION_PREFIX + "broadcast.", so a receiver can filter on
     * them with the prefix from getActionPrefix.
     */
    private static final String BROADCAST_ACTION_PLAYLIST_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ACTION_PLAYLIST_EXPANDED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_EXPANDED";
    private static final String BROADCAST_ACTION_PLAYLIST_SAVED =
        BROADCAST_ACTION_PREFIX + "PLAYLIST_SAVED";
    private static final String BROADCAST_ACTION_ERROR =
        BROADCAST_ACTION_PREFIX + "ERROR";
    /**
     * Extra keys use a prefix without the "Audio540883." segment, so receivers must use these
     * exact strings rather than building keys from ACTION_PREFIX.
     */
    private static final String BROADCAST_EXTRA_STATUS =
        "com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS";
    private static final String BROADCAST_EXTRA_FILENAME =
        "com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME";
    private static final String BROADCAST_EXTRA_PLAYLIST_ID =
        "com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID";
    private static final String SHARED_PREFS_FILENAME =
        "com.mivorio.dev614087.app981877.Audio540883.PlaylistManager";
    /**
     * The value stored under this key is a PlaylistStatus constant name, written by saveStatus and
     * parsed back by readStatus.
     */
    private static final String SHARED_PREFS_KEY_STATUS =
        "STATUS";

    private static final String ACTION_LOAD =
        ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND =
        ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE =
        ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL =
        ACTION_PREFIX + "action.CANCEL";
    private static final String EXTRA_PREFIX =
        "com.mivorio.dev614087.app981877.PlaylistManager.extra.";
    private static final String EXTRA_MAX_AGE_MILLISECS =
        EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_FILENAME =
        EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_FILES_RES_ID =
        EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID =
        EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID =
        EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID =
        EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
        EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * Used only when a load intent has no max-age extra; it equals 86400000 ms.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS =
        TimeUnit.DAYS.toMillis(1);
    /**
     * Static, so it outlives the service instance, which is destroyed once its queue is empty.
     * Successful loads and expands replace it, and expand and save take their input from it.
     */
    private static Playlist sharedPlaylist; // hold a reference for in-memory sharing
    /**
     * A load and a save each replace this with a new loader; it stays in the field so the main
     * thread can mark it cancelled.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Last status set on this instance; broadcasts copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Only onStartCommand writes this, and only to true. After a cancel, every later load or
     * expand in the same instance takes its cancelled branch.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;

    public Audio540883_PlaylistManager() {
        // The string names the worker thread that IntentService creates.
        super("Audio540883_PlaylistManager");
    }

    /**
     * The 0 max age turns off the staleness check, because loadPlaylist compares ages only when
     * maxAgeMilliSecs > 0.
     */
    static Intent createLoadIntent(Context callContext, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null,
                                   callContext,
                                   Audio540883_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // accept a saved playlist of any age
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    // do the loading in the worker thread 
    private Playlist loadPlaylist(String filename,
                                  long maxAgeMilliSecs) {
        // instantiate the loader
        loader =
            new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if(loader != null) {
            try {
                // now is taken before the load, so the age is measured from when loading began.
                final long now = System.currentTimeMillis();
                // load the playlist
                loader.load(this,
                            filename);
                // if the loader was neither cancelled nor failed
                if((!loader.isCancelled()) &&
                   (!loader.hasFailed())) {
                    // Example: with maxAgeMilliSecs 86400000 and an age of 90000000, STALE is set
                    // and null is returned. An age of 3600000 takes the else branch. A negative
                    // age, meaning a timestamp later than now, also counts as stale.
                    final long age = now - loader.timestamp;
                    if((maxAgeMilliSecs > 0) &&
                       ((age < 0) ||
                        (age > maxAgeMilliSecs))) {
                        // If the loader was cancelled, neither branch runs: status stays as the
                        // caller set it, and null is returned.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // A Playlist is built only for a fresh result. A stale read still finished
                        // the file I/O but produces nothing.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // provide the loaded playlist to the AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if(loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException fnf) {
                // This catch comes before the IOException catch because FileNotFoundException is a
                // subclass of IOException. That keeps a missing file apart as NOT_FOUND.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        // The result is null for a stale, failed, cancelled or missing file; onHandleIntent treats
        // null as "not loaded".
        return playlist;
    }
    
    /**
     * Reads the stored status rather than the volatile field, so callers in other components see
     * the last status written, even after the service is gone. A stored name that is not a
     * PlaylistStatus constant makes valueOf throw.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is the answer when the key has never been written.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
            context.getSharedPreferences(SHARED_PREFS_FILENAME,
                                         Context.MODE_PRIVATE);
        if((preferences != null) &&
           preferences.contains(SHARED_PREFS_KEY_STATUS)) {
            status =
                PlaylistStatus.
                    valueOf(preferences.getString(SHARED_PREFS_KEY_STATUS,
                                                  PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Every action and broadcast action of this service starts with this string.
     */
    public static String getActionPrefix() {
       return ACTION_PREFIX;
    }

    // makes the playlist available to any component within the same process
    static void setSharedPlaylist(Playlist playlist) {
        // onHandleIntent sets this before sending the PLAYLIST_LOADED or PLAYLIST_EXPANDED
        // broadcast, so a receiver calling getSharedPlaylist sees the new playlist.
        sharedPlaylist = playlist;
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * These checks use the stored status, so they work without a live service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return (readStatus(context) ==
                    PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        // The broadcast manager is obtained in onCreate, which runs before any onHandleIntent, so
        // every broadcast helper has a non-null manager.
        super.onCreate();

        // get a local broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While SAVING, the loader field holds the saving loader built by savePlaylist, so it is
        // not marked cancelled. The expander is cancelled in either case.
        if((status != PlaylistStatus.SAVING) &&
                (loader != null) &&
                (loader.isPending() ||
                 loader.isRunning())) {
            // The loader is cancelled by writing its state directly; the expander has a cancel
            // method instead.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if((expander != null) &&
                (expander.isPending() ||
                 expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    private void setStatus(PlaylistStatus newStatus) {
        // The field is updated first, then the value is persisted. commit is synchronous, so the
        // stored value is visible to readStatus once setStatus returns.
        status = newStatus;
        saveStatus(SHARED_PREFS_KEY_STATUS,
                   newStatus);
    }

    private void saveStatus(String key,
                            PlaylistStatus status) {
        SharedPreferences preferences =
            getSharedPreferences(SHARED_PREFS_FILENAME,
                                 Context.MODE_PRIVATE);
        if(preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(key,
                                status.name());
                editor.commit();
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent,
                              int flags,
                              int startId) {
        // onStartCommand runs on the main thread before the intent is queued, so a cancel takes
        // effect while a long load or expand is still running on the worker.
        if((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if(loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if(expander != null) {
                expander.cancel();
            }
            // stop the service
            stopSelf();
        }
        // The super call queues the intent for onHandleIntent, including a cancel intent, which is
        // then ignored there.
        return super.onStartCommand(intent,
                                    flags,
                                    startId);
    }

    // handle the intents in the worker thread 
    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
            if(ACTION_LOAD.equals(action)) {
                // LOADING is stored before the filename is checked, so an empty filename still
                // goes LOADING then ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);
                // get args from the intent
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An intent from createLoadIntent carries 0, which means any age; an intent
                // without the extra gets the one-day default.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                                                                 DEFAULT_MAX_AGE_MILLISECS);
                if((filename != null) &&
                   !"".equals(filename)) {
                    // load the playlist
                    final Playlist playlist = 
                        loadPlaylist(filename,
                                     maxAgeMilliSecs);
                    // if neither the service, the loader nor the expander was cancelled
                    if(!cancelled &&
                       ((loader == null) ||
                        !loader.isCancelled()) &&
                       ((expander == null) ||
                        !expander.isCancelled())) {
                        // if a loaded playlist was found
                        if(playlist != null) {
                            if(playlist != null) {
                                // send a local broadcast
                                Intent completedIntent = new Intent();
                                completedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
                                completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is set before the broadcast is sent, so
                                // receivers reading getSharedPlaylist see this playlist.
                                setSharedPlaylist(playlist);
                                completedIntent.putExtra(BROADCAST_EXTRA_FILENAME,
                                                         filename);
                                completedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                                         playlist.id);
                                broadcastManager.sendBroadcast(completedIntent);
                            }
                        } else {
                            // send a local broadcast
                            Intent completedIntent = new Intent();
                            completedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Carries whatever status loadPlaylist left, such as STALE, NOT_FOUND
                            // or ERROR_LOADING, so receivers can tell these outcomes apart.
                            completedIntent.putExtra(BROADCAST_EXTRA_STATUS,
                                                     status.name());
                            completedIntent.putExtra(BROADCAST_EXTRA_FILENAME,
                                                     filename);
                            broadcastManager.sendBroadcast(completedIntent);
                        }
                    } else {
                        // Overwrites any status loadPlaylist set, so the broadcast reports
                        // CANCELLED_LOADING.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        // send a local broadcast
                        Intent completedIntent = new Intent();
                        completedIntent.setAction(BROADCAST_ACTION_ERROR);
                        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        completedIntent.putExtra(BROADCAST_EXTRA_STATUS,
                                                 status.name());
                        completedIntent.putExtra(BROADCAST_EXTRA_FILENAME,
                                                 filename);
                        broadcastManager.sendBroadcast(completedIntent);
                    }
                } else {
                    // Reached for a null or empty filename; no load is attempted.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // send a local broadcast
                    broadcastError(filename,
                                   null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // get the shared, already-loaded playlist
                final Playlist sourcePlaylist = sharedPlaylist;
                if(sourcePlaylist != null) {
                    // get the playlist's id
                    final String playlistId = sourcePlaylist.id;
                    // get the list resource ids from the intent
                    final int filesResId =
                        intent.getIntExtra(EXTRA_FILES_RES_ID,
                                           0);
                    final int titlesResId =
                        intent.getIntExtra(EXTRA_TITLES_RES_ID,
                                           0);
                    final int descriptionsResId =
                        intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,
                                           0);
                    final int trackTypesResId =
                        intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,
                                           0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off even when the flag is set; the flag
                    // defaults to false.
                    final boolean saveAfterExpanding =
                            (!"".equals(filename) &&
                             intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
                                                    false));
                    Playlist playlist = null;
                    // Checked before any resource is read, so an earlier cancel skips the
                    // expansion work.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // send a local broadcast with the playlist id
                        broadcastError(null,
                                       sourcePlaylist.id);
                        return;
                    } else if(sourcePlaylist != null) {
                        // expand the file list to a playlist
                        // get the resources
                        final Resources resources = getResources();
                        if(resources != null) {
                            // instantiate the expander
                            expander =
                                new Playlist.PlaylistExpander(sourcePlaylist.id,
                                                              sourcePlaylist.title);
                            if(expander != null) {
                                // read the resources
                                final String[] filesList = resources.getStringArray(filesResId);
                                final String[] titlesList = resources.getStringArray(titlesResId);
                                final String[] descriptionsList = resources.getStringArray(descriptionsResId);
                                final String[] trackTypesList = resources.getStringArray(trackTypesResId);
                                // share the data
                                expander.author = sourcePlaylist.author;
                                expander.link = sourcePlaylist.link;
                                expander.description = sourcePlaylist.description;
                                expander.imageUrl = sourcePlaylist.imageUrl;
                                // expand and build the playlist
                                playlist =
                                    expander.expand(filesList,
                                                    titlesList,
                                                    descriptionsList,
                                                    trackTypesList).build();
                            }
                        }
                    }
                    // if the expander was cancelled
                    if((expander != null) &&
                       expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // send a local broadcast with the playlist id
                        broadcastError(null,
                                       playlistId);
                        return;
                    }
                    if(playlist != null) {
                        // EXPANDED is recorded before any save. savePlaylist then moves the status
                        // to SAVING and then to SAVED or ERROR_SAVING.
                        setStatus(PlaylistStatus.EXPANDED);
                        // send the expanded playlist to the AudioService
                        AudioService.onPlaylistExpanded(playlist);
                        if(playlist != null) {
                            // send a local broadcast
                            Intent completedIntent = new Intent();
                            completedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
                            completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one, so a later
                            // ACTION_SAVE writes the expanded list.
                            setSharedPlaylist(playlist);
                            // pass the expanded playlist id
                            completedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                                     playlist.id);
                            broadcastManager.sendBroadcast(completedIntent);
                        }
                        // The save runs in the same worker call after the broadcast, so receivers
                        // get PLAYLIST_EXPANDED before PLAYLIST_SAVED or ERROR.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist,
                                         filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        // send a local broadcast with the playlist id
                        broadcastError(null,
                                       playlistId);
                    }
                } else {
                    // Reached when nothing has been loaded or expanded yet, so sharedPlaylist is
                    // null.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // send a local broadcast
                    broadcastError(null,
                                   null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever sharedPlaylist holds. If it is null, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(sharedPlaylist,
                             intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    // save the playlist in the worker thread
    private void savePlaylist(Playlist playlist,
                              String filename) {
        // if we have a playlist and filename
        if((playlist != null) &&
           (filename != null) &&
           !"".equals(filename)) {
            // A new loader wraps the playlist for writing and replaces the loader field, which
            // onDestroy then leaves alone while SAVING.
            setStatus(PlaylistStatus.SAVING);
            loader = 
                new Playlist.PlaylistLoader(playlist);
            // if the loader was not created
            if(loader == null) {
                return;
            }
            try {
                // save the playlist
                loader.save(this,
                            filename);
                // SAVED is stored only after save returns without an IOException.
                setStatus(PlaylistStatus.SAVED);
                // send a local broadcast
                broadcastSaved(filename);
                return;
            } catch(IOException ioe) {
                ioe.printStackTrace();
            }
        }
        // Reached for a null playlist, a null or empty filename, or a failed write.
        setStatus(PlaylistStatus.ERROR_SAVING);
        // send a local broadcast
        broadcastError(filename,
                               null);
    }

    // send a basic errored-out broadcast
    private void broadcastError(String filename,
                               String playlistId) {
        Intent completedIntent = new Intent();
        completedIntent.setAction(BROADCAST_ACTION_ERROR);
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status extra is always present; filename and playlist id are added only when
        // non-null, so receivers must allow either to be absent.
        completedIntent.putExtra(BROADCAST_EXTRA_STATUS,
                                 status.name());
        if(filename != null) {
            completedIntent.putExtra(BROADCAST_EXTRA_FILENAME,
                                     filename);
        }
        if(playlistId != null) {
            completedIntent.putExtra(BROADCAST_EXTRA_PLAYLIST_ID,
                                     playlistId);
        }
        broadcastManager.sendBroadcast(completedIntent);
    }

    // send a basic saved playlist broadcast
    private void broadcastSaved(String filename) {
        Intent completedIntent = new Intent();
        // Unlike error broadcasts, this carries no status extra, only the filename.
        completedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completedIntent.putExtra(BROADCAST_EXTRA_FILENAME,
                                 filename);
        broadcastManager.sendBroadcast(completedIntent);
    }
}
