/*
 * Runs playlist work on the service's worker thread: it loads a playlist file, expands the shared
 * playlist with track data from string-array resources, and saves it to a file. The action of each
 * intent picks a branch in onHandleIntent. Results go into the static shared playlist and out as
 * local broadcasts that carry the filename, playlist id or status name. Every state change passes
 * through setStatus, which writes the status into private preferences so the static getStatus
 * helpers can read it from any component. A cancel intent is handled in onStartCommand on the
 * calling thread, where it flags the live loader or expander; the worker checks those flags once
 * the load or expansion returns.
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

public class Audio540881_PlaylistManager extends IntentService {
	
	/**
	 * Actions of incoming intents; onHandleIntent compares them with equals, so a sender must
	 * build them from these same strings.
	 */
	private static final String ACTION_PREFIX = "com.mivorio.dev614087.app981877.Audio540881.PlaylistManager.";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	/**
	 * Actions of the outgoing local broadcasts; every one also carries CATEGORY_DEFAULT.
	 */
	private static final String BROADCAST_PREFIX = "com.mivorio.dev614087.app981877.Audio540881.PlaylistManager.broadcast." ;
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED" ;
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED" ;
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED" ;
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED" ;
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR" ;
	/**
	 * Extra keys use a prefix without the Audio540881 segment that the action and broadcast
	 * prefixes have.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev614087.app981877.PlaylistManager." ;
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * The preferences file name doubles as the store that getStatus reads, so changing it strands
	 * any status already saved.
	 */
	private static final String PREFERENCES_NAME = "com.mivorio.dev614087.app981877.Audio540881.PlaylistManager";
	private static final String SHARED_PREF_STATUS = "STATUS";
	/**
	 * 24 × 60 × 60 × 1000 ms, so a load intent without a max-age extra rejects a file older than
	 * one day.
	 */
	private static final long DEFAULT_MAX_AGE = 86400000L;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent
	 * runs on the worker thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	/**
	 * Set only by a cancel intent and never reset, so it stays set for this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Static so other classes in the package share the last loaded or expanded playlist; expand
	 * and save read it as their input.
	 */
	private static Playlist sharedPlaylist;

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}
	
	static void setSharedPlaylist(Playlist playlist) {
		Audio540881_PlaylistManager.sharedPlaylist = playlist;
	}
	
	/**
	 * The max age of 0 turns off the staleness check in loadPlaylist, so any readable file counts
	 * as fresh.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio540881_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE, 0L);
		return intent;
	}

	/**
	 * Other components read the status from preferences, so they need no binding to the service.
	 * Renaming a PlaylistStatus constant breaks valueOf on a value stored under the old name.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		// With no stored value this stays UNKNOWN; the stored string is the enum name written by
		// persistStatus.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null && prefs.contains(SHARED_PREF_STATUS)) 
			status = PlaylistStatus.valueOf(prefs.getString(SHARED_PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper); 
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	public Audio540881_PlaylistManager() {
		super("Audio540881_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The cancel intent is still passed to super below and queued, but no branch in
			// onHandleIntent matches it, so the worker does nothing with it.
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				// Stops the whole service, not one start id, which also drops any load, expand or
				// save intents still queued behind the current one.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A loader created by savePlaylist is left alone while saving, so a save that is in
		// progress is not marked cancelled.
		if (this.status != PlaylistStatus.SAVING && this.loader != null && (this.loader.isPending() || this.loader.isRunning())) {
			this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (this.expander != null && (this.expander.isPending() || this.expander.isRunning())) {
			this.expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				
				// Written before the filename check, so readers see LOADING even for a request
				// that fails at once.
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, DEFAULT_MAX_AGE);
				// A null or empty name ends with status ERROR_LOADING and an error broadcast; a
				// blank name such as " " still goes on to the loader.
				if (filename == null || "".equals(filename)) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					this.broadcastError(filename, null);
					return ;
				}
				
				// load the playlist
				Playlist playlist = this.loadPlaylist(filename, maxAgeMillis);

				// has the load been cancelled?
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					// A cancel wins even when a playlist came back, so the shared playlist is not
					// replaced.
					this.setStatus(PlaylistStatus.CANCELLED_LOADING);
					this.broadcastError(filename, null);
					return ;
				}

				// playlist loaded successfully?
				if (playlist != null) {

					// store the playlist where everyone can use it
					setSharedPlaylist(playlist);
										
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					// On success the status stays FRESH, as set by loadPlaylist.
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return ;
				}

				// failed to load the playlist
				{
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// This is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					return ;
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				
				this.setStatus(PlaylistStatus.EXPANDING);
				
				// get the playlist to be expanded
				Playlist sourcePlaylist = getSharedPlaylist();
				// Expansion needs a playlist from an earlier load or expand; without one it fails
				// before it reads any extras.
				if (sourcePlaylist == null) {
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					this.broadcastError(null, null);
					return ;
				}
				// Kept in a local so the cancel and error broadcasts below carry the source id.
				String sourcePlaylistId = sourcePlaylist.id;

				// extract the receive intent parameters
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still allows save here; savePlaylist then rejects it with
				// ERROR_SAVING after the expanded broadcast has already gone out.
				boolean save = ! "".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE, false);
								
				Playlist newPlaylist = null;

				// check for cancellation
				if (cancelled) {
					// Only a cancel that came before this point is seen here; a later one shows up
					// through expander.isCancelled below.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylist.id);
					return ;
				}
				// check the source playlist
				else if (sourcePlaylist != null) {

					// check the resources
					Resources res = getResources();
					if (res != null) {
				
						// expand the playlist
						this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.title);
						if (expander != null) {
							// provide the expander with resource data
							String[] files = res.getStringArray(filesResId);
							String[] titles = res.getStringArray(titlesResId);
							String[] descriptions = res.getStringArray(descriptionsResId);
							String[] trackTypes = res.getStringArray(trackTypesResId);
							// copy the required source playlist properties to the expander
							expander.description = sourcePlaylist.description;
							expander.imageUrl = sourcePlaylist.imageUrl;
							expander.author = sourcePlaylist.author;
							expander.link = sourcePlaylist.link;
							// do the expansion
							newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();
						}
					}
				}

				// has the expansion been cancelled?
				if (expander != null && expander.isCancelled()) {
					// Taken before the null check on newPlaylist, so a cancelled expansion is
					// reported as cancelled even if it returned a playlist.
					this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					this.broadcastError(null, sourcePlaylistId);
					return ;
				}
					
				// expanded playlist ok
				if (newPlaylist != null) {

					// the playlist was expanded
					this.setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the expanded playlist as it becomes the shared
					// playlist.
					AudioService.onPlaylistExpanded(newPlaylist);

					// store the playlist where everyone can use it
					setSharedPlaylist(newPlaylist);
					
					// The status is EXPANDED when this goes out; a save that follows will move it
					// on to SAVING and then SAVED or ERROR_SAVING.
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
					this.broadcastManager.sendBroadcast(broadcastIntent);
					
					// save the playlist if we were asked to
					if (save) {

						this.savePlaylist(newPlaylist, filename);
					}
					
					return ;
				}

				// failed to expand the playlist
				{
					
					// the expansion failed
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);

					this.broadcastError(null, sourcePlaylistId);
					return ;
				}

			}
			else if (ACTION_SAVE.equals(action)) {
				// The save uses whatever playlist is shared at the time this intent reaches the
				// worker, for example the result of an expand queued earlier.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = Audio540881_PlaylistManager.getSharedPlaylist();
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			}
		}
	}

	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		// Stored in the field, not a local, so onStartCommand and onDestroy can cancel it while
		// load runs.
		this.loader = new Playlist.PlaylistLoader();
		if (this.loader != null) {
			try {
				// Taken before load, so the time spent reading the file is not counted in the age.
				long now = System.currentTimeMillis();
				this.loader.load(this, filename);
				if (! this.loader.isCancelled() && ! this.loader.hasFailed()) {
					long age = (now - this.loader.timestamp);
					// A negative age means the file's timestamp is in the future, and that also
					// counts as stale. Example: now 1000, timestamp 500, max 400 gives age 500 >
					// 400, so STALE; with max 0 the test is skipped.
					if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
						this.setStatus(PlaylistStatus.STALE);
					}
					else {
						// we have a fresh playlist
						playlist = this.loader.createPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (this.loader.hasFailed()) {
					this.setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// Checked before IOException because FileNotFoundException is its subclass; a
				// missing file gives NOT_FOUND, not ERROR_LOADING.
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
				
		// Every rejected request gives status ERROR_SAVING, and the error broadcast carries the
		// filename when it is not null.
		if (playlist == null || filename == null || "".equals(filename)) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			this.broadcastError(filename, null);
			return ;
		}

		this.setStatus(PlaylistStatus.SAVING);
		// Wraps the playlist in a loader so load and save share one file format; this replaces the
		// field, so a later cancel on destroy targets the saver.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (this.loader == null) return ; // should never get here
		try {
			this.loader.save(this, filename);
			this.setStatus(PlaylistStatus.SAVED);
			this.broadcastPlaylistSaved(filename);
			return ;
		} catch (IOException e) {
			e.printStackTrace();
		}
		// Reached only when save threw IOException, because the success path returns above.
		this.setStatus(PlaylistStatus.ERROR_SAVING);
		this.broadcastError(filename, null);
	}

	/**
	 * Every status change must pass through here so the field and the stored copy agree; the
	 * broadcasts read the field for EXTRA_STATUS.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		persistStatus(SHARED_PREF_STATUS, status);
	}

	private void persistStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(Audio540881_PlaylistManager.PREFERENCES_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes at once, so the new status is stored before the broadcast that
				// follows it goes out.
				editor.commit();
			}
		}
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Callers must set the status first, because it is read from the field at send time. The
	 * filename and playlist id are added only when they are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		this.broadcastManager.sendBroadcast(broadcastIntent);
	}

}
