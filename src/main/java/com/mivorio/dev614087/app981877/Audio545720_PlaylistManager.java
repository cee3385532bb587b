/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work by the intent's action string and reporting each outcome as a local broadcast.
 * Every step records a PlaylistStatus twice: in the volatile field and in private shared
 * preferences, so the static helpers can read progress without a reference to the service. A
 * loaded or expanded playlist is kept in a static field, and EXPAND and SAVE read it from there,
 * so they need an earlier successful LOAD or a setLoadedPlaylist call. CANCEL is acted on in
 * onStartCommand, which flags the loader and expander that the worker thread is using.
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

public class Audio545720_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate; every broadcast method uses it, so broadcasts can only be sent after
     * onCreate has run.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Last status passed to setStatus; it is written on the worker thread and read by onDestroy on
     * the main thread, and the broadcast methods copy its name into the STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced by each load and by each save, and marked cancelled from the main thread by
     * onStartCommand and onDestroy.
     */
    private volatile Playlist.PlaylistLoader loader;
    
    /**
     * Created fresh by each EXPAND request; onStartCommand and onDestroy cancel it from the main
     * thread.
     */
    private volatile Playlist.PlaylistExpander expander;

    /**
     * Static, so it outlives one service instance; written by setLoadedPlaylist,
     * broadcastPlaylistLoaded and broadcastPlaylistExpanded, and read by EXPAND and SAVE.
     */
    private static Playlist loadedPlaylist = null;
    
    /**
     * Set only by a CANCEL intent and never set back to false here, so every later LOAD or EXPAND
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio545720_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audio545720_PlaylistManager");
    }
    
    /**
     * Reads the value putStatus stores under key STATUS in the same preferences file, and returns
     * UNKNOWN until a status has been stored. Enum valueOf throws IllegalArgumentException if the
     * stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus ps = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager", MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String s = prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name());
            ps = PlaylistStatus.valueOf(s);
        }
        return ps;
    }
    
    /**
     * The prefix of this manager's action and broadcast names, ending in a dot.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.";
    }
    
    /**
     * Lets other code supply the playlist that a later EXPAND or SAVE request works on.
     */
    static void setLoadedPlaylist(Playlist loadedPlaylist) {
        Audio545720_PlaylistManager.loadedPlaylist = loadedPlaylist;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }
    
    /**
     * These checks read the stored status, not the service field, so a status left at LOADING or
     * EXPANDING by a run that never finished still counts.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING);
    }
    
    /**
     * EXPANDING is included because an EXPAND with SAVE_AFTER_EXPANDING goes on to call
     * savePlaylist.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus s = getStatus(context);
        return (s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // While saving, the loader field holds the loader created by savePlaylist, so it is not
        // marked cancelled; any other pending or running loader is.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                // Cancel the loader
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        // The expander is cancelled whatever the status.
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            // Cancel the expander
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.action.LOAD".equals(action)) {
                // Status is set before the extras are read, so getStatus reports LOADING for the
                // whole request.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, which is 24 hours; buildLoadIntent
                // passes 0, which turns the age check in loadPlaylistFile off.
                final long maxAgeMilliSecs = intent.getLongExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist p = null;
                // A null or empty filename skips loading; broadcastError then adds FILENAME only
                // for the empty string, because it drops null values.
                if (filename != null && ! "".equals(filename)) {
                    p = loadPlaylistFile(filename, maxAgeMilliSecs);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                // Checked after the load returns, so a cancel wins even when a playlist was read;
                // AudioService.onPlaylistLoaded has already run by then, but loadedPlaylist is not
                // replaced. An expander left cancelled by an earlier EXPAND in this instance also
                // lands here.
                if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (p != null) {
                    broadcastPlaylistLoaded(filename, p);
                } else {
                    // The broadcast carries whatever status loadPlaylistFile left: STALE,
                    // NOT_FOUND or ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename, null);
                }

            } else if ("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist raw = loadedPlaylist;
                String rawPlaylistId = null;
                if (raw != null) {
                    rawPlaylistId = raw.id;
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                // Missing extras default to 0; each id must name a string-array resource, and the
                // four arrays are passed to expand in this order.
                final int filesResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILES_RES_ID", 0);
                final int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TITLES_RES_ID", 0);
                final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME");
                // An empty filename turns saving off, but a null one does not: savePlaylist then
                // rejects it and broadcasts ERROR_SAVING after the EXPANDED broadcast.
                boolean saveAfter = (! "".equals(filename)) && intent.getBooleanExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                Playlist expanded = null;
                // A cancel received before the expander exists stops here and reports the raw
                // playlist id.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, raw.id);
                    return;
                } else if (raw != null) {
                    final Resources res = getResources();
                    if (res != null) {
                        // Create a new playlist expander
                        expander = new Playlist.PlaylistExpander(raw.id, raw.title);
                        if (expander != null) {
                            final String[] files = res.getStringArray(filesResId);
                            final String[] titles = res.getStringArray(titlesResId);
                            final String[] descriptions = res.getStringArray(descriptionsResId);
                            final String[] trkTypes = res.getStringArray(trackTypesResId);
                            // The expander copies the raw playlist's metadata, so the expanded
                            // playlist keeps its id, title, author, image, description and link.
                            expander.author = raw.author;
                            expander.imageUrl = raw.imageUrl;
                            expander.description = raw.description;
                            expander.link = raw.link;
                            expanded = expander.expand(files, titles, descriptions, trkTypes).build();
                        }
                    }
                }
                // A cancel during expand or build discards the result, and nothing is saved.
                if (expander != null && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, rawPlaylistId);
                    return;
                }
                if (expanded != null) {
                    // Status is set before the broadcast so receivers calling getStatus see
                    // EXPANDED. AudioService is given the expanded playlist.
                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(expanded);
                    broadcastPlaylistExpanded(expanded);
                    // The save runs only after the EXPANDED broadcast, so the status then moves on
                    // to SAVING and then to SAVED or ERROR_SAVING.
                    if (saveAfter) {
                        savePlaylist(expanded, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, rawPlaylistId);
                }

            } else if ("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.action.SAVE".equals(action)) {
                // SAVE writes loadedPlaylist unchanged; if nothing is loaded or the filename is
                // null or empty, savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final Playlist raw = loadedPlaylist;
                final String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME");
                savePlaylist(raw, filename);

            } else if ("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread for each start request before super queues the intent, which is how
     * a CANCEL reaches a job already running on the worker thread. The CANCEL intent is still
     * queued and later does nothing in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // stopSelf asks the service to stop, and onDestroy then repeats the cancellation
                // for any pending or running loader or expander.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private Playlist loadPlaylistFile(String rawPlaylistFilename, long maxAgeMilliSecs) {
        Playlist pl = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before loading, so the file's age is measured from the start
                // of the request.
                long now = System.currentTimeMillis();
                loader.load(this, rawPlaylistFilename);
                // Returns null; a cancel leaves the status as LOADING, a failure sets ERROR_LOADING.
                if (loader.isCancelled() || loader.hasFailed()) {
                    // Cancelled or failed
                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);
                } else {
                    long fileTimestamp = loader.timestamp;
                    long age = now - fileTimestamp;
                    // Example: with a limit of 86400000 and a file timestamp 25 hours old, age is
                    // 90000000, so the status is STALE; a timestamp in the future gives a negative
                    // age and is also STALE. A limit of 0 or less skips this check.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        // File is too stale
                        setStatus(PlaylistStatus.STALE);
                        return null;
                    }
                    // Only a fresh file becomes a Playlist; loadedPlaylist is set later, by
                    // broadcastPlaylistLoaded.
                    pl = loader.createPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(pl);
                }
            } catch (FileNotFoundException fnf) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Success returns early; invalid arguments and IOException both fall through to the
     * ERROR_SAVING broadcast at the end.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && ! "".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // This replaces the loader field; while status is SAVING, onDestroy does not cancel
            // it.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The playlist is stored before sending, so receivers calling getLoadedPlaylist see
            // the playlist named by PLAYLIST_ID.
            loadedPlaylist = p;
            intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
            intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistNotLoaded(String rawPlaylistFilename, Playlist p) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS tells receivers why nothing was loaded, for example STALE or NOT_FOUND.
        intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS", status.name());
        intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", rawPlaylistFilename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist p) {
        if (p != null) {
            Intent intent = new Intent();
            intent.setAction("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // As with loading, the expanded playlist replaces loadedPlaylist before receivers are
            // told.
            loadedPlaylist = p;
            intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", p.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // STATUS is always present; FILENAME and PLAYLIST_ID are added only when they are not
        // null.
        intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Updates both copies, the field for this instance and the stored value for getStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = this.getSharedPreferences("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so the stored status is updated before setStatus
                // returns and before any broadcast that follows.
                editor.commit();
            }
        }
    }

    static Intent buildLoadIntent(final Context context, final String rawPlaylistFilename) {
        Intent intent = new Intent("com.mivorio.dev614087.app981877.Audio545720.PlaylistManager.action.LOAD", null, context, Audio545720_PlaylistManager.class);    
        intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", rawPlaylistFilename);
        // An age limit of 0 means a load started with this intent never ends as STALE.
        intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
}
