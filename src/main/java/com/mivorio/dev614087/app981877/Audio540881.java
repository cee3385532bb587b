/*
 * Shows a list of audio tracks with player controls, and drives a bound AudioService for playback
 * and an AudioCacheService for downloads. onStart binds both services and registers three local
 * broadcast receivers; onStop saves an expandable playlist, unbinds and unregisters them. The
 * playlist is built straight from resource arrays, or, when it is expandable, a playlist manager
 * service loads or expands it and broadcasts the result; PlaylistManagerReceiver adopts that
 * result and hands it to the player. Shuffle and repeat modes persist in SharedPreferences and are
 * copied into both the local and the service playlists. Context menu groups set sounds through
 * permission steps, share, show track info fetched by async tasks and manage cached downloads.
 */
package com.mivorio.dev614087.app981877;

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
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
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
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the row click and row context-menu
 * listener for PlaylistAdapter, so all user input on this screen lands in this class.
 */
public class Audio540881 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * -1 marks the id as unset; onCreate fills it from ThemeHelper, and the share fallback text
	 * uses it.
	 */
	int appNameId = -1;
	/**
	 * Sound type (1 ringtone, 2 notification, 3 alarm) kept while a permission flow is pending, so
	 * onActivityResult or onRequestPermissionsResult can finish the action; -1 means nothing is
	 * pending.
	 */
	private int permissionRequestCode = -1;
	/**
	 * Playlist position of the track that waits for the pending permission; reset to -1 together
	 * with permissionRequestCode.
	 */
	private int permissionTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences on each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private Toast toast = null;
	/**
	 * Both colors are recomputed by applyColors; these values apply only until it first runs.
	 */
	private int activeColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	private int toolbarColor;
	private boolean serviceBound = false;
	/**
	 * True between bindService and onServiceConnected, so onStart and playTrackAt do not bind a
	 * second time while the first bind is still under way.
	 */
	private boolean serviceBindPending = false;
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The binder hands out the service through serviceRef.get(), whose result can be null,
			// so every later step checks audioService before use.
			audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
			serviceBound = true;
			updateControls();
			// A paused player on this screen's playlist makes the current-time text blink, the
			// same cue the Paused state broadcast gives.
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkTask != null)
					blinkTask.start();
			}

			// Reconciles the two playlists: an empty service list gets this screen's list, and a
			// service list for the same playlist replaces the local one, so the adapter and the
			// service share a single instance and its position.
			if (playlist != null && audioService != null) {
				Playlist svcList = audioService.getPlaylist();
				if (svcList == null || svcList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);
				} else if (playlist.isSamePlaylist(svcList)) {
					playlist = svcList;
					audioService.resumePosition = 0;
					audioService.setAutoPlay(false);

					PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
					if (adapter != null)
						adapter.setPlaylist(svcList);
				}

				// A track requested by the launching intent plays once the service is known; the
				// field is then cleared so the request runs only once.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					pendingRefresh = false;
				} else if (pendingRefresh) {
					playTrackAt(0);
					pendingRefresh = false;
				}
			}

			// The icons are redrawn here because currentShuffleMode and currentRepeatMode can fall
			// back to the service's modes, which only become readable now.
			updateShuffleIcon(currentShuffleMode());
			updateRepeatIcon(currentRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
			cacheBound = true;
			// The service's current file is set before mergeAndDelete runs with this screen's
			// cache file name; the CacheSyncTask started next then reads the merged entries.
			audioCacheService.setCurrentFile("audio_cache.dat");
			audioCacheService.mergeAndDelete(getCacheFileName());
			cacheSyncTask = new CacheSyncTask();
			// The task reads all its state through this field, so it must be set before execute.
			cacheSyncTask.activity = Audio540881.this;
			cacheSyncTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheBound = false;
			// cacheApi is dropped together with the connection.
			cacheApi = null;
		}
	};
	/**
	 * These flags gate which context menu entries are added and acted on; all start enabled.
	 */
	private boolean ringtoneMenuEnabled = true;
	private boolean notificationMenuEnabled = true;
	private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareMenuVisible = true;
	private boolean blinkState = false;
	/**
	 * Each time BlinkTimer runs this Runnable it flips the current-time text between visible and
	 * invisible; resetBlink stops it and leaves the text visible.
	 */
	private BlinkTimer blinkTask = new BlinkTimer(new Runnable() {
	    public void run() {
	    	if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
	    		blinkState = !blinkState;
	    	}
	    }
	});
    /**
     * Created during construction on the main thread, so runnables posted here from task callbacks
     * touch views and dialogs on that thread.
     */
    private final Handler handler = new Handler();
    /**
     * Mirrors the text in the track title view; it is saved in the bundle and restored in onCreate
     * so the title survives recreation.
     */
    private String statusText;

    private int displayRotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra; -1 means none, and it is
     * consumed by onServiceConnected or refreshList.
     */
    private int autoPlayTrack = -1;

	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
    private MenuItem refreshItem;
	/**
	 * Set when the refresh spinner is requested before the refresh menu item exists;
	 * onCreateOptionsMenu then shows it.
	 */
	private boolean progressPending;
	private boolean pendingRefresh;
	/**
	 * Whether the refresh menu item is kept; it is true only for expandable playlists.
	 */
	private boolean needRefreshAction;

	/**
	 * The track-info fields below hold the dialog's content so it can be rebuilt after recreation
	 * from the saved bundle.
	 */
	boolean showingTrackInfo;
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoShoutcast;
	String trackInfoDescription;
	String trackInfoYear;
	MetadataTask trackInfoTask;
	/**
	 * Uri of the live stream whose status fetch last failed; isNewHtmlUrl skips a new fetch for
	 * it. volatile makes writes from any thread visible to the others.
	 */
	volatile String lastFailedUrl;
	private View trackInfoView;
	/**
	 * Item whose info the GETTING_TRACK_INFO dialog is fetching; onPrepareDialog starts the fetch
	 * for it and completion or cancel clears it.
	 */
	AudioItem pendingTrackInfoItem;
	/**
	 * True when the track arrays describe a playlist that the manager service has to expand; it
	 * decides between the load-and-expand path and the direct build.
	 */
	private boolean playlistExpandable;
	private LocalBroadcastManager localBroadcastManager;

	private TextView trackTitleView;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private AudioService audioService;
	private AudioCacheService audioCacheService;
	private AudioCacheApi cacheApi;
	private boolean cacheBound;
	private Playlist playlist;
	private CacheSyncTask cacheSyncTask;
	private boolean retainingConfig;
	/**
	 * 86400000 ms is 24 hours, the maximum age of a saved playlist accepted by loadPlaylist on the
	 * normal path.
	 */
	private final static int DEFAULT_CACHE_TIME = 86400000;
	private final static String PLAYLIST_FILE = "Audio540881_playlist.json";
	private static final String PREFERENCES_NAME = "com.mivorio.dev614087.app981877.AudioActivity";
	private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
	private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
	private final static String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private final static String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private final static String STATUS_TEXT_KEY = "StatusText";
	private final static String LAST_BAD_HTML_KEY = "LastBad7Html";
	private final static String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private final static String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private final static String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private final static String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private final static String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private final static String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private final static String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	/**
	 * One checker shared by all instances, used by isParentReachable.
	 */
	private static ParentChecker parentChecker = new ParentChecker();
	/**
	 * Bundle keys for the refresh state; each is written in onSaveInstanceState and read back in
	 * onCreate.
	 */
	private final static String START_PROGRESS_PENDING_KEY = "StartProgressWhenActionReady";
	private final static String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private final static String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

	@Override
	public void onClick(View view) {
		if (view != null) {
			switch (view.getId()) {
				case R.id.play:
					if (audioService != null) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
						// The action and target class come from the bound service, and the extra
						// carries the playlist's current index, or 0 without a playlist.
						Intent intent = new Intent(audioService.getPlayAction(), null, Audio540881.this, audioService.getClass());
						intent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX",
								playlist != null ? playlist.getCurrentIndex() : 0);
						intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
						startService(intent);

						Audio540881.getEventName();
						getActivityTitleForAnalytics();
					}
					break;
				case R.id.pause:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.stop:
					if (audioService != null) {
						Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(intent);
					}
					break;
				case R.id.prev:
					// When the service plays this playlist, the service moves the track; otherwise
					// only the local cursor moves and the list is repainted, with no playback
					// started.
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.previous();
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.next:
					if (isPlayingCurrentPlaylist()) {
						Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
						startService(intent);
					} else {
						if (playlist != null) {
							playlist.next(Playlist.AdvanceReason.MANUAL);
							RecyclerView.Adapter adapter = recyclerView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
					}
					break;
				case R.id.indicator_shuffle:
					// Toggles between SEQUENTIAL and SHUFFLE; setShuffleMode persists the choice
					// and shows the toast.
					if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
						setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
					else
						setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
					break;
				case R.id.indicator_repeat:
					// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
					// new mode.
					Playlist.RepeatMode mode = currentRepeatMode();
					switch (mode) {
						case OFF:
							setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
									getString(R.string.repeating_current_song));
							break;
						case ALL_TRACKS:
							setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
							break;
						case ONE_TRACK:
							setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
									getString(R.string.repeating_all_songs));
							break;
					}
					break;
			}
		}
	}

	@Override
	public void onItemClick(int position) {
		// Negative positions, such as RecyclerView.NO_POSITION, are ignored.
		if (position < 0)
			return;

		playTrackAt(position);

		Audio540881.getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		// The group id of each entry encodes the action (1 ringtone, 2 notification, 3 alarm, 4
		// share, 6 track info) and the item id carries the track position; onContextItemSelected
		// decodes both.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, position, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// The ringtone entry needs telephony hardware; hasPhoneHardware also counts a missing
			// TelephonyManager as a phone.
			if (ringtoneMenuEnabled && hasPhoneHardware())
				menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
			if (notificationMenuEnabled)
				menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
			if (alarmMenuEnabled)
				menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
			if (shareMenuEnabled)
				menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(getTitleId());
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	// What differs per screen: a screen that extends this one overrides these for its own
	// resources, files and PlaylistManager.

	protected int getTitleId() {
		return R.string.Audio540881_activity_title;
	}

	/**
	 * The four track arrays in the order the playlist takes them: files, titles, descriptions,
	 * types.
	 */
	protected int[] getTrackArrayIds() {
		// Index 0 is files, 1 titles, 2 descriptions, 3 types; onCreate and expandPlaylist read
		// them by these positions.
		return new int[] {R.array.Audio540881_track_files, R.array.Audio540881_track_titles,
				R.array.Audio540881_track_descriptions, R.array.Audio540881_track_types};
	}

	protected int getRowLayoutId() {
		return R.layout.audio_list_row_audio540881;
	}

	protected String getPlaylistFileName() {
		return PLAYLIST_FILE;
	}

	protected String getPlaylistPath() {
		return "Audio540881/playlist_1";
	}

	protected String getCacheFileName() {
		return "Audio540881_cache.dat";
	}

	protected Class<?> getManagerClass() {
		return Audio540881_PlaylistManager.class;
	}

	/**
	 * The manager's name with a trailing dot, which begins its actions and broadcasts.
	 */
	protected String getManagerPrefix() {
		return Audio540881_PlaylistManager.getActionPrefix();
	}

	protected Intent createManagerLoadIntent(String filename) {
		return Audio540881_PlaylistManager.createLoadIntent(this, filename);
	}

	protected PlaylistStatus getManagerStatus() {
		return Audio540881_PlaylistManager.getStatus(this);
	}

	protected Playlist getManagerPlaylist() {
		return Audio540881_PlaylistManager.getSharedPlaylist();
	}

	protected void setManagerPlaylist(Playlist playlist) {
		Audio540881_PlaylistManager.setSharedPlaylist(playlist);
	}

	protected boolean isManagerLoadingOrExpanding() {
		return Audio540881_PlaylistManager.isLoadingOrExpanding(this);
	}

	protected boolean isManagerSavingOrExpanding() {
		return Audio540881_PlaylistManager.isSavingOrExpanding(this);
	}

	protected boolean isManagerExpanding() {
		return Audio540881_PlaylistManager.isExpanding(this);
	}

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activity classes that may act as this screen's parent.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Reachability of the parent is judged by the shared parentChecker with the key
		// "material".
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public boolean onContextItemSelected(MenuItem menuItem) {
		// The item id is the playlist position set when the menu was built; -1 means no position,
		// so the menu goes to the superclass.
		int id = menuItem.getItemId();
		if (id != -1) {
			int group = menuItem.getGroupId();

			switch (group) {
				case 1: {
					// Set ringtone menu item selected
					if (ringtoneMenuEnabled) {
						// On API 23 and later, writing system sounds needs the write-settings
						// grant; without it the user is first sent to the system settings screen,
						// and onActivityResult resumes with the stored sound type and track.
						if (canWriteSettings())
							setSoundWithPermission(1, id);
						else
							requestWriteSettingsPermission(1, id);
					}
					break;
				}
				case 2: {
					// Set notification sound menu item selected
					if (notificationMenuEnabled) {
						if (canWriteSettings())
							setSoundWithPermission(2, id);
						else
							requestWriteSettingsPermission(2, id);
					}
					break;
				}
				case 3: {
					// Set alarm sound menu item selected
					if (alarmMenuEnabled) {
						if (canWriteSettings())
							setSoundWithPermission(3, id);
						else
							requestWriteSettingsPermission(3, id);
					}
					break;
				}
				case 4: {
					// Share menu item selected
					if (shareMenuEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem item = playlist.getItem(id);
							if (item != null) {
								// buildNowPlayingText returns "" for an item with neither title
								// nor uri; the share text then names the app instead.
								String message = buildNowPlayingText(item);
								if (message.length() == 0)
									message = getString(R.string.listening_to,
											ThemeHelper.getDisplayName(this, appNameId));

								shareIntent = new Intent(android.content.Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, message);
							} else {
								Toast.makeText(this, R.string.error_could_not_get_selected_item,
										Toast.LENGTH_LONG).show();
							}
						} else {
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}

						if (shareIntent != null)
							startActivity(shareIntent);
					}
					break;
				}
				case 6: {
					// Show track info menu item selected
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							// The item is stored before showDialog because onPrepareDialog for
							// GETTING_TRACK_INFO reads it to start the fetch.
							pendingTrackInfoItem = item;
							showDialog(DialogType.GETTING_TRACK_INFO);
						}
					}
					break;
				}
				case 11: {
					// Download and play menu item selected
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						// Only cacheable items that are not live streams can be downloaded, since
						// a live stream has no fixed file to store.
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							// A fresh request code keeps this PendingIntent distinct from ones
							// made for other downloads, so an earlier one is not reused or
							// overwritten.
							int downloadId = UniqueIds.next();
							String title = item.title;
							Intent loadIntent;
							
							Intent intent = new Intent("com.mivorio.dev614087.app981877.audio.action.PLAY", null,
									Audio540881.this, AudioService.class);
							intent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX", id);
							intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_ID", playlist.id);
							}
							intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_MANAGER_PREFIX",
									getManagerPrefix());
							if (title != null && !title.isEmpty()) {
								intent.putExtra("com.mivorio.dev614087.app981877.extra.TITLE", title);
							}
							
							// The playlist load intent travels as a PendingIntent inside the play
							// intent.
							loadIntent = createManagerLoadIntent(getPlaylistFileName());
							intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_LOAD_INTENT",
									PendingIntent.getService(Audio540881.this, UniqueIds.next(), loadIntent, 0));
							
							PendingIntent playIntent = PendingIntent.getService(this, downloadId, intent, 0);
							if (playIntent != null) {
								// A bound cache service starts the download directly; otherwise a
								// DOWNLOAD intent starts the service with the uri and the autoplay
								// PendingIntent.
								if (audioCacheService != null) {
									audioCacheService.startDownload(item.uri, false, true, playIntent);
								} else {
									Intent downloadIntent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DOWNLOAD",
											null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", item.uri);
									downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY_INTENT", playIntent);
									startService(downloadIntent);
								}

								Audio540881.getEventName();
								getActivityTitleForAnalytics();
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service,
										Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}
				case 12: {
					// Download menu item selected
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null && item.isCacheable() && !item.type.isLiveStream()) {
							// Same direct-or-intent choice as download-and-play, but with autoplay
							// false and no play intent.
							if (audioCacheService != null)
								audioCacheService.download(item.uri);
							else {
								Intent downloadIntent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DOWNLOAD", null,
										getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", false);
								startService(downloadIntent);
							}
						}
					}
					break;
				}
				case 13: {
					// Cancel menu item selected
					if (playlist != null && audioCacheService != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null)
							audioCacheService.cancelDownload(item.uri);
					}
					break;
				}
				case 14:
				case 15: {
					// Play menu item selected
					playTrackAt(id);

					Audio540881.getEventName();
					getActivityTitleForAnalytics();
					break;
				}
				case 16: {
					// Pause menu item selected
					if (audioService != null && playlist != null) {
						// Pause acts only when the chosen row is the current track of the playlist
						// the service is playing; any other row is ignored.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isCurrent) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
							startService(intent);
						} else
							break;
					}
					break;
				}
				case 17: {
					// Stop menu item selected
					if (audioService != null && playlist != null) {
						// Stop follows the same rule as pause: only the service's current track on
						// this playlist is stopped.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (!isCurrent)
							break;
						else {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
							startService(intent);
						}
					}
					break;
				}
				case 18: {
					if (audioService != null && playlist != null) {
						// The current track is rewound to 0 and its cached size reset; any other
						// track only has its cached size reset, which needs the cache service,
						// otherwise nothing happens.
						boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(id);
						if (isCurrent) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (audioCacheService != null)
								audioCacheService.setSize(playlist.getKey(id), 0);
						} else {
							if (audioCacheService != null)
								audioCacheService.setSize(playlist.getKey(id), 0);
							else
								break;
						}
						// Repainted so the rows show the reset state.
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					break;
				}
				case 19: {
					// Delete cached file menu item selected
					if (playlist != null) {
						AudioItem item = playlist.getItem(id);
						if (item != null) {
							// A bound cache service deletes the file directly; otherwise a DELETE
							// intent starts the service with the uri.
							if (audioCacheService != null)
								audioCacheService.deleteCachedFile(item.uri);
							else {
								Intent deleteIntent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DELETE", null,
										getApplicationContext(), AudioCacheService.class);
								deleteIntent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", item.uri);
								startService(deleteIntent);
							}
						}
					}
					break;
				}
				default: {
					return super.onContextItemSelected(menuItem);
				}
			}
		} else
			return super.onContextItemSelected(menuItem);

		// Every handled group reports the selection as consumed.
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Loads the content ad into the layout that is also filled in onCreate.
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to the screen an expandable playlist is brought in line with the manager: a
		// finished expansion is adopted by expanding again, and a saved list is reloaded with the
		// 24-hour maximum age.
		if (playlistExpandable) {
			AdHelper.refresh();

			PlaylistStatus status = getManagerStatus();
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (status == PlaylistStatus.SAVED)
				loadPlaylist(DEFAULT_CACHE_TIME);
		}
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
	    // Marks that the activity is being recreated for a configuration change; onPause clears
	    // the flag again.
	    retainingConfig = true;
	    return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(getTitleId());

		// The control bar is inflated from a stub; NO_ID keeps the inflated root's own id, which
		// onToolbarSwatchReady looks up as R.id.music_controls.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated layout keeps its own root id.
			stub.setInflatedId(View.NO_ID);
			View stubView = stub.inflate();
			if (stubView == null)
				stub.setVisibility(View.GONE);
		}

		// The buttons are cached in fields because updatePlayButtons swaps their visibility often.
		if (playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton btn = (ImageButton)findViewById(R.id.prev);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.next);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setOnClickListener(this);
		btn = (ImageButton)findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setOnClickListener(this);

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		// The layout manager is kept in a field because saveListPosition and restoreListPosition
		// read and scroll it.
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// -1 marks the app name id as unset.
		if (appNameId == -1)
			appNameId = ThemeHelper.getAppNameId(this);

		// Set when a track-info fetch was in progress at save time; it changes the maximum
		// playlist age used below.
		boolean isTrackInfoState = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastFailedUrl = savedInstanceState.getString(LAST_BAD_HTML_KEY);
			pendingTrackInfoItem = savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (pendingTrackInfoItem != null)
				isTrackInfoState = true;
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			// Restores the title text before the service reports anything.
			if (statusText != null)
				setTrackTitle(statusText);
			progressPending = savedInstanceState.getBoolean(START_PROGRESS_PENDING_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		pendingRefresh = false;

	    // When the manager is idle, an expandable playlist is loaded from the saved file, and its
	    // broadcast brings the list; otherwise the list is built at once from the resource arrays
	    // and shown.
	    if (!isManagerLoadingOrExpanding()) {
		    playlistExpandable = Playlist.isExpandable(this, getTrackArrayIds()[3], getTrackArrayIds()[0]);
		    if (playlistExpandable) {
		        needRefreshAction = true;
		        // The maximum age is 24 hours normally but 0 when a track-info dialog was showing
		        // or being fetched, so that case asks for a fresh copy rather than the saved one.
		        loadPlaylist(!showingTrackInfo && !isTrackInfoState ? DEFAULT_CACHE_TIME : 0L);
		    } else {
		    	Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		    	expander.path = getPlaylistPath();
		    	Playlist.PlaylistExpander tracks = expander.addTracks(this,
			    		getTrackArrayIds()[0], getTrackArrayIds()[1], getTrackArrayIds()[2], getTrackArrayIds()[3]);
		    	tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
		    	tracks.shuffleMode = currentShuffleMode();
		    	tracks.repeatMode = currentRepeatMode();
		    	// The class name is the playlist id, the identity the service later uses to tell
		    	// whether it is playing this screen's list.
		    	tracks.id = getClass().getName();
		    	playlist = tracks.build();
		    	refreshList();
		    }
	    } else {
			// While the manager is busy, its broadcast supplies the playlist; only a fresh start
			// works out the flags here, since a restored state already holds them.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, getTrackArrayIds()[3], getTrackArrayIds()[0]);
				needRefreshAction = playlistExpandable;
			}
			if (isManagerExpanding())
				startRefreshProgress();
	    }

	    // Hardware volume keys control the music stream on this screen.
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 tells applyColors to take the colors from the toolbar theme; onToolbarSwatchReady
		// calls it again with a real color later.
		applyColors(-1);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// A visible share item is pinned to the toolbar; otherwise it is removed.
		if (shareMenuVisible) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		
	    // The refresh item is kept only for expandable playlists; a spinner requested earlier,
	    // while the item did not exist, is shown now.
	    if (needRefreshAction) {
		    refreshItem = menu.findItem(R.id.refresh);
		    if (progressPending)
			    startRefreshProgress();
		} else {
		    refreshItem = null;
		    menu.removeItem(R.id.refresh);
	    }
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean handled = false;
		
		switch (id) {
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			// The scroll position is saved first because refreshList restores it once the expanded
			// playlist arrives.
			saveListPosition();
			expandPlaylist();
			
			Audio540881.getEventName();
			getActivityTitleForAnalytics();

			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			handled = true;
			break;
		case R.id.share:
			String nowPlayingText = "";
			// Without a prepared player, the share text comes from the playlist's current item;
			// with one, from the service's now-playing text plus a shareable uri. Example: text
			// "Song" and uri "u" give the listening_to string filled with "Song", then " u".
			if (audioService == null || !audioService.isPrepared()) {
				if (playlist != null && playlist.getCurrentIndex() != -1)
					nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
			} else {
				String status = audioService.getNowPlayingText();
				if (status != null && status.length() > 0 && !status.equals(getString(R.string.no_track)))
					nowPlayingText = getString(R.string.listening_to, status);

				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUri()) {
					if (nowPlayingText.length() > 0)
						nowPlayingText += " ";
					nowPlayingText += currentItem.uri;
				}
			}
			if (nowPlayingText.length() == 0)
				nowPlayingText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appNameId));
			
			Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		// The shuffle items leave handled false, so the superclass also receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem shuffleModeSubMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeSubMenuItem != null) {
			SubMenu subMenu = shuffleModeSubMenuItem.getSubMenu();
			if (subMenu != null) {
				// Checks the submenu entry matching the stored mode, so the menu always shows the
				// persisted choice.
				MenuItem menuItem = subMenu.findItem(currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		MenuItem repeatModeSubMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeSubMenuItem != null) {
			SubMenu subMenu = repeatModeSubMenuItem.getSubMenu();
			if (subMenu != null) {
				int idToSelect = R.id.repeat_mode_off;
				switch (currentRepeatMode()) {
					default:
						break;
					case ONE_TRACK:
						idToSelect = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						idToSelect = R.id.repeat_mode_all;
						break;
				}
				MenuItem menuItem = subMenu.findItem(idToSelect);
				if (menuItem != null)
					menuItem.setChecked(true);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(this);
		// Binding starts the service with the START action; the pending flag stops a second bind
		// until onServiceConnected or onStop settles it.
		if (!serviceBound && !serviceBindPending) {
			serviceBindPending = true;
			Intent playIntent = new Intent("com.mivorio.dev614087.app981877.audio.action.START", null,
					Audio540881.this, AudioService.class);
			playIntent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
			bindService(playIntent, playerConnection, BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's result, which is true once the bind request is accepted,
		// before the connection itself arrives.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);

		// Receivers are registered only when their field is null; onStop unregisters and nulls
		// them, so each start registers once.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app981877.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app981877.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app981877.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app981877.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev614087.app981877.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.mivorio.dev614087.app981877.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			intentFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			intentFilter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction(getManagerPrefix() + "broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Draws the controls at once, before the service connects, so they begin in the reset
		// state.
		updateControls();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();

		// The scroll position is stored on each pause so refreshList can restore it later.
		saveListPosition();

		retainingConfig = false;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		if (pendingTrackInfoItem != null)
			savedInstanceState.putParcelable(GETTING_TRACK_INFO_KEY, pendingTrackInfoItem);
		savedInstanceState.putString(LAST_BAD_HTML_KEY, lastFailedUrl);
		savedInstanceState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		// The scroll offset is read from the live dialog view, since the field holds only what was
		// last restored.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				savedInstanceState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		savedInstanceState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		savedInstanceState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		savedInstanceState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		savedInstanceState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		savedInstanceState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		savedInstanceState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
	    savedInstanceState.putBoolean(START_PROGRESS_PENDING_KEY, progressPending);
	    savedInstanceState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
	    savedInstanceState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
		savedInstanceState.putString(STATUS_TEXT_KEY, statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onStop() {
		super.onStop();

		// The playlist is saved unless the manager is already saving or expanding, in which case
		// that work writes the file.
		if (playlistExpandable && !isManagerSavingOrExpanding())
			savePlaylist();

		if (cacheSyncTask != null) {
			// The sync task reads activity fields, so it is cancelled before the services unbind.
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbinding, also of a bind still pending, clears the pending flag so the next onStart binds
		// again.
		if (serviceBound || serviceBindPending) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindPending = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}
		// The blink stops with the screen; onServiceConnected starts it again on a paused list.
		resetBlink();

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// These views are nulled so the next updateControls and setTrackTitle look them up again.
		trackTitleView = null;
		seekBar = null;

		stopRefreshProgress();
	}

	@Override
	public void onDestroy() {
        // Cancelling the fetch keeps its callbacks from showing dialogs on a destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
		
		audioService = null;
		
		super.onDestroy();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DialogType.TRACK_INFO:
				LayoutInflater inflater = LayoutInflater.from(this);
				// The view is kept in a field because onPrepareDialog fills it and
				// onSaveInstanceState reads its scroll offset.
				trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

				dialog = new AlertDialog.Builder(Audio540881.this)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// OK and cancel both clear the flag so the dialog is not shown again
							// after recreation.
							showingTrackInfo = false;
						}
					})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					})
					.create();
				break;
			case DialogType.GETTING_TRACK_INFO:
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the running fetch and removes the dialog,
				// so it is built anew next time.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(DialogType.GETTING_TRACK_INFO);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DialogType.TRACK_INFO:
				final ScrollView scrollView;
				// Each of the five sections (artist, album, year, stream status, description) is
				// shown with its heading and line only when its field is non-empty; the title
				// always shows, with a fallback text.
				if (showingTrackInfo && trackInfoView != null) {
				    TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
				    if (titleText != null) {
						titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
							? trackInfoTitle : getString(R.string.track_has_no_title));
				    }
				    
					View heading = trackInfoView.findViewById(R.id.artist_heading);
					View line = trackInfoView.findViewById(R.id.artist_line);
					TextView trackInfoText = (TextView)trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoArtist);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (trackInfoText != null)
							trackInfoText.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.album_heading);
					line = trackInfoView.findViewById(R.id.album_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoAlbum);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (trackInfoText != null)
							trackInfoText.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.year_heading);
					line = trackInfoView.findViewById(R.id.year_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoYear);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (trackInfoText != null)
							trackInfoText.setVisibility(View.GONE);
					}

					heading = trackInfoView.findViewById(R.id.shoutcast_heading);
					line = trackInfoView.findViewById(R.id.shoutcast_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoShoutcast);
							trackInfoText.setVisibility(View.VISIBLE);
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (trackInfoText != null)
							trackInfoText.setVisibility(View.GONE);
					}
					
					heading = trackInfoView.findViewById(R.id.description_heading);
					line = trackInfoView.findViewById(R.id.description_line);
					trackInfoText = (TextView)trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (heading != null)
							heading.setVisibility(View.VISIBLE);
						if (line != null)
							line.setVisibility(View.VISIBLE);
						if (trackInfoText != null) {
							trackInfoText.setText(trackInfoDescription);
							trackInfoText.setVisibility(View.VISIBLE);
							// The scroll is restored in a posted runnable because the view has no
							// layout yet at prepare time; it only happens when a description is
							// shown.
							scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null)
								scrollView.post(new Runnable() {
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
						}
					} else {
						if (heading != null)
							heading.setVisibility(View.GONE);
						if (line != null)
							line.setVisibility(View.GONE);
						if (trackInfoText != null)
							trackInfoText.setVisibility(View.GONE);
					}
				}
				break;
			case DialogType.GETTING_TRACK_INFO:
				AudioItem pendingItem = pendingTrackInfoItem;
				if (pendingItem != null) {
					// Live streams get their status by FetchHtmlTask; other items get file
					// metadata by FetchStreamInfoTask for assets or FetchShoutcastTask for uris.
					if (pendingItem.type.isLiveStream()) {
						// A live stream whose uri equals lastFailedUrl skips the status fetch and is
						// shown with empty stream data.
						if (isNewHtmlUrl(pendingItem.uri)) {
							pendingTrackInfoItem = pendingItem;

							FetchHtmlTaskCallback fetchHtmlTaskCallback =
									new FetchHtmlTaskCallback(pendingItem);
							FetchHtmlTask task = new FetchHtmlTask(fetchHtmlTaskCallback);
							trackInfoTask = task;

							task.execute(pendingItem.uri);
						} else
							showTrackInfo(pendingItem, StreamMetadata.empty());
					} else {
						pendingTrackInfoItem = pendingItem;
						FetchMetadataTaskCallback fetchMetadataTaskCallback = new FetchMetadataTaskCallback(pendingItem);
						if (pendingItem.isAsset()) {
							FetchStreamInfoTask task = new FetchStreamInfoTask(fetchMetadataTaskCallback);
							trackInfoTask = task;
							try {
								String fileName = pendingItem.uri;
								String folder = playlist.folder;
								// Asset paths join the playlist folder and the file name: folder
								// "music" and uri "a.mp3" give "music/a.mp3", an empty or null
								// folder gives "a.mp3".
								String filePath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
								task.execute(getAssets().openFd(filePath));
							} catch (IOException e) {
								e.printStackTrace();
								trackInfoTask = null;
								pendingTrackInfoItem = null;
								// The dialog is removed in a posted runnable, after the current
								// prepare call returns.
								if (handler != null)
									handler.post(new Runnable() {
										public void run() {
											removeDialog(DialogType.GETTING_TRACK_INFO);
											Toast.makeText(Audio540881.this, getString(R.string.error_alert_dialog_title)
													+ ": " + e.getClass().getSimpleName(), Toast.LENGTH_LONG).show();
										}
									});
							}
						} else {
							FetchShoutcastTask task = new FetchShoutcastTask(fetchMetadataTaskCallback);
							trackInfoTask = task;
							task.execute(pendingItem.uri);
						}
					}
				} else if (handler != null) {
					handler.post(new Runnable() {
						public void run() {
							removeDialog(DialogType.GETTING_TRACK_INFO);
						}
					});
				}
				break;
		}
	}
    
	private boolean isNewHtmlUrl(String uri) {
		// A null uri counts as not new, so no fetch starts for it.
		return uri != null && !uri.equals(lastFailedUrl);
	}

	private boolean isCachedFileAvailable(String fileName) {
		// True only when the cache service is bound and the named file exists in its cache
		// directory; an empty or null name is false.
		return audioCacheService != null && fileName != null && fileName.length() > 0
				&& new File(audioCacheService.getCacheDirectory(), fileName).exists();
	}
	
	private void requestWriteSettingsPermission(int soundType, int trackIndex) {
		// The pending sound and track are stored so onActivityResult can resume after the settings
		// screen.
		permissionRequestCode = soundType;
		permissionTrackIndex = trackIndex;
		
		showConfirmDialog(getString(R.string.write_settings_permission_request),
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					// showConfirmDialog passes this listener to both buttons, so the default
					// branch handles Cancel as well.
					switch (which) {
						case Dialog.BUTTON_POSITIVE: {
							Intent permissionIntent = new Intent(
									Settings.ACTION_MANAGE_WRITE_SETTINGS);
							permissionIntent.setData(Uri.parse("package:com.mivorio.dev614087.app981877"));
							// Request code 50 is the one onActivityResult checks to resume the
							// sound setting.
							startActivityForResult(permissionIntent, 50);
							break;
						}
						default:
							permissionRequestCode = -1;
							permissionTrackIndex = -1;
							break;
					}
				}
			},
			new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
			});
	}
	
	@Override
	protected void onToolbarSwatchReady(int primary, int textColor) {
		// -1 means no swatch color; the control bar then keeps its background and only the text
		// colors are reapplied.
		if (primary != -1) {
			toolbarColor = primary;
			LinearLayout layout = (LinearLayout) Audio540881.this.findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarColor);
		}
		
		applyColors(textColor);
	}

	private void applyColors(int textColor) {
		int appTheme;
		// With -1 the active color comes from the toolbar theme; if the theme attribute is
		// missing, activeColor keeps its old value.
		if (textColor == -1) {
			appTheme = ThemeUtils.getThemeResId(Audio540881.this, R.attr.toolbar_theme);
			if (appTheme != 0) {
				textColor = ThemeUtils.getActiveColor(ThemeUtils.getOverlaidTheme(Audio540881.this, appTheme));
				activeColor = textColor;
			}
		} else
			activeColor = textColor;
		
		// The inactive color starts equal to the active one and is derived from the theme when the
		// attribute exists.
		inactiveColor = activeColor;
		appTheme = ThemeUtils.getThemeResId(Audio540881.this, R.attr.toolbar_theme);
		if (appTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getOverlaidTheme(Audio540881.this, appTheme), activeColor);
		}
		
		ImageView btn = (ImageView)findViewById(R.id.play);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		btn = (ImageView)findViewById(R.id.pause);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		
		TextView textView = (TextView)Audio540881.this.findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(activeColor);
		
		textView = (TextView)findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(activeColor);
		
		btn = (ImageView)findViewById(R.id.prev);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		btn = (ImageView)findViewById(R.id.next);
		if (btn != null)
			btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// later tint them by mode.
		btn = (ImageView)findViewById(R.id.indicator_shuffle);
		if (btn != null)
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null)
			btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		
		textView = (TextView)findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(activeColor);
	}

	private void setSoundWithPermission(int sound, int trackIndex) {
		// The fields are set first because the rationale dialog's listener reads
		// permissionRequestCode as the request code.
		permissionRequestCode = sound;
		permissionTrackIndex = trackIndex;
        
        if (ContextCompat.checkSelfPermission(Audio540881.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
	        	!= PackageManager.PERMISSION_GRANTED) {
        	
	        // When Android asks for a rationale, the request goes through a confirm dialog first;
	        // otherwise the permission is requested straight away with the sound type as request
	        // code.
	        if (ActivityCompat.shouldShowRequestPermissionRationale(Audio540881.this,
	        		android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
		        showConfirmDialog(getString(R.string.file_save_permission_request),
			        new DialogInterface.OnClickListener() {
				        @Override
				        public void onClick(DialogInterface dialogInterface, int which) {
					        switch (which) {
						        case Dialog.BUTTON_POSITIVE: {
							        ActivityCompat.requestPermissions(Audio540881.this,
								        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
								        permissionRequestCode);
							        break;
						        }
						        default:
							        permissionRequestCode = -1;
							        permissionTrackIndex = -1;
							        break;
					        }
				        }
			        },
			        new DialogInterface.OnCancelListener() {
				        @Override
				        public void onCancel(DialogInterface dialogInterface) {
					        permissionRequestCode = -1;
					        permissionTrackIndex = -1;
				        }
			        });
	        } else {
		        ActivityCompat.requestPermissions(this,
			        new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, sound);
	        }
        } else {
	        // With storage permission granted, the sound type maps to the RingtoneManager type: 1
	        // ringtone, 2 notification, 3 alarm.
	        switch (sound) {
		        default:
			        break;
		        case 1:
	                setSoundFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
			        break;
		        case 2:
	                setSoundFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
			        break;
		        case 3:
	                setSoundFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
			        break;
	        }
			permissionRequestCode = -1;
			permissionTrackIndex = -1;
        }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[],
			int[] grantResults) {
		// Request codes 1 to 3 are the sound types used in setSoundWithPermission, so the code
		// chooses the RingtoneManager type, and the track comes from the stored index.
		switch (requestCode) {
		case 1: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;
		}
		case 2: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;
		}
		case 3: {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				setSoundFromItem(permissionTrackIndex, RingtoneManager.TYPE_ALARM);
			break;
		}
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
		// The pending request is cleared after any result, granted or not.
		permissionRequestCode = -1;
		permissionTrackIndex = -1;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
			case 50:
				// Settings write access is checked again after the settings screen; when granted,
				// the stored request resumes through the storage permission step.
				if (canWriteSettings()) {
					if (permissionRequestCode != -1 && permissionTrackIndex != -1)
						setSoundWithPermission(permissionRequestCode, permissionTrackIndex);
				} else {
					permissionRequestCode = -1;
					permissionTrackIndex = -1;
				}
		}
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	private String getSoundTypeName(int soundType) {
		int resId;
		switch (soundType) {
		case RingtoneManager.TYPE_RINGTONE:
			resId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			resId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			resId = R.string.alarm_sound;
			break;
		default:
			// Only the three RingtoneManager types are named; any other value throws, and the
			// callers pass only these three.
			throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return getString(resId);
	}
	
	private void setSoundFromItem(int trackIndex, int soundType) {
	    // Guards run in order: mounted storage, a playlist, a valid index, a non-live item and,
	    // for ringtones, phone hardware; each failure shows its own toast.
	    if (isExternalStorageMounted()) {
		    if (playlist != null) {
			    AudioItem audioItem = playlist.isValidIndex(trackIndex) ?
					    playlist.getItem(trackIndex) : null;
			    if (audioItem != null) {
				    if (!audioItem.type.isLiveStream()) {
					    if (hasPhoneHardware() || soundType != RingtoneManager.TYPE_RINGTONE) {
						    // The file work happens in SetRingtoneService, which gets the item,
						    // the playlist folder and the sound type; SetRingtoneReceiver listens
						    // for its result broadcasts.
						    Intent intent = new Intent(Audio540881.this, SetRingtoneService.class);
						    intent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.AUDIO_ITEM", audioItem);
						    intent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						    intent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_TYPE", soundType);
						    startService(intent);
					    } else {
					        Toast.makeText(Audio540881.this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					    }
				    } else
					    Toast.makeText(Audio540881.this,
							    getString(R.string.unable_to_set_live_stream,
							    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
			    } else
				    Toast.makeText(Audio540881.this, R.string.error_could_not_get_selected_item,
						    Toast.LENGTH_LONG).show();
		    } else
			    Toast.makeText(Audio540881.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
	    } else {
	    	Toast.makeText(Audio540881.this, getString(R.string.unable_to_set_no_external_storage,
				    getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
	    }
	}

	private void refreshList() {
	    if (recyclerView != null) {
		    // The adapter is created once and later only given the new playlist, so the
		    // RecyclerView keeps its adapter.
		    if (recyclerView.getAdapter() == null) {
			    recyclerView.setAdapter(
					    new PlaylistAdapter(Audio540881.this, Audio540881.this,
							    Audio540881.this, playlist, getRowLayoutId()));
		    } else {
			    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
			    if (adapter != null)
				    adapter.setPlaylist(playlist);
		    }
		    restoreListPosition();

		    if (playlist != null && audioService != null) {
			    // A requested track plays only when the service is stopped, or paused on another
			    // playlist, so a paused track of this playlist is not restarted; the request is
			    // then cleared.
			    if (autoPlayTrack >= 0) {
				    boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
				        playTrackAt(autoPlayTrack);
				    }
				    autoPlayTrack = -1;
				    pendingRefresh = false;
			    } else if (pendingRefresh) {
				    boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
				    if (audioService.isStopped() || (audioService.isPaused() && !isPlayingCurrent)) {
					    playTrackAt(0);
				    }
				    pendingRefresh = false;
			    }
		    }
	    }
    }

    private void playTrackAt(int trackIndex) {
	    if (playlist != null)
		    playlist.setCurrentIndex(trackIndex);

	    // The item is taken from the adapter, so nothing plays before refreshList has set it.
	    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	    AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;
	    if (item != null && audioService != null) {
		    audioService.setPlaylist(playlist);
		    audioService.resumePosition = 0;
		    audioService.setAutoPlay(false);
		    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
		    intent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX", trackIndex);
		    startService(intent);
		    trackTitleView = null;

		    // Playing also binds when no connection exists, with the same play intent, so the
		    // controls update once the service connects.
		    if (!serviceBound) {
			    serviceBindPending = true;
			    bindService(intent, playerConnection, BIND_AUTO_CREATE);
		    } else {
			    updateControls();
		    }
	    }
    }

	private static String getEventName() {
		// Gives "audio_event".
		return "Audio".toLowerCase() + "_event";
	}
	
	private String buildNowPlayingText(AudioItem audioItem) {
		String str = "";
		if (audioItem != null) {
			String title = audioItem.title;
			if (title != null && title.length() > 0) {
				boolean haveYear = false;
				boolean haveArtist = false;
				boolean haveAlbum = false;
				String year = audioItem.year;
				String artist = audioItem.artist;
				String album = audioItem.album;
				if (year != null && year.length() > 0)
					haveYear = true;
				if (artist != null && artist.length() > 0)
					haveArtist = true;
				if (album != null && album.length() > 0)
					haveAlbum = true;

				String trackTitle;
				// Title with optional details in parentheses: title "Song", year "1999", artist
				// "A" and no album give "Song (1999, A)"; a shareable uri is then added after a
				// space.
				if (!haveYear && !haveArtist && !haveAlbum)
					trackTitle = title;
				else {
					trackTitle = title + " (";
					if (haveYear) {
						trackTitle += year;
						if (haveArtist) {
							trackTitle += ", ";
							trackTitle += artist;
						}
						if (haveAlbum) {
							trackTitle += ", ";
							trackTitle += album;
						}
					} else if (haveArtist) {
						trackTitle += artist;
						if (haveAlbum) {
							trackTitle += ", ";
							trackTitle += album;
						}
					} else
						trackTitle += album;
					trackTitle += ")";
				}
				
				str = trackTitle;
				
				String uri = audioItem.uri;
				if (audioItem.hasShareableUri()) {
					if (str.length() > 0)
						str += " ";
					str += uri;
				}
			} else {
				// An item with no title falls back to its uri alone.
				String uri = audioItem.uri;
				if (uri != null && uri.length() > 0)
					str = audioItem.uri;
			}
		}
		// The text is wrapped in the listening_to string only when not empty, so callers can test
		// for "".
		return str.length() > 0 ? getString(R.string.listening_to, str) : str;
	}

	private boolean hasPhoneHardware() {
		TelephonyManager tm = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as phone hardware; only PHONE_TYPE_NONE reports none.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
	
	private boolean canWriteSettings() {
		boolean canWrite = true;
		// Before API 23 apps need no runtime grant to write settings, so the check returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}
	
	private void saveListPosition() {
		if (layoutManager != null) {
			// The first fully visible row is saved, or 0 when none is, for example on an empty
			// list.
			int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (pos == RecyclerView.NO_POSITION)
				pos = 0;

			// getPreferences gives this activity's own file, unlike getSettings, which uses the
			// shared name PREFERENCES_NAME.
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", pos);
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int pos = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(pos);
			}
		}
	}
	
	private SharedPreferences getSettings() {
		return getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
	}
	
	private Playlist.ShuffleMode currentShuffleMode() {
		// savedShuffleMode defaults to SEQUENTIAL, so the playlist and service fallbacks apply
		// only when the preferences cannot be read.
		Playlist.ShuffleMode mode = savedShuffleMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private Playlist.RepeatMode currentRepeatMode() {
		// As for shuffle: the stored mode, defaulting to OFF, takes precedence over the playlist
		// and the service.
		Playlist.RepeatMode mode = savedRepeatMode();
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}
		return mode;
	}
	
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton btn = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (btn != null) {
			switch (mode) {
			// SHUFFLE changes only the tint and keeps the current drawable; the other modes reset
			// the drawable too.
			case SHUFFLE:
				btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				return;
			}
		}
	}

	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView btn = (ImageView)findViewById(R.id.indicator_repeat);
		if (btn != null) {
			// Each repeat mode has its own drawable and tint: one-track uses the repeat-one icon,
			// active modes the active color, OFF the inactive one.
			switch (mode) {
			case ALL_TRACKS:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(ThemeUtils.getColorAttr(Audio540881.this, R.attr.colorPrimary));
				btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				btn.setImageDrawable(getResources().getDrawable(
						R.drawable.ic_repeat_one_black_24dp));
				btn.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				btn.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				btn.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	private void setShuffleMode(final Playlist.ShuffleMode mode, String toastMessage) {
		if (playlist != null) {
			playlist.shuffleMode = mode;
			// Choosing SHUFFLE reorders the local playlist at once.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service list is shuffled only when it does not share its order with the
				// local playlist, so a shared order is not shuffled twice.
				if (playlist == null || !servicePlaylist.sharesShuffleWith(playlist))
					servicePlaylist.shuffle();
			}
		}
		updateShuffleIcon(mode);

		SharedPreferences prefs = getSettings();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The mode is stored by enum name; savedShuffleMode reads it back with valueOf.
				editor.putString(PLAYLIST_MODE_KEY, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}
    
	private Playlist.ShuffleMode savedShuffleMode() {
        SharedPreferences prefs = getSettings();
        if (prefs != null)
            return Playlist.ShuffleMode.valueOf(
            		prefs.getString(PLAYLIST_MODE_KEY, Playlist.ShuffleMode.SEQUENTIAL.name()));
        else
        	return null;
	}
	
	private Playlist.RepeatMode savedRepeatMode() {
        SharedPreferences prefs = getSettings();
        if (prefs != null)
            return Playlist.RepeatMode.valueOf(
            		prefs.getString(REPEAT_MODE_KEY, Playlist.RepeatMode.OFF.name()));
        else
        	return null;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
	    // Repeat mode goes to the service through its setter and to the local playlist directly,
	    // then is stored by enum name.
	    if (audioService != null)
	        audioService.setRepeatMode(mode);
	    if (playlist != null)
	        playlist.repeatMode = mode;
        updateRepeatIcon(mode);

        SharedPreferences prefs = getSettings();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, mode.name());
                editor.commit();
            }
        }
        
        if (toastMessage != null && toastMessage.length() > 0)
        	showToast(toastMessage);
	}
	
	private void showConfirmDialog(String message,
			DialogInterface.OnClickListener okClickListener,
			DialogInterface.OnCancelListener cancelListener) {
		// One listener serves both buttons and tells them apart by the which argument; dismissing
		// without a button runs cancelListener.
		new AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okClickListener)
			.setNegativeButton(android.R.string.cancel, okClickListener)
			.setOnCancelListener(cancelListener)
			.create().show();
	}

    private boolean isPlayingCurrentPlaylist() {
    	// Most service interactions on this screen are gated on this: a bound service whose
    	// playlist is this screen's playlist.
    	return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    private void updatePlayButtons(boolean isPlaying) {
    	// Pause shows only when the service plays this screen's playlist, even if it plays
    	// something else.
    	isPlaying = isPlaying && isPlayingCurrentPlaylist();
    	
    	if (playButton == null)
    		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null) {
			if (isPlaying)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null) {
			if (isPlaying)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
    }
    
	private void setCurrentTimeText(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setText(currentTime);
		}
	}
	
	private void setTotalTimeText(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}
	
	private void setTrackTitle(String titleText) {
		// The text is stored before the view lookup, so it is saved even when the view is not
		// there yet.
		statusText = titleText;
		if (trackTitleView == null)
			trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setText(titleText);
		}
	}
    
	private void loadPlaylist(long maxAgeMillisecs) {
		// The manager gets the file name and maximum age; its answer arrives as the
		// PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast that PlaylistManagerReceiver handles.
		Intent loadIntent = new Intent(getManagerPrefix() + "action.LOAD", null, this, getManagerClass());
		loadIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		loadIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillisecs);
		startService(loadIntent);
	}

    private void expandPlaylist() {
		Intent expandIntent = new Intent(getManagerPrefix() + "action.EXPAND", null,
				Audio540881.this.getApplicationContext(), getManagerClass());
		
		// An empty playlist with this screen's path, modes and id becomes the manager's shared
		// playlist before the service starts, so the manager expands into it.
		Playlist.PlaylistExpander listToExpand = new Playlist.PlaylistExpander(Audio540881.this);
		listToExpand.path = getPlaylistPath();
		listToExpand.expandMode = Playlist.ExpandMode.AUTOMATIC;
		listToExpand.shuffleMode = currentShuffleMode();
		listToExpand.repeatMode = currentRepeatMode();
		listToExpand.id = getClass().getName();
		setManagerPlaylist(listToExpand.build());
		
		// The manager reads the four track arrays by resource id and saves the result after
		// expanding.
		expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILES_RES_ID",
				getTrackArrayIds()[0]);
		expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TITLES_RES_ID",
				getTrackArrayIds()[1]);
		expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				getTrackArrayIds()[2]);
		expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				getTrackArrayIds()[3]);
		expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(expandIntent);

		// The spinner runs until the PLAYLIST_EXPANDED broadcast or an ERROR_EXPANDING status
		// stops it.
		startRefreshProgress();
    }

	private void savePlaylist() {
		Intent saveIntent = new Intent(getManagerPrefix() + "action.SAVE", null,
				this, getManagerClass());
		saveIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		// The shared playlist is set before the service starts because the SAVE action writes that
		// playlist to the file.
		setManagerPlaylist(playlist);
		startService(saveIntent);
	}

	// Hands a newly loaded playlist to the player service, keeping the track it is on.
	private void attachPlaylistToService(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				Playlist.sync();
				// When the service plays a list other than the current local one, a newly loaded
				// list is handed over only if it is the same playlist, with the service's current
				// track looked up in it.
				if (!servicePlaylist.matches(playlist)) {
					if (!servicePlaylist.isSamePlaylist(newPlaylist))
						return;
					int pos = servicePlaylist.getCurrentIndex();
					// The service's index is kept only if it still points at the item the service
					// is playing; otherwise the item is searched by value, then by uri, and -1
					// results leave the index alone.
					if (pos == -1 || !AudioItem.areSame(servicePlaylist.getItem(pos), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = newPlaylist.indexOf(item);
							if (pos == -1)
								pos = newPlaylist.indexOf(item.uri);
						} else
							pos = -1;
					}
					if (newPlaylist.isValidIndex(pos))
						newPlaylist.setCurrentIndex(pos);
				}
				// The new list takes the player's state so the rows show the right playing status.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	private void startRefreshProgress() {
		// The request is remembered while the refresh item does not exist yet, and cleared once
		// the spinner is shown.
		progressPending = true;
	    if (refreshItem != null) {
	        MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
	        progressPending = false;
		}
	}

	private void stopRefreshProgress() {
	    if (refreshItem != null) {
	        MenuItemCompat.setActionView(refreshItem, (View) null);
    	}
	    progressPending = false;
	}
	
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
        	// One Toast is reused, so a new message replaces the one on screen instead of queueing
        	// behind it.
        	if (toast == null)
        		toast = Toast.makeText(Audio540881.this, "", Toast.LENGTH_SHORT);
        	if (toast != null) {
        		toast.setText(message);
        		toast.show();
        	}
        }
    }
    
    private void updateControls() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null) {
			// With no service, or a service on another playlist, the controls reset to zero times,
			// the no_track title and the play button.
			if (audioService == null || !isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				setTrackTitle(getString(R.string.no_track));

				resetBlink();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					int seekPos = 0;
					// The service's now-playing text replaces the title only when no title view is
					// cached or the title is empty or no_track, so other text stays.
					if (trackTitleView == null || statusText == null
							|| statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					seekPos = audioService.getPosition();
					if (seekPos != -1) {
						seekBar.setProgress(seekPos);

						setCurrentTimeText(TimeFormat.format(seekPos));
					} else {
						seekBar.setProgress(0);

						setCurrentTimeText("0:00");
					}
					int totalTime = audioService.getDuration();
					setTotalTimeText(totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
					// While playing, progressRunnable polls the position every 1000 ms.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressRunnable, 1000);
				} else
					seekBar.setProgress(0);

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onProgressChanged(SeekBar bar, int seekPos, boolean fromUser) {
						// Only user drags seek; moves from setProgress report fromUser false, so
						// they do not seek back.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(seekPos);
							setCurrentTimeText(TimeFormat.format(seekPos));
						}
					}
				});

				updatePlayButtons(audioService.isPlaying());
			}
		}
    }
    
    private void resetBlink() {
    	// Stops the blink and makes sure the time text is left visible.
    	if (blinkTask != null && currentTimeView != null) {
    		blinkTask.stop();
    		currentTimeView.setVisibility(View.VISIBLE);
    	}
    }
    
    private Runnable progressRunnable = new Runnable() {
        public void run() {
        	if (audioService != null) {
        		if (seekBar != null) {
        			int progress = audioService.getPosition();
        			// A position of -1 means none is known, so the text shows "0:00".
        			if (progress != -1) {
        				seekBar.setProgress(progress);
        				setCurrentTimeText(TimeFormat.format(progress));
        			} else {
        				seekBar.setProgress(progress);
        				setCurrentTimeText("0:00");
        			}
        			// The runnable reschedules itself only while playing, so polling ends on pause
        			// or stop.
        			if (audioService.isPlaying())
        				seekBar.postDelayed(progressRunnable, 1000);
        		}
        	}
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
    
    public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_SET".equals(action)) {
				
			} else if ("com.mivorio.dev614087.app981877.SetRingtoneService.ERROR".equals(action)) {
				
			}
		}
    }
    
    public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ((getManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
			    // syncService is worked out before the local playlist is replaced, because it
			    // compares the service list with the old one.
			    boolean syncService = false;
			    if (audioService != null) {
			        syncService = audioService.getPlaylist() == null
			        		|| audioService.getPlaylist().isSamePlaylist(playlist);
			    }

		        // The stored modes are read before the swap and copied onto the new list, so
		        // loading keeps the user's choice.
		        Playlist.RepeatMode repeatMode = currentRepeatMode();
		        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
        	        playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    attachPlaylistToService(playlist);
		            refreshList();

		            updateShuffleIcon(currentShuffleMode());
		            updateRepeatIcon(currentRepeatMode());
	                
	                // The loaded list is saved back through the manager at once.
	                savePlaylist();
	                
			        if (syncService) {
				        audioService.setPlaylist(playlist);
				        audioService.resumePosition = 0;
				    }
			        
			        updateControls();

                    boolean isPlayingCurrentPlaylist = (audioService == null || playlist == null) ? false
        			        : playlist.isSamePlaylist(audioService.getPlaylist());
        			// A paused player on the newly loaded list restarts the blink cue.
        			if (audioService != null && isPlayingCurrentPlaylist &&
        					audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        				if (blinkTask != null)
        					blinkTask.start();
        			}
                }
			} else if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// With no saved list to load, the playlist is expanded from the resource arrays.
				expandPlaylist();
			} else if ((getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
			    boolean syncService = false;
			    if (audioService != null) {
			        syncService = audioService.getPlaylist() == null
			        		|| audioService.getPlaylist().isSamePlaylist(playlist);
			    }

		        Playlist.RepeatMode repeatMode = currentRepeatMode();
		        Playlist.ShuffleMode shuffleMode = currentShuffleMode();

                Playlist newPlaylist = getManagerPlaylist();
                if (newPlaylist != null) {
        	        playlist = newPlaylist;
        	        playlist.repeatMode = repeatMode;
        	        playlist.shuffleMode = shuffleMode;
        	        attachPlaylistToService(playlist);
		            refreshList();

		            updateShuffleIcon(currentShuffleMode());
		            updateRepeatIcon(currentRepeatMode());

			        if (syncService) {
				        audioService.setPlaylist(playlist);
				        audioService.resumePosition = 0;
				    }
                }

				// Stops the spinner even when the manager had no playlist to hand over.
				stopRefreshProgress();
			} else if ((getManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
			} else if ((getManagerPrefix() + "broadcast.ERROR").equals(action)) {
				String status = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS");
				if (status != null) {
				    // status must be a PlaylistStatus constant name, and valueOf throws
				    // IllegalArgumentException on anything else. Only ERROR_EXPANDING stops the
				    // spinner; other errors leave it running.
				    PlaylistStatus loadStatus = PlaylistStatus.valueOf(status);
				    switch (loadStatus) {
				    case ERROR_EXPANDING:
				        stopRefreshProgress();
				        break;
				    default:
				        break;
				    }
				}
			}
		}
    }
    
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Every broadcast is ignored unless the service plays this screen's playlist.
			if (!isPlayingCurrentPlaylist())
				return;
			
			if ("com.mivorio.dev614087.app981877.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
				// valueOf throws for a missing or unknown state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
				// Preparing shows the new title and the pause button and rewinds the time display
				// before playing starts.
				case Preparing:
					if (audioService != null)
						setTrackTitle(audioService.getNowPlayingText());

					updatePlayButtons(true);
					
					resetBlink();

					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");

					break;
				case Playing:
					updateControls();

					updatePlayButtons(true);
					
					resetBlink();
					break;
				case Paused:
					updatePlayButtons(false);

					if (blinkTask != null)
						blinkTask.start();
					break;
				case Stopped:
					if (seekBar == null)
						seekBar = (SeekBar)findViewById(R.id.seekbar);

					if (seekBar != null)
						seekBar.setProgress(0);
					setCurrentTimeText("0:00");
					
					updatePlayButtons(false);

					resetBlink();

					// The title is blanked on stop unless it already reads no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
					
					break;
				default:
					break;
				}
				
				// Every state change repaints the rows so their playing marks follow the player.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			} else if ("com.mivorio.dev614087.app981877.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int seekPos = intent.getIntExtra("com.mivorio.dev614087.app981877.extra.SEEK_POSITION", 0);
					seekBar.setProgress(seekPos);
					setCurrentTimeText(TimeFormat.format(seekPos));
				}
			} else if ("com.mivorio.dev614087.app981877.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// This local name hides the field, which is reached as
				// Audio540881.this.statusText; empty text becomes no_track, and a stopped player
				// with a real title gets "".
				String statusText = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.NOW_PLAYING_TEXT");
				if (statusText == null || statusText.length() == 0)
					statusText = getString(R.string.no_track);
                else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                		&& Audio540881.this.statusText != null
                		&& !Audio540881.this.statusText.equals(getString(R.string.no_track)))
                    statusText = "";
				setTrackTitle(statusText);
			} else if ("com.mivorio.dev614087.app981877.broadcast.TRACK_CHANGED".equals(action)) {
			    
			} else if ("com.mivorio.dev614087.app981877.broadcast.ERROR".equals(action)) {
				String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTrackTitle(errorMessage);
			}
		}
	}
	
	/**
	 * Ids passed to showDialog, onCreateDialog and onPrepareDialog.
	 */
	private class DialogType {
		public final static int TRACK_INFO = 2;
		public final static int GETTING_TRACK_INFO = 3;
	}
	
	private void showTrackInfo(AudioItem pendingItem, StreamMetadata resolvedTrack) {
		// The fetch is over, so the task and item are cleared before the result is shown.
		trackInfoTask = null;
		pendingTrackInfoItem = null;

		final StreamMetadata resolvedTrackRef = resolvedTrack;
		final AudioItem pendingItemRef = pendingItem;
		
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					removeDialog(DialogType.GETTING_TRACK_INFO);

					// Real stream data adds the song title under the item title and five lines of
					// status: online or offline from a nonzero streamStatus, current and unique
					// listeners, peak, maximum and bitrate.
					if (resolvedTrackRef != null && resolvedTrackRef != StreamMetadata.empty()) {
						String line = System.getProperty("line.separator");

						trackInfoTitle = resolvedTrackRef.getSongTitle().length() > 0 ?
								pendingItemRef.title + line + line + resolvedTrackRef.getSongTitle() : pendingItemRef.title;
						
						String status = Audio540881.this.getString(resolvedTrackRef.streamStatus != 0 ?
								R.string.metadata_status_online : R.string.metadata_status_offline);
						String currentListeners =
								Audio540881.this.getString(R.string.metadata_current_listeners,
										resolvedTrackRef.currentListeners, resolvedTrackRef.uniqueListeners);
						String peakListeners = Audio540881.this.getString(R.string.metadata_peak_listeners,
										resolvedTrackRef.peakListeners);
						String maxListeners = Audio540881.this.getString(R.string.metadata_max_listeners,
										resolvedTrackRef.maxListeners);
						String bitrate = Audio540881.this.getString(R.string.metadata_bitrate,
								resolvedTrackRef.bitrate);
						trackInfoShoutcast = status + line
								+ currentListeners + line
								+ peakListeners + line
								+ maxListeners + line
								+ bitrate;
					} else {
						trackInfoTitle = pendingItemRef.title;
						trackInfoShoutcast = "";
					}

					// Stream info has no artist, album or year, so those sections are blanked and
					// hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = pendingItemRef.description;
					trackInfoScrollY = 0;

					showingTrackInfo = true;
					// showingTrackInfo is set before showDialog because onPrepareDialog fills the
					// view only when it is true.
					Audio540881.this.showDialog(DialogType.TRACK_INFO);
					Audio540881.this.isNewHtmlUrl(pendingItemRef.uri);
				}
			});
		}
	}

	/**
	 * The track-info helpers' entry points: the static forms of this screen's own steps.
	 */
	static void showTrackInfo(Audio540881 activity, AudioItem item, StreamMetadata metadata) {
		// Forwards to the private method, which posts the work to the handler.
		activity.showTrackInfo(item, metadata);
	}

	/** Drops the track-info results still posted to the handler, which only track info posts to. */
	static void cancelTrackInfoTimeout(Audio540881 activity) {
		activity.handler.removeCallbacksAndMessages(null);
	}

	/** The freshly filled fields are shown from the top of the dialog. */
	static void updateTrackInfoDialog(Audio540881 activity) {
		activity.trackInfoScrollY = 0;
	}

	static void cancelTrackInfoRequest(Audio540881 activity) {
		// Cancels the fetch and clears both fields, so no later result matches a request.
		if (activity.trackInfoTask != null)
			activity.trackInfoTask.cancel(true);
		activity.trackInfoTask = null;
		activity.pendingTrackInfoItem = null;
	}

	/**
	 * Receives metadata task results and turns them into track-info fields; each result is posted
	 * to the handler so the dialogs change on the main thread.
	 */
	class FetchMetadataTaskCallback implements AbsFetchMetadataTaskCallback {
	    AudioItem item;
	    
	    public FetchMetadataTaskCallback(AudioItem item) {
	        this.item = item;
	    }

		@Override
		public void onMetadataFetched(final AudioMetadata metadata) {
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(DialogType.GETTING_TRACK_INFO);

						String line = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						// The fetched title goes under the item title after a blank line; an empty
						// fetched title leaves the item title alone.
						if (metadata.title.length() > 0)
						    trackInfoTitle += line + line + metadata.title;
						trackInfoArtist = metadata.artist;
						trackInfoAlbum = metadata.album;
						trackInfoYear = metadata.year;
						trackInfoShoutcast = "";
						trackInfoDescription = item.description;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DialogType.TRACK_INFO);
					}
				});
			}
		}

		@Override
		public void onDescriptionFetched(final String text) {
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(DialogType.GETTING_TRACK_INFO);

						// A fetched description replaces the item's own and leaves only title and
						// description showing.
						trackInfoTitle = item.title;
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						trackInfoShoutcast = "";
						trackInfoDescription = text;
						trackInfoScrollY = 0;

						showingTrackInfo = true;
						showDialog(DialogType.TRACK_INFO);
					}
				});
			}
		}

		@Override
		public void onFetchFailed() {
			if (handler != null) {
				handler.post(new Runnable() {
					public void run() {
						removeDialog(DialogType.GETTING_TRACK_INFO);
					}
				});
			}
		}
	}
	
	class FetchHtmlTaskCallback implements FetchHtmlTask.TrackCallback {
	    AudioItem item;
	    
	    public FetchHtmlTaskCallback(AudioItem item) {
	        this.item = item;
	    }

		@Override
		public void onResolved(final StreamMetadata resolvedTrack) {
			// showTrackInfo posts the dialog work itself, so no handler post is needed here.
			showTrackInfo(item, resolvedTrack);
		}

		@Override
		public void onError(String url, int errorCode) {
			// The helper remembers a stream whose page failed, so the next request skips it.
			new Audio540881TrackResolveCallback(Audio540881.this, item).onError(url, errorCode);
			if (handler != null)
				handler.post(new Audio540881TrackInfoErrorToast(Audio540881.this));
		}
	}
	
	/**
	 * Reconciles cache entries with the playlist and player in the background; onStop cancels it,
	 * and the loops check isCancelled on each row.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audio540881 activity;
		
		@Override
		protected final Boolean doInBackground(Void... params) {
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Connectivity is read once so all rows are judged against the same state.
				final boolean isOnline = NetworkState.isConnected();
				final boolean isOnWifi = NetworkState.isOnWifi();
				boolean updateUI = false;
				
				if (activity.audioService != null) {
					boolean isPlayingCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					AudioItem currentItem;
					// With a service on another playlist, the empty item matches no row, so no row
					// is treated as playing.
					if (isPlayingCurrent)
						currentItem = activity.audioService.getCurrentItem();
					else
						currentItem = AudioItem.empty();
					
					int max = activity.playlist.size();
					for (int i = 0; i < max && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							boolean isPlayingCurrentItem = item.isSameItem(currentItem);
							if (activity.audioCacheService.hasEntry(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.complete) {
									// A complete entry is unmarked when offline or when its file
									// is gone; for example an offline start sets setFinished(key,
									// false) and a repaint.
									if (!isOnline || !activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFinished(key, false);
										updateUI = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isOnline && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setFinished(key, true);
									else
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									updateUI = true;
								}
								
								CacheItem.CacheState status = cacheItem.state;
								// Queued items start downloading only on Wi-Fi; playing or
								// streaming marks stay only on the item the service plays now.
								if (isOnWifi && status == CacheItem.CacheState.QUEUED) {
									if (item.isCacheable() && !item.type.isLiveStream())
										activity.audioCacheService.download(item.uri);
								} else if (status == CacheItem.CacheState.PLAYING
										|| status == CacheItem.CacheState.STREAMING) {
									if (!isPlayingCurrent || !isPlayingCurrentItem) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
										updateUI = true;
									}
								}
							}
							// The item the service plays gets STREAMING, PLAYING or PAUSED from
							// the live player state.
							if (isPlayingCurrent && isPlayingCurrentItem) {
								if (activity.audioService.isPlaying()) {
									if (activity.audioService.isStreaming())
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
									else
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
									updateUI = true;
								} else if (activity.audioService.isPaused()) {
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
										updateUI = true;
								}
							}
						}
					}
				} else {
					// Without a player only the file-state reconciliation runs, with the same
					// rules as above.
					int max = activity.playlist.size();
					for (int i = 0; i < max && !isCancelled(); ++i) {
						AudioItem item = activity.playlist.getItem(i);
						if (item != null) {
							String key = item.uri;
							if (activity.audioCacheService.hasEntry(key)) {
								CacheItem cacheItem = activity.audioCacheService.getItem(key);
								if (cacheItem.complete) {
									if (!isOnline || !activity.isCachedFileAvailable(cacheItem.fileName)) {
										activity.audioCacheService.setFinished(key, false);
										updateUI = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (isOnline && activity.isCachedFileAvailable(cacheItem.fileName))
										activity.audioCacheService.setFinished(key, true);
									else
										activity.audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
									updateUI = true;
								}
							}
						}
					}
				}
				
				return updateUI;
			} else {
				if (activity.playlist != null) {
					
				}
			}
			
			return false;
		}
		
		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Boolean updateUI) {
			// Repaints only when the task was not cancelled and reported a change.
			if (!isCancelled() && updateUI && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

}
