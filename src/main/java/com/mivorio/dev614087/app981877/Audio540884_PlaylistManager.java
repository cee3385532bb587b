/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a stored file through a Playlist.PlaylistLoader and checks its age, EXPAND
 * builds a playlist from four string-array resources and can save it afterwards, and SAVE writes
 * the current playlist. The playlist in use is held in a static field that the loaded and expanded
 * results replace. Progress is kept both in a volatile field and in shared preferences, so the
 * static status queries can read it without a service instance. CANCEL is acted on in
 * onStartCommand on the main thread, which marks the running loader or expander cancelled so the
 * worker sees it when that step returns.
 */
package com.mivorio.dev614087.app981877;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio540884_PlaylistManager extends IntentService
{
	/**
	 * Set in onCreate, which runs before any intent reaches onHandleIntent, so every broadcast
	 * helper can use it.
	 */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	
	// static declarations
	public static String getPrefix()
	{
		// Matches the start of the action and broadcast strings used here, but not the extra keys,
		// which lack the Audio540884 segment.
		return "com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.";
	}

	/**
	 * Shared by every caller in the process and written from the worker thread after a load or
	 * expand succeeds.
	 */
	private static Playlist currentPlaylist;

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audio540884_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
	static Intent createLoadIntent(Context context, String filename)
	{
		Intent intent = new Intent("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.action.LOAD", null, context, Audio540884_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
		// A maximum age of 0 turns off the staleness check in loadPlaylist, which compares ages
		// only when the limit is above zero.
		intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);	// load from stored file always
        return intent;
    }

	static PlaylistStatus readStatus(ContextWrapper context)
	{
		// Stays UNKNOWN when no status has been committed yet under the STATUS key.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
		// The preferences name must match the one in saveStatusPref. valueOf throws
		// IllegalArgumentException if the stored name is not a current PlaylistStatus constant.
		SharedPreferences settings = context.getSharedPreferences("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager", MODE_PRIVATE);
		if (settings != null)
		{
			if (settings.contains("STATUS"))
			{
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
			
		return status;
	}


	/**
	 * EXPANDING counts here and in isSavingOrExpanding, so either query reports an expansion in
	 * progress.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		boolean loading = false;
		PlaylistStatus status = readStatus(context);
		loading = (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
		
		return loading;
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		boolean saving = false;
		PlaylistStatus status = readStatus(context);
		saving = (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
		
		return saving;
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		boolean expanding = false;
		PlaylistStatus status = readStatus(context);
		expanding = (status == PlaylistStatus.EXPANDING);
		
		return expanding;
	}

	/**
	 * Mirrors the STATUS preference; volatile because the worker writes it and onDestroy reads it
	 * on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The expander and loader fields are replaced on the worker thread and read by onStartCommand
	 * and onDestroy on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander;
	private volatile Playlist.PlaylistLoader playlistStore;
	/**
	 * Set only by a CANCEL intent and not reset in this class.
	 */
	private volatile boolean cancelled;
		
	public Audio540884_PlaylistManager()
	{
		super("Audio540884_PlaylistManager");
	}
	
	// Overridden Service superclass callbacks
	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy()
	{
		// if saving playlist then let it finish
		if ((status != PlaylistStatus.SAVING) && (playlistStore != null))
		{
			if (playlistStore.isPending() || playlistStore.isRunning())
			{
				playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if (playlistExpander != null)
		{
			if (playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Runs on the main thread before the intent is queued, so CANCEL takes effect while an
		// earlier intent is still being handled; the super call still queues it, and
		// onHandleIntent then ignores it.
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistStore != null)
				{	
					playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{	
					playlistExpander.cancel();
				}
				
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}


	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent == null)
		{
			return;
		}
		
		final String action = intent.getAction();
		if ("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.action.LOAD".equals(action))
		{
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME");
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// supplies 0.
			final long maxAgeInMillisecs = intent.getLongExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);	// one day
			Playlist loadedPlaylist = null;
			
			// A null or empty filename skips loading and reports ERROR_LOADING.
			if ((filename != null) && !"".equals(filename))
			{
				loadedPlaylist = loadPlaylist(filename, maxAgeInMillisecs);
				// Cancellation only marks state, so it is checked after loadPlaylist returns, and
				// CANCELLED_LOADING overrides whatever status the load set.
				if (cancelled || ((playlistStore != null) && playlistStore.isCancelled()) || ((playlistExpander != null) && playlistExpander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				}
				else if (loadedPlaylist != null)
				{
					if (loadedPlaylist != null)
					{
						Intent broadcastIntent = new Intent();
						broadcastIntent.setAction("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.broadcast.PLAYLIST_LOADED");
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
						// The static playlist is replaced before the broadcast so receivers can
						// fetch it with getCurrentPlaylist.
						Audio540884_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
						broadcastIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
						broadcastIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				}
				else
				{
					// The STATUS extra tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					// Include the current status
					broadcastIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS", status.name());
					broadcastIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			}
		}
		else if ("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.action.EXPAND".equals(action))
		{
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = getCurrentPlaylist();
			String playlistId = null;
			boolean saveAfter = false;

			if (playlist != null)
			{
				playlistId = playlist.id;
				// Each id must name a string-array resource, since expandPlaylist reads all four
				// with getStringArray.
				final int filesResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titlesResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptionsResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int trackTypesResId = intent.getIntExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME");

				// A null filename also passes this test; savePlaylist then rejects it with
				// ERROR_SAVING.
				if (!"".equals(filename))
				{
					saveAfter = intent.getBooleanExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				}

				// A cancel that arrived before expansion starts ends the intent without building
				// anything.
				if (cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlist.id);
					playlist = null;
					return;
				}
				else
				{
					playlist = expandPlaylist(playlist, filesResId, titlesResId, descriptionsResId, trackTypesResId);
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
				return;
			}
			
			// Checked before the null result so a cancelled expansion reports CANCELLED_EXPANDING
			// rather than ERROR_EXPANDING.
			if ((playlistExpander != null) && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, playlistId);
			}
			else if (playlist != null)
			{
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService gets the expanded playlist, which then replaces the current
				// playlist.
				AudioService.onPlaylistExpanded(playlist);
				if (playlist != null)
				{
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

					Audio540884_PlaylistManager.setCurrentPlaylist(playlist);
					broadcastIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after EXPANDED has been broadcast, moving status on to SAVED or
				// ERROR_SAVING.
				if (saveAfter)
				{
					savePlaylist(playlist, intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME"));
				}
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, playlistId);
			}
		}
		else if ("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.action.SAVE".equals(action))
		{
			setStatus(PlaylistStatus.SAVING);
			
			// With no current playlist, savePlaylist reports ERROR_SAVING and broadcasts an error.
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME"));
		}	
		else if ("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.action.CANCEL".equals(action))
		{
			// already handled in onStartCommand
		}
	}

	// Playlist methods
	private Playlist loadPlaylist(String filename, long maxAgeInMillisecs)
	{
		Playlist loadedPlaylist = null;
	
		// A new loader per load, kept in the field so the main thread can cancel it.
		playlistStore = new Playlist.PlaylistLoader();
		if (playlistStore != null)
		{
			try {
				// Age is measured from just before the load, e.g. with a limit of 86400000 and a
				// stored timestamp 90000000 ms before now, the age exceeds the limit and the
				// result is STALE with a null return; a timestamp later than now also counts as
				// stale.
				long now = System.currentTimeMillis();
				playlistStore.load(this, filename);
				if (!playlistStore.isCancelled() && !playlistStore.hasFailed())
				{
					long actualFileAge = now - playlistStore.timestamp;
					if ((maxAgeInMillisecs > 0) && ((actualFileAge < 0) || (actualFileAge > maxAgeInMillisecs)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						loadedPlaylist = playlistStore.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told first; onHandleIntent then replaces the static
						// playlist and broadcasts PLAYLIST_LOADED.
						AudioService.onPlaylistLoaded(loadedPlaylist);
					}	
				}
				else if (playlistStore.hasFailed())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException ex) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return loadedPlaylist;
	}

	private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId)
	{
		// Each null return here leads onHandleIntent to report ERROR_EXPANDING.
		if (playlist == null)
			return null;

		Resources resources = getResources();
		if (resources == null)
			return null;

		// The expander is stored in a field so the main thread can cancel it while expand runs.
		playlistExpander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
		if (playlistExpander == null)
			return null;
		
		String[] filenames = resources.getStringArray(filesResId);
		String[] titles = resources.getStringArray(titlesResId);
		String[] descriptions = resources.getStringArray(descriptionsResId);
		String[] trackTypes = resources.getStringArray(trackTypesResId);

		// Id and title come through the constructor; these copies carry the remaining metadata
		// into the built playlist.
		playlistExpander.author = playlist.author;
		playlistExpander.imageUrl = playlist.imageUrl;
		playlistExpander.album = playlist.album;
		playlistExpander.genre = playlist.genre;
		
		return playlistExpander.expand(filenames, titles, descriptions, trackTypes).build();
	}
	
	private void savePlaylist(Playlist playlist, String filename)
	{
		// Invalid input is reported without creating a loader, so onDestroy never sees a loader
		// for it.
		if ((playlist == null) || (filename == null) || "".equals(filename) )
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		// Replacing the field lets onDestroy find this loader, and it skips cancelling it while
		// status is SAVING.
		playlistStore = new Playlist.PlaylistLoader(playlist);
		if (playlistStore != null)
		{
			try {
				playlistStore.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException ex) {
				ex.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
			}
		}
	}

	private void broadcastError(String filename, String playlistId)
	{
		// Carries the status current at the call, so every caller sets the status first; filename
		// and playlist id extras are added only when non-null.
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// Include the current status
		broadcastIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null)
		{
			broadcastIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager.broadcast.PLAYLIST_SAVED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

		broadcastIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	// Utility methods
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		// The field is written first, then the preference that readStatus reads from other
		// components.
		saveStatusPref("STATUS", newStatus);
	}

	private void saveStatusPref(String key, PlaylistStatus value)
	{
		SharedPreferences settings = getSharedPreferences("com.mivorio.dev614087.app981877.Audio540884.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString(key, value.name());
				// commit writes synchronously, so the new status is visible to readStatus as soon
				// as setStatus returns.
				editor.commit();
			}
		}
	}
}
