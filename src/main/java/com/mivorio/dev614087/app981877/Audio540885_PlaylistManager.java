/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * and reports each outcome as a local broadcast. onHandleIntent dispatches each action. LOAD
 * stores its result in the static loadedPlaylist. EXPAND and SAVE then read from that field, so a
 * load (or setLoadedPlaylist) must come before them. Every status change passes through setStatus,
 * which updates the volatile field and also commits the status name to shared preferences. That
 * lets the static is…Expanding helpers answer without a service instance. CANCEL is handled on the
 * main thread in onStartCommand, which flags the running loader or expander and stops the service.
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

/**
 * Service that loads, expands and saves playlists on its worker thread.
 * <p>
 * Results are reported through local broadcasts, and the current status is
 * kept in shared preferences so that it can be queried with
 * {@link #isLoadingOrExpanding(android.content.ContextWrapper)},
 * {@link #isExpanding(android.content.ContextWrapper)} and
 * {@link #isSavingOrExpanding(android.content.ContextWrapper)}.
 */
public class Audio540885_PlaylistManager extends IntentService {

    /**
     * Default maximum playlist age [ms] when the load request gives none.
     */
    final private static long PLAYLIST_LOAD_DEFAULT_MAX_AGE = 86400000L;

    /**
     * Prefix shared by the action and broadcast names below, exposed through getActionPrefix so
     * receivers can build matching filters.
     */
    final private static String PLAYLIST_ACTION_PREFIX = "com.mivorio.dev614087.app981877.Audio540885.PlaylistManager.";

    /**
     * Private preferences file and the key under which setStatus stores the current PlaylistStatus
     * as its enum name.
     */
    final private static String PREFS_NAME = "com.mivorio.dev614087.app981877.Audio540885.PlaylistManager";
    final private static String PREF_STATUS = "STATUS";

    /**
     * Request actions handled by onHandleIntent, except CANCEL, which only takes effect in
     * onStartCommand.
     */
    final private static String ACTION_LOAD = "com.mivorio.dev614087.app981877.Audio540885.PlaylistManager.action.LOAD";
    final private static String ACTION_EXPAND = "com.mivorio.dev614087.app981877.Audio540885.PlaylistManager.action.EXPAND";
    final private static String ACTION_SAVE = "com.mivorio.dev614087.app981877.Audio540885.PlaylistManager.action.SAVE";
    final private static String ACTION_CANCEL = "com.mivorio.dev614087.app981877.Audio540885.PlaylistManager.action.CANCEL";

    /**
     * Outcome actions, all sent through the LocalBroadcastManager with CATEGORY_DEFAULT, so only
     * receivers in this process get them.
     */
    final private static String PLAYLIST_BROADCAST_LOADED = "com.mivorio.dev614087.app981877.Audio540885.PlaylistManager.broadcast.PLAYLIST_LOADED";
    final private static String PLAYLIST_BROADCAST_NOT_LOADED = "com.mivorio.dev614087.app981877.Audio540885.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    final private static String PLAYLIST_BROADCAST_EXPANDED = "com.mivorio.dev614087.app981877.Audio540885.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    final private static String PLAYLIST_BROADCAST_SAVED = "com.mivorio.dev614087.app981877.Audio540885.PlaylistManager.broadcast.PLAYLIST_SAVED";
    final private static String PLAYLIST_BROADCAST_ERROR = "com.mivorio.dev614087.app981877.Audio540885.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys shared by request intents and outcome broadcasts; EXTRA_STATUS carries a
     * PlaylistStatus name.
     */
    final private static String EXTRA_FILENAME = "com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME";
    final private static String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS";
    final private static String EXTRA_STATUS = "com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS";
    final private static String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID";
    final private static String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app981877.PlaylistManager.extra.FILES_RES_ID";
    final private static String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app981877.PlaylistManager.extra.TITLES_RES_ID";
    final private static String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app981877.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    final private static String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app981877.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    final private static String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app981877.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Static, so it outlives a single service instance; it is written after a successful load or
     * expand and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;

    /**
     * Set in onCreate, which runs before any onHandleIntent call, so every send method can use it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Written on the worker thread and read in onDestroy on the main thread, hence volatile; its
     * name is copied into error and not-loaded broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio540885_PlaylistManager() {
        super("Audio540885_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a file of any age, so intents built here never use
     * PLAYLIST_LOAD_DEFAULT_MAX_AGE.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        Intent intent = new Intent(context, Audio540885_PlaylistManager.class);
        intent.setAction(ACTION_LOAD);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Stores the new loader in the field so onStartCommand and onDestroy can cancel it mid-load;
     * returns a playlist only when the status ends as FRESH, otherwise null with the status
     * explaining why.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before load so the time spent loading is not added to the file's age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // Status stays LOADING on a cancel and becomes ERROR_LOADING on a failure, and null
                // is returned, so the caller reports cancellation or NOT_LOADED.
                if (loader.isCancelled() || loader.hasFailed()) {
                    /*
                     * Loading was cancelled or failed; nothing to read.
                     */
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    final long age = now - loader.timestamp;
                    // A max age of 0 or less accepts any age. Otherwise a file modified one hour
                    // ago (age 3600000) is read under the 86400000 default. A negative age,
                    // meaning the timestamp is in the future, counts as stale.
                    if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
                        // Only a fresh file is turned into a Playlist; a stale one is left unread
                        // so the caller can decide to rebuild it.
                        playlist = loader.createPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // Set latest Playlist for AudioService
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
        }
        
    /**
     * Reads the committed preference rather than the instance field, so it works from any
     * component; returns UNKNOWN when nothing has been stored yet, and valueOf throws
     * IllegalArgumentException for a stored name that matches no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if ((prefs != null) && prefs.contains(PREF_STATUS)) {
            final String statusValue = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusValue);
        }
        return status;
    }

    
    public static String getActionPrefix() {
        return PLAYLIST_ACTION_PREFIX;
    }
    
    /**
     * Lets callers seed the playlist that a later EXPAND or SAVE request works on, without a LOAD.
     */
    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }
    
    /**
     * On success, sets SAVED, sends the saved broadcast and returns early; a null or empty
     * filename, a null playlist or an IOException falls through to ERROR_SAVING and an error
     * broadcast carrying the filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        /*
         * Without a playlist or a filename, report a save error.
         */
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Assigned to the shared loader field; onDestroy skips cancelling the loader while the
            // status is SAVING, so a save in progress is not cut short there.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                sendSavedBroadcast(filename);
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        sendErrorBroadcast(filename, null);
    }
        
    /**
     * Keeps the field and the stored preference in step, so readStatus in another component sees
     * the same value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatusPref(PREF_STATUS, status);
    }
    
    private void sendSavedBroadcast(String filename) {
         Intent intent = new Intent();
        intent.setAction(Audio540885_PlaylistManager.PLAYLIST_BROADCAST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio540885_PlaylistManager.EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
        
     /**
      * commit() writes synchronously on the calling worker thread, so the status is persisted
      * before the next step runs; its boolean result is ignored.
      */
     private void putStatusPref(String key, PlaylistStatus status) {
         SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }
        
    /**
     * The attached status name tells receivers which step failed (for example ERROR_SAVING or
     * CANCELLED_EXPANDING); filename and playlist id are added only when known.
     */
    private void sendErrorBroadcast(String filename, String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(Audio540885_PlaylistManager.PLAYLIST_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(Audio540885_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(Audio540885_PlaylistManager.EXTRA_FILENAME, filename);
            }
            if (playlistId != null) {
                intent.putExtra(Audio540885_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
            }
        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * These three helpers read the persisted status, so they reflect the last status committed,
     * even after the service instance has gone.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));        
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));        
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels the loader unless a save is running, and cancels any pending or running expansion,
     * before the base class tears the worker down.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((loader != null) && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the single worker thread, so queued requests never overlap; each branch sets an
     * in-progress status first, so the status helpers report the work while it runs.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {        
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default applies only when the intent lacks the extra.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, PLAYLIST_LOAD_DEFAULT_MAX_AGE);
                // Check we have something to load
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    sendErrorBroadcast(filename, null);
                } else {
                    final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Report cancellation if the service was cancelled mid-load
                    if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        sendErrorBroadcast(filename, null);
                    } else if (playlist == null) {
                        // The status attached here is whatever loadPlaylist left: STALE, NOT_FOUND
                        // or ERROR_LOADING.
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio540885_PlaylistManager.PLAYLIST_BROADCAST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(Audio540885_PlaylistManager.EXTRA_STATUS, status.name());
                        broadcast.putExtra(Audio540885_PlaylistManager.EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(Audio540885_PlaylistManager.PLAYLIST_BROADCAST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The Playlist is shared with the broadcast receiver through
                            // a static field instead of an Extra.
                            loadedPlaylist = playlist;
                            broadcast.putExtra(Audio540885_PlaylistManager.EXTRA_FILENAME, filename);
                            // Receivers match the id against the static loadedPlaylist, which is
                            // assigned just before, to pick up the object itself.
                            broadcast.putExtra(Audio540885_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion always starts from the last loaded or expanded playlist; when there is
                // none, it reports ERROR_EXPANDING with neither filename nor id.
                final Playlist inPlaylist = loadedPlaylist;
                if (inPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, null);
                    return;
                }
                final String inPlaylistId = inPlaylist.id;
                // Each id names a string-array resource. Absent extras fall back to 0, and
                // Resources.getStringArray throws NotFoundException for an id with no matching
                // resource.
                final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                final int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off whatever the extra says; for example,
                // filename "" with the extra set to true gives false, while a null filename leaves
                // the extra in charge.
                final boolean saveAfterExpanding = !"".equals(filename) ? intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false) : false ;
                Playlist expandedPlaylist = null;
                // A cancel that arrived before this point stops the work before any resources are
                // read or an expander is created.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, inPlaylistId);
                    return;
                } else {
                    if (inPlaylist != null) {
                        final Resources res = getResources();
                        if (res != null) {
                            expander = new Playlist.PlaylistExpander(inPlaylist.id, inPlaylist.title);
                            if (expander != null) {
                                final String[] filesArray = res.getStringArray(filesResId);
                                final String[] titlesArray = res.getStringArray(titlesResId);
                                final String[] descsArray = res.getStringArray(descsResId);
                                final String[] typesArray = res.getStringArray(typesResId);
                                // Copies the playback state so the expanded playlist keeps the
                                // repeat and shuffle modes and resumes at the same track and
                                // position.
                                expander.repeatMode = inPlaylist.repeatMode;
                                expander.currentTrack = inPlaylist.currentTrack;
                                expander.shuffleMode = inPlaylist.shuffleMode;
                                expander.currentPosition = inPlaylist.currentPosition;
                                expandedPlaylist = expander.expand(filesArray, titlesArray, descsArray, typesArray).build();
                            }
                        }
                    }
                }
                // A cancel during expand() is reported even if a playlist was built, and that
                // playlist is then discarded.
                if ((expander != null) && expander.isCancelled()) {
                    /*
                     * We've been cancelled. Report and exit.
                     */
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    sendErrorBroadcast(null, inPlaylistId);
                    return;
                }
                // EXPANDED is set before any save, so with saving on, the status then moves to
                // SAVING and on to SAVED or ERROR_SAVING.
                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expandedPlaylist);
                    if (expandedPlaylist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(Audio540885_PlaylistManager.PLAYLIST_BROADCAST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the shared playlist means a later SAVE request writes the
                        // expanded version.
                        loadedPlaylist = expandedPlaylist;
                        broadcast.putExtra(Audio540885_PlaylistManager.EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                    if (saveAfterExpanding) {
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    sendErrorBroadcast(null, inPlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as inside savePlaylist, so a null playlist or filename goes
                // from SAVING straight to ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist playlist = loadedPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL takes effect while the
     * worker is still busy with an earlier request; the intent is still passed to the base class,
     * which queues it for onHandleIntent.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Never reset, so every request still queued for this service instance after a
                // cancel is reported as cancelled.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return (super.onStartCommand(intent, flags, startId));
    }

    /**
     * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;

    /**
     * Replaced on each expand and read on the main thread to cancel the expansion, hence volatile.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Shared by loading and saving, which each replace it; it is read from the main thread when
     * cancelling.
     */
    private volatile Playlist.PlaylistLoader loader;

    }
