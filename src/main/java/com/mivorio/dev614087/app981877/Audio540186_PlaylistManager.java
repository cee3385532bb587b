/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Each step records a PlaylistStatus both in the
 * instance and in SharedPreferences, so the static isExpanding-style queries can check progress
 * from components that hold no service instance. The static sCurrentPlaylist is the state the
 * actions share: a successful load or expand replaces it, and expand and save read it, so a load
 * must succeed before expand or save can work. Cancel requests are caught in onStartCommand on the
 * main thread, because the worker may be busy with the request being cancelled.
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
 * IntentService which provides a means to asynchronously load, expand and save playlists
 */
public class Audio540186_PlaylistManager extends IntentService
{

	////////////////////////////////////////////////////////////////////////////////////////////////////
	////// CONSTANTS
	////////////////////////////////////////////////////////////////////////////////////////////////////
	static final String ACTION_LOAD = "com.mivorio.dev614087.app981877.Audio540186.PlaylistManager.action.LOAD";
	static final String ACTION_EXPAND = "com.mivorio.dev614087.app981877.Audio540186.PlaylistManager.action.EXPAND";
	static final String ACTION_SAVE = "com.mivorio.dev614087.app981877.Audio540186.PlaylistManager.action.SAVE";
	static final String ACTION_CANCEL = "com.mivorio.dev614087.app981877.Audio540186.PlaylistManager.action.CANCEL";
	/**
	 * The broadcast actions start with ACTION_PREFIX, so a receiver can match them by prefix.
	 */
	static final String PLAYLIST_LOADED = "com.mivorio.dev614087.app981877.Audio540186.PlaylistManager.broadcast.PLAYLIST_LOADED";
	static final String PLAYLIST_EXPANDED = "com.mivorio.dev614087.app981877.Audio540186.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	static final String PLAYLIST_SAVED = "com.mivorio.dev614087.app981877.Audio540186.PlaylistManager.broadcast.PLAYLIST_SAVED";
	static final String PLAYLIST_NOT_LOADED = "com.mivorio.dev614087.app981877.Audio540186.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	static final String ERROR_OCCURRED = "com.mivorio.dev614087.app981877.Audio540186.PlaylistManager.broadcast.ERROR";
	static final String EXTRA_FILENAME = "com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME";
	static final String EXTRA_STATUS = "com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS";
	static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID";
	static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev614087.app981877.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	static final String EXTRA_FILES_RES_ID = "com.mivorio.dev614087.app981877.PlaylistManager.extra.FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev614087.app981877.PlaylistManager.extra.TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev614087.app981877.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev614087.app981877.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	/**
	 * Every ACTION_ and broadcast string above starts with this prefix, but the EXTRA_ keys do
	 * not.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app981877.Audio540186.PlaylistManager.";
	private static final String PREFS_NAME = "com.mivorio.dev614087.app981877.Audio540186.PlaylistManager";
	private static final String PREF_KEY_STATUS = "STATUS";
	private static final int DEFAULT_DAYS_OLD = 1;
	/**
	 * Evaluated in int arithmetic as 1 * 24 * 60 * 60 * 1000 = 86,400,000 ms before widening to
	 * long; onHandleIntent uses it only when a load intent has no EXTRA_MAX_AGE_MILLISECS.
	 */
	private static final long DEFAULT_MILLISECS_OLD = DEFAULT_DAYS_OLD * 24 * 60 * 60 * 1000;


	////////////////////////////////////////////////////////////////////////////////////////////////////
	////// STATIC VARIABLES
	////////////////////////////////////////////////////////////////////////////////////////////////////
	// The last loaded or expanded playlist
	private static Playlist sCurrentPlaylist;


	////////////////////////////////////////////////////////////////////////////////////////////////////
	////// MEMBER VARIABLES
	////////////////////////////////////////////////////////////////////////////////////////////////////
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set on the main thread by onStartCommand and read by the worker thread in onHandleIntent;
	 * once set, it stays set for the life of this instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;


	////////////////////////////////////////////////////////////////////////////////////////////////////
	////// CONSTRUCTORS
	////////////////////////////////////////////////////////////////////////////////////////////////////
	public Audio540186_PlaylistManager()
	{
		// The name is passed to IntentService, which uses it for its worker thread.
		super(Audio540186_PlaylistManager.class.getSimpleName());
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////
	////// CLASS METHODS
	////////////////////////////////////////////////////////////////////////////////////////////////////
	static Intent createLoadIntent(Context context, String playlistFilename)
	{
		// Built for this service class, so starting it queues the request for onHandleIntent.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audio540186_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, playlistFilename);
		// A max age of 0 fails the maxAgeMillis > 0 test in loadPlaylist, so intents from here
		// load a playlist of any age.
		loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return loadIntent;
	}

	/**
	 * Attempts to load a playlist from a local file.  If the file is not found, null is returned.
	 *
	 * @param filename
	 *
	 * @return Playlist
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		// Null is returned for a stale, missing, failed or cancelled load, and the status set here
		// tells which of these happened.
		Playlist playlist = null;
		// Kept in the field, not a local, so onStartCommand and onDestroy can cancel the load from
		// the main thread.
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// Taken before the load, so the age is measured from when the request started.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, filename); // Load playlist from local storage
				// A cancelled load returns null and leaves the status unchanged; a failed one sets
				// ERROR_LOADING.
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed())
				{
					long playlistAge = now - playlistLoader.timestamp;
					// A negative age means the saved timestamp is later than now, and it is
					// treated as stale. Example: max age 86,400,000 and a timestamp two days old
					// give an age of 172,800,000, which exceeds it, so STALE is set and null
					// returned.
					if (maxAgeMillis > 0L && (playlistAge < 0L || playlistAge > maxAgeMillis))
					{
						// Playlist is too old, so none is returned
						setStatus(PlaylistStatus.STALE);
					} else
					{
						playlist = playlistLoader.createPlaylist(this); // Parse the loaded playlist
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist); // Remember this latest loaded playlist
					}
				} else if (playlistLoader.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException fnf)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe)
			{
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Reads the last persisted status and returns UNKNOWN when none has been written yet.
	 */
	static PlaylistStatus getStoredStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			if (prefs.contains(PREF_KEY_STATUS))
			{
				// Enum.valueOf throws IllegalArgumentException if the stored string names no
				// PlaylistStatus constant.
				status = PlaylistStatus.valueOf(prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	/**
	 * @param currentPlaylist the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		sCurrentPlaylist = currentPlaylist;
	}

	private void savePlaylist(Playlist playlist, String filename)
	{
		// Saving without a current playlist or without a filename sets ERROR_SAVING and sends an
		// error broadcast carrying whatever filename was given.
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else
		{
			// Save the initial playlist
			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared field so onDestroy can see it; onDestroy skips cancelling it
			// while the status is SAVING.
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException ioe)
				{
					ioe.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * Each status change goes both to the volatile field and to SharedPreferences, so in-process
	 * checks and getStoredStatus agree.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		putStoredStatus(PREF_KEY_STATUS, status);
	}

	private void broadcastPlaylistSaved(String filename)
	{
		Intent playlistSavedIntent = new Intent();
		playlistSavedIntent.setAction(PLAYLIST_SAVED);
		playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		playlistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(playlistSavedIntent);
	}

	private void putStoredStatus(String key, PlaylistStatus status)
	{
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if (prefsEditor != null)
			{
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so a getStoredStatus call made after setStatus
				// returns sees the new value.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(ERROR_OCCURRED);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// The current status is included so receivers can tell a cancellation from a loading,
		// expanding or saving error.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist()
	{
		return sCurrentPlaylist;
	}

	/**
	 * These checks read the persisted status, so they work from any ContextWrapper without binding
	 * to the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return getStoredStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus storedStatus = getStoredStatus(contextWrapper);
		return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
	}


	////////////////////////////////////////////////////////////////////////////////////////////////////
	////// OVERRIDDEN INHERITED METHODS
	////////////////////////////////////////////////////////////////////////////////////////////////////

	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// A loader is cancelled only when it is pending or running and no save is in progress, so
		// destroying the service does not cancel a save.
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning()))
		{
			// Loader is currently downloading or parsing so cancel it
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			// Expander is currently downloading or parsing so cancel it
			playlistExpander.cancel();
		}

		// Call super destroy
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action))
			{
				// LOADING is persisted before any work so isLoadingOrExpanding reports true for
				// the whole load.
				setStatus(PlaylistStatus.LOADING);
				final String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
				// Intents from createLoadIntent carry 0 here, so the one-day default applies only
				// to load intents built elsewhere.
				final long maxAgeOfStaleMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MILLISECS_OLD);
				if (playlistFilename == null || "".equals(playlistFilename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(playlistFilename, null);
				} else
				{
					final Playlist newPlaylist = loadPlaylist(playlistFilename, maxAgeOfStaleMillis);
					// A cancel from any source replaces the result with CANCELLED_LOADING and an
					// error broadcast, even when a playlist was loaded.
					if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (newPlaylist != null)
						{
							// Send a playlist loaded broadcast intent
							Intent playlistLoadedIntent = new Intent();
							playlistLoadedIntent.setAction(PLAYLIST_LOADED);
							playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Set only on this successful path, so a failed or stale load leaves
							// the previous playlist in place.
							sCurrentPlaylist = newPlaylist; // Remember the new playlist
							playlistLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							playlistLoadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(playlistLoadedIntent);
						} else
						{
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells receivers why nothing was loaded, for example
							// STALE, NOT_FOUND or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, playlistFilename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}

					} else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(playlistFilename, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action))
			{

				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;
				// Read once into a local so the rest of the expansion uses one playlist even if
				// the static field is replaced meanwhile.
				final Playlist originalPlaylist = sCurrentPlaylist;
				if (originalPlaylist != null)
				{
					final String originalPlaylistId = originalPlaylist.id;
					// The four ids default to 0 and are passed to Resources.getStringArray, which
					// throws NotFoundException for an id that names no array, so callers must
					// supply all four.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// Only an empty filename turns saving off; a null filename still reads the
					// flag, and savePlaylist then reports ERROR_SAVING.
					if (!("".equals(filename)))
					{
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// A cancel that arrived before expansion starts ends the request here, before
					// any expander is created.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					} else
					{
						Resources resources;
						if (originalPlaylist != null && (resources = getResources()) != null)
						{

							playlistExpander = new Playlist.PlaylistExpander(originalPlaylist.id, originalPlaylist.title);
							if (playlistExpander != null)
							{
								String[] files = resources.getStringArray(filesResId);
								String[] titles = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);
								playlistExpander.author = originalPlaylist.author;
								playlistExpander.imageUrl = originalPlaylist.imageUrl;
								playlistExpander.description = originalPlaylist.description;
								playlistExpander.link = originalPlaylist.link;
								newPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
							}
						}
					}
					// A cancel during expansion wins over any result, so nothing is broadcast as
					// expanded or saved.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						// Expansion was cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylistId);

					} else if (newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(newPlaylist); // Remember the playlist that was just expanded
						if (newPlaylist != null)
						{
							Intent playlistExpandedIntent = new Intent();
							playlistExpandedIntent.setAction(PLAYLIST_EXPANDED);
							playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the shared playlist means a later ACTION_SAVE writes the
							// expanded version.
							sCurrentPlaylist = newPlaylist; // Remember the new playlist
							playlistExpandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							broadcastManager.sendBroadcast(playlistExpandedIntent);
						}
						// The save runs in the same worker call after the expanded broadcast, so
						// receivers hear PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
						if (saveAfterExpanding) savePlaylist(newPlaylist, filename);
					} else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, originalPlaylistId);
					}
				} else
				{
					// Expanding with no loaded playlist reports an error with neither a filename
					// nor a playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action))
			{
				// SAVING is persisted before savePlaylist runs its checks, so an invalid request
				// briefly reads as saving before ERROR_SAVING replaces it.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever the last successful load or expand left in the shared field.
				savePlaylist(sCurrentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action))
			{
				// Do nothing
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a cancel takes effect at once
	 * instead of waiting behind the request it is meant to stop.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent == null)
		{
			// No intent, so there is nothing to cancel
		} else
		{
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action))
			{
				// Set a flag which we check before broadcasting
				cancelled = true;

				// Call the loader/expander cancel methods so any downloading in progress will stop
				if (playlistLoader != null) playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				// The cancelled flag, the loader state and the expander cancel are all set,
				// because onHandleIntent checks each of them at different points.
				if (playlistExpander != null) playlistExpander.cancel();

				// Kill current service instance.
				stopSelf();
			}
		}
		// A cancel intent is still passed on and queued; onHandleIntent then does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

}
