/*
 * Runs a playlist screen that plays tracks through a bound AudioService and tracks per-track
 * download state through a bound AudioCacheService, while a PlaylistManager service, chosen by
 * overridable hooks, loads, expands and saves the list. onCreate either builds the playlist
 * directly from four resource arrays or asks the manager for it. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes each of these steps. Player
 * broadcasts drive the seek bar, time texts, title and play/pause buttons, and manager broadcasts
 * replace the playlist field and push it to the service. Shuffle and repeat modes are kept in
 * shared preferences and mirrored onto both the local and the service playlist, and row context
 * menus set sounds, share, show track info, or drive downloads and playback.
 */
package com.mivorio.dev614087.app981877;

import android.Manifest;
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
import android.content.res.AssetFileDescriptor;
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
 * The activity is its own click listener for the control buttons and the adapter's item-click and
 * item-context-menu listener, so a row tap ends in playTrackAt and a long press in
 * onCreateItemContextMenu.
 */
public class Audio540885 extends MivorioActivity
        implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ItemContextMenuListener {
	/**
	 * Request codes 1 to 3 double as sound-type keys: requestStorageAndSetSound passes the code to
	 * requestPermissions, and onRequestPermissionsResult maps it back to a RingtoneManager type.
	 */
	private static final int AUDIO_REQUEST_CODE_SET_RINGTONE = 1;
	private static final int AUDIO_REQUEST_CODE_SET_NOTIFICATION_SOUND = 2;
	private static final int AUDIO_REQUEST_CODE_SET_ALARM_SOUND = 3;
	/**
	 * Request code for the system write-settings screen; its result arrives in onActivityResult,
	 * which resumes a stored sound request.
	 */
	private static final int AUDIO_REQUEST_CODE_WRITE_SETTINGS = 50;
	/**
	 * Context menu group ids reuse the request codes, so onContextItemSelected passes the group id
	 * straight on as the request code.
	 */
	private static final int AUDIO_CONTEXT_MENU_RINGTONE = AUDIO_REQUEST_CODE_SET_RINGTONE;
	private static final int AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND = AUDIO_REQUEST_CODE_SET_NOTIFICATION_SOUND;
	private static final int AUDIO_CONTEXT_MENU_ALARM_SOUND = AUDIO_REQUEST_CODE_SET_ALARM_SOUND;
	/**
	 * onCreateItemContextMenu adds only groups 1 to 4 and 6; the numbers 11 to 19 handled in
	 * onContextItemSelected are not added by this class.
	 */
	private static final int AUDIO_CONTEXT_MENU_SHARE = 4;
	private static final int AUDIO_CONTEXT_MENU_INFO = 6;

	/**
	 * Ids for showDialog: 3 is the progress dialog whose onPrepareDialog starts the info fetch, 2
	 * is the dialog that shows the fetched fields.
	 */
	private static final int AUDIO_DIALOG_TRACK_INFO = 2;
	private static final int AUDIO_DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Sent as the FILENAME extra on every LOAD, SAVE and EXPAND request, through
	 * getPlaylistFileName.
	 */
	protected static final String PLAYLIST_FILENAME = "Audio540885_playlist.json";

	/**
	 * Bundle keys written in onSaveInstanceState and read back in onCreate; a saved pending track
	 * makes onCreate reload an expandable playlist with a maximum age of 0.
	 */
	private static final String STATE_GET_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_TITLE = "TrackInfoTitle";
	private static final String STATE_ALBUM = "TrackInfoAlbum";
	private static final String STATE_ARTIST = "TrackInfoArtist";
	private static final String STATE_YEAR = "TrackInfoYear";
	private static final String STATE_SHOUTCAST = "TrackInfoShoutcast";
	private static final String STATE_DESCRIPTION = "TrackInfoDescription";
	private static final String STATE_SCROLLY = "TrackInfoScrollY";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_LAST_BAD_URL = "LastBad7Html";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
	private static final String STATE_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	static private boolean enabled = true;

	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen can be
	 * reached.
	 */
	private static MivorioActivity.ParentChecker navHelper = new MivorioActivity.ParentChecker();

	private int toolbarColor;
	/**
	 * Last text passed to setTrackTitle, kept even when the title view is missing; it is saved in
	 * the bundle and compared with the no_track string to decide whether a new title may replace
	 * it.
	 */
	private String statusText;
	private AudioService audioService;
	private AudioServiceReceiver audioReceiver;
	/**
	 * Set from bindService's return in onStart and again on connection; cleared in onStop and on
	 * disconnection so the next onStart binds again.
	 */
	private boolean cacheBound;
	private AudioCacheService cacheService;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	private LocalBroadcastManager broadcastManager;
	/**
	 * Started once per cache-service connection and cancelled in onStop.
	 */
	private CacheSyncTask cacheTask;
	/**
	 * Inflated body of the info dialog; onPrepareDialog fills it and onSaveInstanceState reads its
	 * scroll offset.
	 */
	private View trackInfoView;
	/**
	 * The trackInfo fields hold what the info dialog shows: showTrackInfo writes them,
	 * onPrepareDialog reads them, and the bundle carries them across recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; set before showDialog of the progress dialog and cleared
	 * by showTrackInfo, by cancelling, or by a failed asset open.
	 */
	AudioItem pendingTrack;
	/**
	 * Running fetch task, cancelled from the progress dialog's cancel, from onDestroy and from
	 * cancelTrackInfoRequest.
	 */
	MetadataTask currentTask;
	/**
	 * Stream URL whose status fetch last gave no result or was cancelled; isNewBadUrl compares
	 * against it so the same stream is not fetched again.
	 */
	volatile String lastBadUrl;
	/**
	 * True when Playlist.isExpandable says the track arrays need the manager; it picks the load
	 * path in onCreate and gates the save in onStop and the reload in onRestart.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the first of service connection or refreshPlaylistView starts track 0 and clears
	 * it.
	 */
	private boolean playlistPending;
	private boolean retaining;
	protected RecyclerView playlistView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Non-null only while the built menu contains the refresh item; showRefreshItem puts a
	 * ProgressBar into it as its action view.
	 */
	private MenuItem refreshMenuItem;
	/**
	 * Set when showRefreshItem ran before the menu existed, so onCreateOptionsMenu shows the
	 * spinner once the item is there.
	 */
	private boolean progressPending;
	/**
	 * Keeps the refresh item in the options menu; onCreate sets it for expandable playlists.
	 */
	private boolean refreshPending;
	boolean showingTrackInfo;
	private Playlist playlist;
	private AudioCacheApi cacheApi;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 until onCreate asks ThemeHelper for the app-name resource used in share fallback texts.
	 */
	int appNameId = -1;
	/**
	 * The sound request waiting on permission steps: request code and row. -1 means none; every
	 * decline, cancel and permission result resets both.
	 */
	private int pendingType = -1;
	private int pendingIndex = -1;
	private PlayerType streamMode = PlayerType.STREAM;
	/**
	 * Reused by showToast, so each message is set into the same Toast object.
	 */
	private Toast toast = null;
	/**
	 * applyThemeColors replaces both colours; iconColor marks active controls and inactiveColor
	 * the off state of the mode indicators.
	 */
	private int iconColor = 0xDFFFFFFF;
	private int inactiveColor = 0xDFFFFFFF;
	/**
	 * bindRequested is set when a bind is asked for and serviceBound on connection; together they
	 * keep onStart from binding twice and let onStop unbind a bind that has not connected yet.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * These flags gate the context menu entries and their actions; all start true.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Toggled by each blinker tick to alternate the current-time text.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created with the activity, so it posts to the main thread; fetch callbacks use it to run
	 * dialog and view work there.
	 */
	private final Handler handler = new Handler();
	private int lastRotation = -1;
	/**
	 * Row index from the AutoPlayTrack intent extra, -1 for none; consumed by whichever of service
	 * connection or refreshPlaylistView runs first with both a playlist and a service.
	 */
	private int autoPlayTrack = -1;

	private ServiceConnection playServiceConnection = new ServiceConnection () {
		// On connection, adopts the service's playlist when it is the same list, or hands this
		// list over when the service has none or an empty one; a different non-empty service list
		// is left alone, then a requested row is played.
		@Override
		public void onServiceConnected(ComponentName className, final IBinder binder) {
			// The binder wraps a reference to the service; the later checks allow the returned
			// service to be null.
			audioService = (AudioService) ((ServiceBinder) binder).serviceRef.get();
			serviceBound = true;
			// Refreshing first makes the seek bar, times and title reflect the service before the
			// playlists are reconciled.
			refreshPlaybackViews();
			isVerboseLogging();
			// A paused player on this same list restarts the blinking time display that onStop
			// stopped.
			if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				startBlinking();
			}
			if (playlist != null && audioService != null) {
				Playlist currentPlaylist = audioService.getPlaylist();
				if (currentPlaylist != null && currentPlaylist.size() != 0) {
					// Adopting the service's own instance means both sides share one object, so
					// current index and player state stay in step; the adapter is switched to it
					// too.
					if (playlist.isSamePlaylist(currentPlaylist)) {
						playlist = currentPlaylist;
						audioService.resumePosition = 0;
						audioService.setAutoPlay(isDebugMode());
						isDebugMode();
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(currentPlaylist);
						}
					}
				}
				else {
					// Reached when the service has no playlist or an empty one.
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					audioService.setAutoPlay(isDebugMode());
				}
				isDebugMode();

				// An intent-requested row wins over playlistPending; both are cleared after
				// playing so refreshPlaylistView does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrackAt(autoPlayTrack);
					autoPlayTrack = -1;
					playlistPending = false;
				}
				else if (playlistPending) {
					playTrackAt(0);
					playlistPending = false;
				}
			}

			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection () {
		// Points the cache service at its shared cache file, passes it this screen's own cache
		// file to mergeAndDelete, then starts a CacheSyncTask; the task runs after cacheService is
		// set because its background pass reads that field.
		@Override
		public void onServiceConnected(ComponentName className, final IBinder binder) {
			cacheService = (AudioCacheService) ((ServiceBinder) binder).serviceRef.get();
			cacheBound = true;
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeAndDelete(getCacheFileName());
			cacheTask = new CacheSyncTask();
			// The task reads playlist, services and views through this reference, so it is set
			// before execute.
			cacheTask.activity = Audio540885.this;
			cacheTask.execute();
			isDebugMode();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			// cacheApi is dropped with the connection; the next onStart binds again because
			// cacheBound is false.
			cacheApi = null;
			isDebugMode();
		}
	};

	/**
	 * Each tick flips the current-time text between visible and invisible; stopBlinking leaves it
	 * visible.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable () {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
		}
	);

	/**
	 * Polls the service every 1000 ms while it plays, moving the seek bar and time text; it
	 * reschedules itself only while isPlaying is true, so pausing or stopping ends the loop until
	 * refreshPlaybackViews posts it again.
	 */
	private Runnable progressRunnable = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has none, and the text falls back to
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(formatTime(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
					// Returning here skips the logging probe below, which runs only when the seek
					// bar is gone.
					return;
				}
				isVerboseLogging();
			}
		}
	};

	// Constant flags; their results are not used by most callers
	private static boolean isPlaybackRefreshEnabled() {
		return true;
	}

	private static boolean isVerboseLogging() {
		return false;
	}

	private static boolean isNowPlayingTextEnabled() {
		return true;
	}

	private static boolean isDebugMode() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	/**
	 * Builds "audio_event": "Audio" lowercased plus "_event".
	 */
	protected static String getAnalyticsEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The analytics title is the same string resource as the toolbar title.
		return getString(getTitleId());
	}

	// What differs per screen: a screen that extends this one overrides these for its own
	// resources, files and PlaylistManager.

	protected int getTitleId() {
		return R.string.Audio540885_activity_title;
	}

	/**
	 * The four track arrays in the order the playlist takes them: files, titles, descriptions,
	 * types.
	 */
	protected int[] getTrackArrayIds() {
		// onCreate and expandPlaylist index this array by position 0 to 3, so an override must
		// keep four entries in this order.
		return new int[] {R.array.Audio540885_track_files, R.array.Audio540885_track_titles,
				R.array.Audio540885_track_descriptions, R.array.Audio540885_track_types};
	}

	protected int getRowLayoutId() {
		return R.layout.audio_list_row_audio540885;
	}

	protected String getPlaylistFileName() {
		return PLAYLIST_FILENAME;
	}

	protected String getPlaylistPath() {
		// Set as the path of every PlaylistExpander this screen builds, in onCreate and in
		// expandPlaylist.
		return "Audio540885/playlist_5";
	}

	protected String getCacheFileName() {
		// Handed to the cache service's mergeAndDelete each time the cache service connects.
		return "Audio540885_cache.dat";
	}

	protected Class<?> getManagerClass() {
		return Audio540885_PlaylistManager.class;
	}

	/**
	 * The manager's name with a trailing dot, which begins its actions and broadcasts.
	 */
	protected String getManagerPrefix() {
		// Every manager action and broadcast is this prefix plus a suffix, for example the prefix
		// plus "broadcast.PLAYLIST_LOADED".
		return Audio540885_PlaylistManager.getActionPrefix();
	}

	protected Intent createManagerLoadIntent(String filename) {
		// Used only to build the PendingIntent attached to a download-then-play request.
		return Audio540885_PlaylistManager.createLoadIntent(this, filename);
	}

	protected PlaylistStatus getManagerStatus() {
		return Audio540885_PlaylistManager.readStatus(this);
	}

	protected Playlist getManagerPlaylist() {
		return Audio540885_PlaylistManager.getLoadedPlaylist();
	}

	protected void setManagerPlaylist(Playlist playlist) {
		Audio540885_PlaylistManager.setLoadedPlaylist(playlist);
	}

	protected boolean isManagerLoadingOrExpanding() {
		return Audio540885_PlaylistManager.isLoadingOrExpanding(this);
	}

	protected boolean isManagerSavingOrExpanding() {
		return Audio540885_PlaylistManager.isSavingOrExpanding(this);
	}

	protected boolean isManagerExpanding() {
		return Audio540885_PlaylistManager.isExpanding(this);
	}

	/**
	 * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException,
	 * so callers pass only the three types, which onRequestPermissionsResult and
	 * requestStorageAndSetSound derive from request codes 1 to 3.
	 */
	private String getSoundTypeLabel(int nSoundType) {
		int nLabel;
		switch (nSoundType) {
			case RingtoneManager.TYPE_RINGTONE: {
				nLabel = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION: {
				nLabel = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM: {
				nLabel = R.string.alarm_sound;
				break;
			}
			default: {
				throw new IllegalArgumentException("Invalid type: " + nSoundType);
			}
		}

		return getString(nLabel);
	}

	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Defaults to true when no TelephonyManager is available; a phone type of PHONE_TYPE_NONE
	 * gives false, which hides the ringtone entry and refuses ringtone requests.
	 */
	private boolean isCellularPhone() {
		boolean bIsCellularPhone = true;
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		if (telephonyManager != null) {
			bIsCellularPhone = (TelephonyManager.PHONE_TYPE_NONE != telephonyManager.getPhoneType());
		}
		return bIsCellularPhone;
	}

	/**
	 * Before API 23 there is no runtime write-settings grant, so the check passes; from API 23
	 * Settings.System.canWrite decides.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	private static String formatTime(int position) {
		return TimeFormat.format(position);
	}

	/**
	 * False when the cache service is not bound or the name is null or empty; otherwise true only
	 * if the file exists in the cache directory. CacheSyncTask calls it from its background
	 * thread.
	 */
	private boolean isCachedFileValid(String fileName) {
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getCacheDirectory(), fileName).exists();
	}

	/**
	 * Builds the share and toast text: the title followed by the non-empty artist, album and year
	 * in parentheses, then the URI when it is shareable, all wrapped in the listening_to string.
	 * Example: title "Song", artist "A", no album, year "1999" gives "Song (A, 1999)". A track
	 * without a title uses its URI alone, and a null track gives an empty text inside the format.
	 */
	private String describeTrack(AudioItem trackInfo) {
		String trackInfoDesc = "";
		if (trackInfo != null) {
			String title = trackInfo.title;
			if (title != null && title.length() > 0) {
				String artist = trackInfo.artist;
				String album = trackInfo.album;
				String year = trackInfo.year;
				boolean hasArtist = (artist != null && artist.length() > 0);
				boolean hasAlbum = (album != null && album.length() > 0);
				boolean hasYear = (year != null && year.length() > 0);
				// Separators are added only between present parts: artist first, then album, then
				// year, so an album with no artist starts the parentheses directly with the album.
				if (hasAlbum || hasArtist || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum) {
							title += ", " + album;
						}
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasAlbum) {
						title += album;
						if (hasYear) {
							title += ", " + year;
						}
					}
					else if (hasYear) {
						title += year;
					}
					title += ")";
				}
				trackInfoDesc = title;
				// The shareable check applies only here; the no-title branch below uses the URI
				// whenever it is non-empty.
				if (trackInfo.hasShareableUri()) {
					if (trackInfoDesc.length() > 0) {
						trackInfoDesc += " ";
					}
					trackInfoDesc += trackInfo.uri;
				}
			}
			else {
				String path = trackInfo.uri;
				if (path != null && path.length() > 0) {
					trackInfoDesc = trackInfo.uri;
				}
			}
		}
		// Every result passes through the listening_to format, including an empty description.
		trackInfoDesc = getString(R.string.listening_to, trackInfoDesc);
		return trackInfoDesc;
	}

	/**
	 * Checks, in order, that external storage is mounted, a playlist exists, the row is valid and
	 * the item is not a live stream; a ringtone is also refused on devices without a phone radio.
	 * Passing all checks starts SetRingtoneService with the item, its folder and the
	 * RingtoneManager type; each failure shows a long toast instead.
	 */
	private void setTrackAsSound(final int position, final int nSoundType) {
		if (isExternalStorageMounted()) {
			if (playlist != null) {
				AudioItem selectedItem = null;
				// An index outside the playlist leaves selectedItem null and gives the
				// could-not-get-item toast.
				if (playlist.isValidIndex(position)) {
					selectedItem = playlist.getItem(position);
				}
				if (selectedItem != null) {
					if (selectedItem.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeLabel(nSoundType)), Toast.LENGTH_LONG).show();
					}
					else if (isCellularPhone() || nSoundType != RingtoneManager.TYPE_RINGTONE) {
						Intent intent = new Intent(Audio540885.this, SetRingtoneService.class);
						intent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.AUDIO_ITEM", selectedItem);
						intent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
						intent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_TYPE", nSoundType);
						startService(intent);
					}
					else {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeLabel(nSoundType)), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Stores the request in pendingType and pendingIndex before asking. OK opens the system
	 * write-settings screen for this package, and its result arrives in onActivityResult with code
	 * 50, which continues to the storage step; Cancel, any other button, or dismissing the dialog
	 * clears the pending request.
	 */
	private void requestWriteSettingsAndSetSound(final int soundType, final int selectedIndex) {
		pendingType = soundType;
		pendingIndex = selectedIndex;
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick (DialogInterface dialog, int which) {
				switch (which) {
					case DialogInterface.BUTTON_NEGATIVE: {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
					case DialogInterface.BUTTON_POSITIVE: {
						// Launch the write settings screen for this app
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						// The package: URI selects this app's own entry in the write-settings
						// screen.
						intent.setData(Uri.parse("package:com.mivorio.dev614087.app981877"));
						startActivityForResult(intent, AUDIO_REQUEST_CODE_WRITE_SETTINGS);
						break;
					}
					case DialogInterface.BUTTON_NEUTRAL:
					default: {
						pendingType = -1;
						pendingIndex = -1;
						break;
					}
				}
			}
		};

		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(final DialogInterface arg0) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
	}

	/**
	 * With WRITE_EXTERNAL_STORAGE granted it sets the sound at once and clears the pending
	 * request; otherwise it asks for the permission, first behind a rationale dialog when the
	 * platform says one should be shown. The request code is the sound type, so
	 * onRequestPermissionsResult knows which type to set, and pendingIndex keeps the row until
	 * then.
	 */
	private void requestStorageAndSetSound(final int soundType, final int selectedIndex) {
		pendingType = soundType;
		pendingIndex = selectedIndex;
		if (PackageManager.PERMISSION_GRANTED != ContextCompat.checkSelfPermission(Audio540885.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(Audio540885.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick (DialogInterface dialog, int which) {
						switch (which) {
							case DialogInterface.BUTTON_POSITIVE: {
								// pendingType holds the soundType stored at the top of this
								// method.
								ActivityCompat.requestPermissions(Audio540885.this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingType);
								break;
							}
							case DialogInterface.BUTTON_NEGATIVE:
							case DialogInterface.BUTTON_NEUTRAL:
							default: {
								pendingType = -1;
								pendingIndex = -1;
								break;
							}
						}
					}
				};

				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(final DialogInterface arg0) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
			}
			else {
				ActivityCompat.requestPermissions(this, new String [] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, soundType);
			}
		}
		else {
			// Request codes map to RingtoneManager types; any other code sets nothing but still
			// clears the pending request.
			switch (soundType) {
				case AUDIO_REQUEST_CODE_SET_RINGTONE: {
					setTrackAsSound(selectedIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case AUDIO_REQUEST_CODE_SET_NOTIFICATION_SOUND: {
					setTrackAsSound(selectedIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case AUDIO_REQUEST_CODE_SET_ALARM_SOUND: {
					setTrackAsSound(selectedIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	/**
	 * Registered in onStart and unregistered in onStop for SetRingtoneService's RINGTONE_SET and
	 * ERROR actions.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.mivorio.dev614087.app981877.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return navHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		/**
		 * LOADED adopts the manager's playlist, pushes it to the service, redraws and saves;
		 * NOT_LOADED starts an expansion; EXPANDED adopts like LOADED without saving and hides the
		 * spinner; ERROR hides the spinner only for an expansion error.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ((getManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
				// Computed before the playlist field is replaced, so it compares the service's
				// list with the old one; a service with no list also counts.
				boolean isUsingAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				// Modes are read before the field is replaced because getRepeatMode and
				// getShuffleMode fall back to the playlist's own mode when preferences are
				// unavailable.
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = getManagerPlaylist();
				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					// Writes the adopted list back through the manager: setManagerPlaylist, then a
					// SAVE request.
					savePlaylist();

					if (isUsingAudioService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}

					isPlaybackRefreshEnabled();
					refreshPlaybackViews();
					isVerboseLogging();
					if (audioService != null && isPlayingThisPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						startBlinking();
					}
					isDebugMode();
				}
			}
			else if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
				// No saved list could be used, so the list is rebuilt from the resource arrays;
				// expandPlaylist asks the manager to save it afterwards.
				expandPlaylist();
			}
			else if ((getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
				boolean isUsingAudioService = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist managerPlaylist = getManagerPlaylist();

				if (managerPlaylist != null) {
					playlist = managerPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncServicePlaylist(playlist);

					refreshPlaylistView();

					updateModeIndicators();

					if (isUsingAudioService) {
						audioService.setPlaylist(playlist);
						audioService.resumePosition = 0;
					}
					isDebugMode();
				}

				// The spinner is hidden even when the manager returned no playlist.
				hideRefreshItem();
			}
			else if ((getManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
			}
			else if ((getManagerPrefix() + "broadcast.ERROR").equals(action)) {
				// The status extra must name a PlaylistStatus constant; valueOf throws on an
				// unknown name.
				String statusString = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS");
				if (statusString != null) {
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);
					switch (status) {
						case ERROR_EXPANDING: {
							hideRefreshItem();
							break;
						}
						default: {
							break;
						}
					}
				}
			}
		}
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service is playing this screen's playlist, so
		 * another screen's playback never touches these views.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (!isPlayingThisPlaylist()) {
				return;
			}
			if ("com.mivorio.dev614087.app981877.broadcast.STATE_CHANGED".equals(action)) {
				// The STATE extra must name an AudioService.PlayerState constant; valueOf throws
				// on a missing or unknown name.
				String state = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.STATE");
				intent.getIntExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
				switch (AudioService.PlayerState.valueOf(state)) {
					case Playing: {
						isPlaybackRefreshEnabled();
						refreshPlaybackViews();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;
					}

					case Paused: {
						updatePlayPauseButtons(false);
						startBlinking();
						break;
					}

					case Stopped: {
						// onStop clears seekBar, so a stop that arrives after a restart looks it
						// up again; the title is blanked unless it already shows no_track.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;
					}

					// Shows the service's now-playing text and the pause button while the track
					// prepares, with the time reset to 0:00.
					case Preparing: {
						if (audioService != null) {
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;
					}

					default: {
						break;
					}
				}
				// Rows are redrawn after each state change so they show the new playing, paused or
				// stopped state.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}

			else if ("com.mivorio.dev614087.app981877.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.mivorio.dev614087.app981877.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(formatTime(position));
				}
				else {
					isVerboseLogging();
				}
			}

			else if ("com.mivorio.dev614087.app981877.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				isNowPlayingTextEnabled();
				String nowPlayingText = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.NOW_PLAYING_TEXT");
				// An empty text shows no_track. When the player is stopped and the title shows
				// something other than no_track, the new text is replaced by an empty one, so a
				// stopped player does not show a fresh track name.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				}
				else {
					boolean isStopped = (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped);
					if (isStopped && !(statusText == null || statusText.equals(getString(R.string.no_track)))) {
						nowPlayingText = "";
					}
				}
				setTrackTitle(nowPlayingText);
			}

			else if ("com.mivorio.dev614087.app981877.broadcast.TRACK_CHANGED".equals(action)) {
			}

			else if ("com.mivorio.dev614087.app981877.broadcast.ERROR".equals(action)) {
				// A service error message replaces the track title; a missing message leaves it
				// unchanged.
				String errorMessage = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.ERROR_MESSAGE");
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			isDebugMode();
		}
	}

	private void stopBlinking() {
		// Stopping always leaves the time text visible, whichever phase the blink was in.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void startBlinking() {
		if (blinker != null) {
			blinker.start();
		}
	}

	private void updateModeIndicators() {
		// Both indicators are drawn from the preference-backed modes, not from the playlist's
		// fields.
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				MenuItem chosenItem = shuffleMenu.findItem(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (chosenItem != null) {
					chosenItem.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu repeatMenu = repeatMenuItem.getSubMenu();
			if (repeatMenu != null) {
				int chooseItem;
				Playlist.RepeatMode repeatMode = getRepeatMode();
				switch (repeatMode) {
					// default shares the OFF block, so an unknown repeat mode checks the off item.
					default:
					case OFF: {
						chooseItem = R.id.repeat_mode_off;
						break;
					}
					case ONE_TRACK: {
						chooseItem = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS: {
						chooseItem = R.id.repeat_mode_all;
						break;
					}
				}
				MenuItem chosenItem = repeatMenu.findItem(chooseItem);
				if (chosenItem != null) {
					chosenItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		if (refreshPending) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				showRefreshItem();
			}
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (pendingTrack != null) {
			outState.putParcelable(STATE_GET_TRACK_INFO, pendingTrack);
		}
		outState.putString(STATE_LAST_BAD_URL, lastBadUrl);
		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(STATE_SCROLLY, trackInfoScrollY);
			}
		}
		outState.putString(STATE_TITLE, trackInfoTitle);
		outState.putString(STATE_ALBUM, trackInfoAlbum);
		outState.putString(STATE_ARTIST, trackInfoArtist);
		outState.putString(STATE_YEAR, trackInfoYear);
		outState.putString(STATE_SHOUTCAST, trackInfoShoutcast);
		outState.putString(STATE_DESCRIPTION, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY, progressPending);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION, refreshPending);
		outState.putBoolean(STATE_PLAYLIST_EXPANDABLE, playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case AUDIO_DIALOG_TRACK_INFO: {
				LayoutInflater factory = LayoutInflater.from(this);
				// The view is kept in a field so onPrepareDialog and onSaveInstanceState can reach
				// it while the dialog exists.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				AlertDialog.Builder builder = new AlertDialog.Builder(this)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						});

				dialog = builder.create();
				break;
			}

			case AUDIO_DIALOG_GETTING_TRACK_INFO: {
				ProgressDialog alertDialog = new ProgressDialog(this);
				dialog = alertDialog;
				alertDialog.setMessage(getString(R.string.getting_track_info));
				alertDialog.setIndeterminate(true);
				alertDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (currentTask != null) {
							currentTask.cancel(true);
							// A cancelled status fetch also marks the stream's URL as bad, so
							// reopening the info for the same stream skips the network call.
							if (currentTask instanceof FetchHtmlTask) {
								lastBadUrl = pendingTrack.uri;
							}
							currentTask = null;
							pendingTrack = null;
							// Removing rather than dismissing discards the dialog, so the next
							// showDialog creates it again and onPrepareDialog starts a new fetch.
							removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}

			default: {
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case AUDIO_DIALOG_TRACK_INFO: {
				if (showingTrackInfo && trackInfoView != null) {
					TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textView != null) {
						String title = "";
						// An empty or missing title shows the track_has_no_title string instead.
						if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
							title = trackInfoTitle;
						}
						else {
							title = getString(R.string.track_has_no_title);
						}
						textView.setText(title);
					}

					final View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					final View artistLine = trackInfoView.findViewById(R.id.artist_line);
					final TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}
						if (artistText != null) {
							artistText.setText(trackInfoArtist);
							artistText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}
						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}
						if (artistText != null) {
							artistText.setVisibility(View.GONE);
						}
					}

					final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					final View albumLine = trackInfoView.findViewById(R.id.album_line);
					final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}
						if (albumText != null) {
							albumText.setText(trackInfoAlbum);
							albumText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}
						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}
						if (albumText != null) {
							albumText.setVisibility(View.GONE);
						}
					}

					final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					final View yearLine = trackInfoView.findViewById(R.id.year_line);
					final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}
						if (yearText != null) {
							yearText.setText(trackInfoYear);
							yearText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}
						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}
						if (yearText != null) {
							yearText.setVisibility(View.GONE);
						}
					}

					final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}
						if (shoutcastText != null) {
							shoutcastText.setText(trackInfoShoutcast);
							shoutcastText.setVisibility(View.VISIBLE);
						}
					}
					else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}
						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}
						if (shoutcastText != null) {
							shoutcastText.setVisibility(View.GONE);
						}
					}

					final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}
						if (descriptionText != null) {
							descriptionText.setText(trackInfoDescription);
							descriptionText.setVisibility(View.VISIBLE);

							// The saved offset is applied in a post, after the dialog has laid
							// out, and only when a description is present.
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								scrollView.post(new Runnable () {
									@Override
									public void run() {
										scrollView.scrollTo( 0, trackInfoScrollY );
									}
								});
							}
						}
					}
					else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}
						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}
						if (descriptionText != null) {
							descriptionText.setVisibility(View.GONE);
						}
					}
				}
				break;
			}

			case AUDIO_DIALOG_GETTING_TRACK_INFO: {
				final AudioItem trackInfo = pendingTrack;
				if (trackInfo != null) {
					// Live streams fetch their status page unless the URL equals lastBadUrl, in
					// which case empty metadata is shown at once without a network call.
					if (trackInfo.type.isLiveStream()) {
						if (isNewBadUrl(trackInfo.uri)) {
							pendingTrack = trackInfo;
							FetchHtmlTask.TrackCallback callback = new FetchHtmlTask.TrackCallback () {
								@Override
								public void onResolved(StreamMetadata result) {
									// A null result marks the URL as bad; onError routes through
									// onResolved(null), so both failures take this path.
									if (result == null) {
										lastBadUrl = trackInfo.uri;
									}
									showTrackInfo(trackInfo, result);
								}

								@Override
								public void onError(String url, int errorCode) {
									onResolved(null);
								}
							};
							FetchHtmlTask fetchHtmlTask = new FetchHtmlTask(callback);
							currentTask = fetchHtmlTask;
							fetchHtmlTask.execute(new String[] {trackInfo.uri});
						}
						else {
							showTrackInfo(trackInfo, StreamMetadata.empty());
						}
					}
					else
					{
						// Files and assets show only the item's own title and description, so
						// every callback outcome passes empty or null metadata.
						pendingTrack = trackInfo;
						// Tags are not shown: the dialog has the item's own title and description.
						AbsFetchMetadataTaskCallback callback = new AbsFetchMetadataTaskCallback () {
							@Override
							public void onMetadataFetched(AudioMetadata result) {
								showTrackInfo(trackInfo, StreamMetadata.empty());
							}

							@Override
							public void onDescriptionFetched(String text) {
								showTrackInfo(trackInfo, StreamMetadata.empty());
							}

							@Override
							public void onFetchFailed() {
								// showTrackInfo treats null the same as empty metadata.
								showTrackInfo(trackInfo, null);
							}
						};
						// Assets are opened from the app's assets, prefixed by the playlist folder
						// when it is non-empty: folder "music" with uri "a.mp3" opens
						// "music/a.mp3".
						if (trackInfo.isAsset()) {
							FetchStreamInfoTask fetchStreamInfoTask = new FetchStreamInfoTask(callback);
							currentTask = fetchStreamInfoTask;
							try {
								String fileToLoad = trackInfo.uri;
								String folder = playlist.folder;
								if (folder != null && !"".equals(folder)) {
									fileToLoad = folder + "/" + fileToLoad;
								}
								fetchStreamInfoTask.execute(new AssetFileDescriptor[] {getAssets().openFd(fileToLoad)});
							}
							catch (IOException e) {
								e.printStackTrace();
								currentTask = null;
								pendingTrack = null;
								// When the asset cannot be opened, the posted step removes the
								// progress dialog after this call returns and shows the
								// describeTrack text as a toast.
								if (handler != null) {
									handler.post(new Runnable () {
										@Override
										public void run() {
											removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
											String description = describeTrack(trackInfo);
											Toast.makeText(Audio540885.this, description, Toast.LENGTH_LONG).show();
										}
									});
								}
							}
						}
						else {
							// Any other non-live item is fetched by URI with FetchShoutcastTask.
							FetchShoutcastTask fetchShoutcastTask = new FetchShoutcastTask(callback);
							currentTask = fetchShoutcastTask;
							fetchShoutcastTask.execute(new String[] {trackInfo.uri});
						}
					}
				}
				else {
					// Changed tracks before fetch completed
					if (handler != null) {
						// Posted so the dialog is removed after onPrepareDialog returns.
						handler.post(new Runnable () {
							@Override
							public void run() {
								removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
							}
						});
					}
				}
				break;
			}

			default: {
				break;
			}
		}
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
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onStart() {
		super.onStart();

		streamMode = PodcastPreferences.getPlayerType(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			// The START action, null data and explicit class are all part of the bind intent.
			Intent intent = new Intent("com.mivorio.dev614087.app981877.audio.action.START", null, Audio540885.this, AudioService.class);
			intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
			bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheBound) {
			// bindService returns true when the bind is under way, so cacheBound is set before the
			// connection arrives.
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app981877.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev614087.app981877.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev614087.app981877.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev614087.app981877.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev614087.app981877.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				broadcastManager.registerReceiver(audioReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev614087.app981877.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
			filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_SAVED");
			filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
			filter.addAction(getManagerPrefix() + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// The service may still be unbound here, which shows the no_track state until
		// onServiceConnected refreshes again.
		refreshPlaybackViews();
	}

	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable && !isManagerSavingOrExpanding()) {
			savePlaylist();
		}

		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}
		// Unbinding, also of a bind still requested, resets both flags so the next onStart binds
		// again.
		if (serviceBound || bindRequested) {
			unbindService(playServiceConnection);
			serviceBound = false;
			bindRequested = false;
		}
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}
		// The blink stops with the screen; onServiceConnected starts it again on a paused list.
		stopBlinking();
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached view references are dropped so the next refresh finds them by id again.
		titleView = null;
		seekBar = null;

		// A spinner shown during expansion is removed; a running expansion shows it again only
		// through a later showRefreshItem.
		hideRefreshItem();
	}

	@Override
	public void onDestroy() {
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		pendingTrack = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onUserLeaveHint () {
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retaining = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retaining = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdHelper.refresh();
			PlaylistStatus update = getManagerStatus();
			if (update == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			}
			else if (update == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
		if (backgroundColor != -1) {
			toolbarColor = backgroundColor;
			LinearLayout layout = (LinearLayout)findViewById(R.id.music_controls);
			if (layout != null) {
				layout.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(iconColor);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case AUDIO_REQUEST_CODE_WRITE_SETTINGS: {
				if (canWriteSettings()) {
					if (pendingType != -1 && pendingIndex != -1) {
						requestStorageAndSetSound(pendingType, pendingIndex);
					}
				}
				else {
					pendingType = -1;
					pendingIndex = -1;
				}
				break;
			}

			default: {
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Created first because onStart registers all receivers through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(getTitleId());

		ViewStub controlStub = (ViewStub) findViewById(R.id.music_controls);
		if (controlStub != null) {
			// The control bar is inflated before the buttons are looked up, since they live in
			// music_controls.
			controlStub.setLayoutResource(R.layout.music_controls);
			// With NO_ID the inflated layout keeps the id of its own root view.
			controlStub.setInflatedId(View.NO_ID);
			View inflated = controlStub.inflate();
			if (inflated == null) {
				controlStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);

		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// Later code uses playlistView without null checks, so the layout must contain this
		// recycler.
		playlistView = (RecyclerView) findViewById(R.id.recycler);

		// use a linear layout manager
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		if (appNameId == -1) {
			appNameId = ThemeHelper.getAppNameId(this);
		}

		boolean playTrackInfo = false;
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			lastBadUrl = savedInstanceState.getString(STATE_LAST_BAD_URL);
			pendingTrack = (AudioItem) savedInstanceState.getParcelable(STATE_GET_TRACK_INFO);
			if (pendingTrack != null) {
				playTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TITLE);
			trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM);
			trackInfoArtist = savedInstanceState.getString(STATE_ARTIST);
			trackInfoYear = savedInstanceState.getString(STATE_YEAR);
			trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST);
			trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION);
			trackInfoScrollY = savedInstanceState.getInt(STATE_SCROLLY, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			// The restored title is shown at once, before the service connects.
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			progressPending = savedInstanceState.getBoolean(STATE_START_PROGRESS_WHEN_ACTION_READY);
			refreshPending = savedInstanceState.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState.getBoolean(STATE_PLAYLIST_EXPANDABLE);
		}

		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		playlistPending = false;

		// With the manager idle, an expandable list is loaded from its saved file, with maximum
		// age 0 instead of one day when the info dialog was showing or a fetch was pending. A list
		// that needs no expansion is built here from the four arrays and shown straight away.
		if (!isManagerLoadingOrExpanding()) {
			playlistExpandable = Playlist.isExpandable(this,
					getTrackArrayIds()[3], getTrackArrayIds()[0]);
			if (playlistExpandable) {
				refreshPending = true;
				loadPlaylist(showingTrackInfo || playTrackInfo ? 0L : 86400000L);
			}
			else {
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
				builder.path = getPlaylistPath();
				Playlist.PlaylistExpander expander = builder.addTracks(this,
						getTrackArrayIds()[0],
						getTrackArrayIds()[1],
						getTrackArrayIds()[2],
						getTrackArrayIds()[3]);
				expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
				expander.shuffleMode = getShuffleMode();
				expander.repeatMode = getRepeatMode();
				// The class name is the id, the same one expandPlaylist gives its expander.
				expander.id = getClass().getName();
				playlist = expander.build();
				refreshPlaylistView();
			}
		}
		else {
			// The manager is busy, so the list waits for its broadcast; on a fresh start
			// expandability is computed here, since no bundle supplies it.
			if (savedInstanceState == null) {
				refreshPending = playlistExpandable = Playlist.isExpandable(this,
						getTrackArrayIds()[3], getTrackArrayIds()[0]);
			}
			if (isManagerExpanding()) {
				showRefreshItem();
			}
		}

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}

		// -1 derives the icon colour from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * A colour of -1 derives the icon colour from the toolbar theme. inactiveColor blends the
	 * toolbar colour with it and marks the off state of the shuffle and repeat indicators.
	 */
	private void applyThemeColors(int color) {
		if (color == -1) {
			int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (themeResource != 0) {
				iconColor = ThemeUtils.getActiveColor(ThemeUtils.getOverlaidTheme(this, themeResource));
			}
		}
		else {
			iconColor = color;
		}
		// inactiveColor equals iconColor unless a toolbar theme is found to blend with.
		inactiveColor = iconColor;
		int themeResource = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (themeResource != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.getOverlaidTheme(this, themeResource), iconColor);
		}

		// Play, pause, previous, next and the time and title texts get iconColor; the mode
		// indicators start inactive until updateModeIndicators redraws them.
		ImageView imageView = (ImageView) findViewById(R.id.play);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pauseView = (ImageView) findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
		imageView = (ImageView)findViewById(R.id.prev);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.next);
		if (imageView != null) {
			imageView.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageView = (ImageView)findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null) {
			textView.setTextColor(iconColor);
		}
	}

	private void loadPlaylist(long maxAge) {
		// The manager answers a LOAD with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the maximum age
		// is in milliseconds.
		Intent intent = new Intent(getManagerPrefix() + "action.LOAD", null, Audio540885.this, getManagerClass());
		intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent(getManagerPrefix() + "action.SAVE", null, Audio540885.this, getManagerClass());
		intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		// The playlist reaches the manager through setManagerPlaylist, not through the intent, so
		// it is set before the service starts.
		setManagerPlaylist(playlist);
		startService(intent);
	}

	private void expandPlaylist() {
		// Seeds the manager with a playlist built from an expander with no tracks, carrying path,
		// modes and id, and sends the four array resource ids with SAVE_AFTER_EXPANDING; the
		// answer arrives as PLAYLIST_EXPANDED or ERROR.
		Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null, getApplicationContext(), getManagerClass());
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.path = getPlaylistPath();
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		setManagerPlaylist(builder.build());

		intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILES_RES_ID", getTrackArrayIds()[0]);
		intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TITLES_RES_ID", getTrackArrayIds()[1]);
		intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackArrayIds()[2]);
		intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackArrayIds()[3]);
		intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
		intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);
		// The spinner shows now and is hidden by the EXPANDED or expansion-error broadcast.
		showRefreshItem();
	}

	// Hands the given playlist to the audio service, keeping the service's current track selected
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Without a service or a new list nothing happens; a service without a list simply takes
		// the new one.
		if (audioService != null && newPlaylist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.sync();
				if (!audioServicePlaylist.matches(playlist)) {
					// A service list that is neither matched by this screen's list nor the same
					// playlist as the new one belongs to other playback, so it is left as it is.
					if (!audioServicePlaylist.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentIndex = audioServicePlaylist.getCurrentIndex();
					// The service list's index is trusted only while it still points at the
					// service's current item; otherwise the item is looked up in the new list,
					// first as an item and then by URI.
					if (currentIndex == -1 || !AudioItem.areSame(audioServicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentIndex = newPlaylist.indexOf(currentTrack);
							if (currentIndex == -1) {
								currentIndex = newPlaylist.indexOf(currentTrack.uri);
							}
						}
						else {
							currentIndex = -1;
						}
					}
					// An index of -1, or one outside the new list, leaves the new list's own
					// current index unchanged.
					if (newPlaylist.isValidIndex(currentIndex)) {
						newPlaylist.setCurrentIndex(currentIndex);
					}
				}
				// The new list takes over the service's player state before it is handed to the
				// service.
				newPlaylist.playerState = audioService.getPlayerState();
			}
			audioService.setPlaylist(newPlaylist);
			audioService.resumePosition = 0;
		}
	}

	/**
	 * Reconciles cache entries with the playlist on a background thread and returns true when any
	 * entry changed, which makes onPostExecute redraw the rows.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Boolean, Boolean> {
		Audio540885 activity;

		@Override
		protected void onPostExecute(Boolean result) {
			// A cancelled task or a pass without changes skips the redraw.
			if (!isCancelled() && result) {
				if (activity.playlistView != null) {
					RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}

		@Override
		protected Boolean doInBackground (Object ... params) {
			boolean updateNeeded = false;

			// Nothing is checked until both the playlist and the cache service exist.
			if (activity.playlist != null && activity.cacheService != null) {
				boolean isOnline = NetworkState.isConnected();
				boolean isOnWifi = NetworkState.isOnWifi();
				if (activity.audioService != null) {
					boolean isMyTrack = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another list, currentTrack is the empty item, so no
					// row counts as playing.
					AudioItem currentTrack = isMyTrack ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int items = activity.playlist.size();
					for (int i = 0; i < items && !isCancelled(); ++i) {
						AudioItem trackInfo = activity.playlist.getItem(i);
						if (trackInfo != null) {
							String absoluteUri = trackInfo.uri;
							boolean isPlaying = trackInfo.isSameItem(currentTrack);
							if (activity.cacheService.hasEntry(absoluteUri)) {

								CacheItem cacheItem = activity.cacheService.getItem(absoluteUri);
								if (cacheItem.complete) {
									// A local copy counts as valid only when
									// the device is online and the cached file exists.
									boolean isValid = (isOnline && activity.isCachedFileValid(cacheItem.fileName));
									// A finished entry is demoted when the device is offline or
									// its file is missing.
									if (!isValid) {
										activity.cacheService.setFinished(absoluteUri, false);
										updateNeeded = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									// A downloaded entry that is not yet finished becomes finished
									// when its file is valid, or returns to NONE; either way the
									// rows need redrawing.
									boolean isValid = (isOnline && activity.isCachedFileValid(cacheItem.fileName));
									if (isValid) {
										activity.cacheService.setFinished(absoluteUri, true);
									}
									else {
										activity.cacheService.setStatus(absoluteUri, CacheItem.CacheState.NONE);
									}
									updateNeeded = true;
								}

								CacheItem.CacheState cacheState = cacheItem.state;
								// A queued remote track is handed to the downloader only with a
								// Wi-Fi connection and never for a live stream.
								if (isOnWifi && cacheState == CacheItem.CacheState.QUEUED) {
									// Queued entries start downloading only on Wi-Fi and only for
									// cacheable, non-live tracks.
									if (trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
										activity.cacheService.download(trackInfo.uri);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isMyTrack || !isPlaying)) {
									// A row still marked PLAYING or STREAMING that is not the
									// service's current track of this list becomes STOPPED.
									activity.cacheService.setStatus(absoluteUri, CacheItem.CacheState.STOPPED);
									updateNeeded = true;
								}
							}
							// The service's current track takes STREAMING, PLAYING or PAUSED from
							// the service, whether or not it had a cache entry.
							if (isMyTrack && isPlaying) {
								if (activity.audioService.isPlaying()) {
									CacheItem.CacheState cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;
									activity.cacheService.setStatus(absoluteUri, cacheState);
									updateNeeded = true;
								}
								else if (activity.audioService.isPaused()) {
									activity.cacheService.setStatus(absoluteUri, CacheItem.CacheState.PAUSED);
									updateNeeded = true;
								}
							}
						}
					}
				}
				else {
					// Without a service only file validity is checked; a valid finished entry is
					// skipped.
					int items = activity.playlist.size();
					for (int i = 0; i < items && !isCancelled(); ++i) {
						AudioItem trackInfo = activity.playlist.getItem(i);
						if (trackInfo != null) {
							String absoluteUri = trackInfo.uri;
							if (activity.cacheService.hasEntry(absoluteUri)) {
								CacheItem cacheItem = activity.cacheService.getItem(absoluteUri);
								if (cacheItem.complete) {
									boolean isValid = (isOnline && activity.isCachedFileValid(cacheItem.fileName));
									if (isValid) {
										continue;
									}
									activity.cacheService.setFinished(absoluteUri, false);
									updateNeeded = true;
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean isValid = (isOnline && activity.isCachedFileValid(cacheItem.fileName));
									if (isValid) {
										activity.cacheService.setFinished(absoluteUri, true);
									}
									else {
										activity.cacheService.setStatus(absoluteUri, CacheItem.CacheState.NONE);
									}
									updateNeeded = true;
								}
							}
						}
					}
				}
			}
			return updateNeeded;
		}
	}

	private void refreshPlaylistView() {
		// Creates the adapter on first use and otherwise swaps its playlist, restores the scroll
		// position, then plays a requested row; playback starts only when the service is stopped
		// or paused on another list, so this list's own playing or paused track is not
		// interrupted.
		if (playlistView == null) {
			return;
		}

		if (playlistView.getAdapter() == null) {
			PlaylistAdapter arrayAdapter = new PlaylistAdapter(this, this, this, playlist, getRowLayoutId());
			playlistView.setAdapter(arrayAdapter);
		}
		else {
			PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();

		if (playlist != null && audioService != null) {
			boolean isMyTrack;
			if (autoPlayTrack >= 0) {
				isMyTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isMyTrack)) {
					playTrackAt(autoPlayTrack);
				}
				// The request is dropped even when playback was not started, so it fires at most
				// once.
				autoPlayTrack = -1;
			}
			else {
				if (!playlistPending) {
					// With no pending playback there is nothing more to do here.
					return;
				}
				isMyTrack = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !isMyTrack)) {
					playTrackAt(0);
				}
			}
			playlistPending = false;
		}
	}

	private void playTrackAt(final int index) {
		// Sets the list's current index, then hands the whole list to the service with autoplay
		// off and sends a play action naming the index; nothing is sent when the adapter has no
		// item there or the service is null.
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		AudioItem trackInfo = null;
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		if (adapter != null) {
			trackInfo = adapter.getItem(index);
		}
		if (trackInfo != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.resumePosition = 0;
			audioService.setAutoPlay(false);
			// The same intent serves startService and, when not bound, bindService.
			Intent intent = new Intent(audioService.getPlayAction(), null, Audio540885.this, audioService.getClass());
			intent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX", index);
			startService(intent);
			// The title view is looked up again on the next refresh.
			titleView = null;
			if (!serviceBound) {
				bindRequested = true;
				bindService(intent, playServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else {
				refreshPlaybackViews();
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		int itemId = item.getItemId();
		if (itemId != -1) {
			final int groupId = item.getGroupId();
			final int index = itemId;
			switch (groupId) {
				// Sound entries need write-settings access first and the storage permission next;
				// each request path stores the row until the grants arrive.
				case AUDIO_CONTEXT_MENU_RINGTONE: {
					if (ringtoneEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(groupId, index);
						}
						else {
							requestWriteSettingsAndSetSound(groupId, index);
						}
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND: {
					if (notificationEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(groupId, index);
						}
						else {
							requestWriteSettingsAndSetSound(groupId, index);
						}
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_ALARM_SOUND: {
					if (alarmEnabled) {
						if (canWriteSettings()) {
							requestStorageAndSetSound(groupId, index);
						}
						else {
							requestWriteSettingsAndSetSound(groupId, index);
						}
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_SHARE: {
					if (shareEnabled) {
						Intent shareIntent = null;
						if (playlist != null) {
							AudioItem selectedItem = playlist.getItem(index);
							if (selectedItem != null) {
								String text = describeTrack(selectedItem);
								// describeTrack always formats listening_to, so the app-name
								// fallback is used only when that format yields an empty string.
								if (text.length() == 0) {
									text = getString(R.string.listening_to, ThemeHelper.getDisplayName(Audio540885.this, appNameId));
								}
								shareIntent = new Intent(Intent.ACTION_SEND);
								shareIntent.setType("text/plain");
								shareIntent.putExtra(Intent.EXTRA_TEXT, text);
							}
							else {
								Toast.makeText(Audio540885.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(Audio540885.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (shareIntent != null) {
							startActivity(shareIntent);
						}
					}
					break;
				}

				case AUDIO_CONTEXT_MENU_INFO: {
					if (playlist != null) {
						AudioItem selectedItem = playlist.getItem(index);
						if (selectedItem != null) {
							pendingTrack = selectedItem;
							// The progress dialog's onPrepareDialog reads pendingTrack and starts
							// the fetch.
							showDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
						}
					}
					break;
				}

				case 11: {
					// Download the track, then play it
					if (playlist != null) {
						AudioItem trackInfo = playlist.getItem(index);
						if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
							// Distinct request codes keep the two PendingIntents apart, since
							// PendingIntent matching ignores extras.
							int requestCode = UniqueIds.next();
							String trackTitle = trackInfo.title;
							Intent intent = new Intent("com.mivorio.dev614087.app981877.audio.action.PLAY", null, Audio540885.this, AudioService.class);
							intent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX", index);
							intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
							if (playlist != null) {
								intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_ID", playlist.id);
							}

							intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_MANAGER_PREFIX", getManagerPrefix());
							if (trackTitle != null && !trackTitle.isEmpty()) {
								intent.putExtra("com.mivorio.dev614087.app981877.extra.TITLE", trackTitle);
							}

							Intent playlistLoadIntent = createManagerLoadIntent(getPlaylistFileName());
							PendingIntent playlistLoadPendingIntent = PendingIntent.getService(this, UniqueIds.next(), playlistLoadIntent, 0);
							intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_LOAD_INTENT", playlistLoadPendingIntent);

							PendingIntent playCompleteIntent = PendingIntent.getService(Audio540885.this, requestCode, intent, 0);

							if (playCompleteIntent != null) {
								// A bound cache service starts the download directly; otherwise a
								// DOWNLOAD intent carries the URI, autoplay true and the play
								// intent to the service.
								if (cacheService != null) {
									cacheService.startDownload(trackInfo.uri, false, true, playCompleteIntent);
								}
								else {
									Intent downloadIntent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", trackInfo.uri);
									downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY_INTENT", playCompleteIntent);
									startService(downloadIntent);
								}
								getAnalyticsEventName();
								getActivityTitleForAnalytics();
							}
							else {
								Toast.makeText(Audio540885.this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
							}
						}
					}
					break;
				}

				case 12: {
					if (playlist != null) {
						AudioItem trackInfo = playlist.getItem(index);
						// Downloads without playing, for cacheable non-live tracks, directly or
						// through a DOWNLOAD intent when the cache service is not bound.
						if (trackInfo != null && trackInfo.isCacheable() && !trackInfo.type.isLiveStream()) {
							if (cacheService == null) {
								Intent intent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", trackInfo.uri);
								intent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", false);
								startService(intent);
							}
							else {
								cacheService.download(trackInfo.uri);
							}
						}
					}
					break;
				}

				case 13: {
					// Cancelling needs the bound cache service; without it nothing happens.
					if (playlist != null && cacheService != null) {
						AudioItem trackInfo = playlist.getItem(index);
						if (trackInfo != null) {
							cacheService.cancelDownload(trackInfo.uri);
						}
					}
					break;
				}

				case 14:
				case 15: {
					// Both entries play the row the same way a tap does.
					playTrackAt(index);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
					break;
				}

				// Pause and Stop act only when the row is the service's current track of this same
				// list.
				case 16: {
					// Pause
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getPauseAction(), null, Audio540885.this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case 17: {
					// Stop
					if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index))) {
						audioService.resumePosition = 0;
						audioService.setAutoPlay(false);
						Intent intent = new Intent(audioService.getStopAction(), null, Audio540885.this, audioService.getClass());
						startService(intent);
					}
					break;
				}

				case 18: {
					// For the current track the service seeks to 0 and the stored position is
					// reset; for other rows only the stored position is reset, which needs the
					// cache service, and rows are redrawn after either.
					if (audioService != null && playlist != null) {
						boolean positionReset = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
							audioService.resumePosition = 0;
							audioService.setAutoPlay(false);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setSize(playlist.getKey(index), 0);
							}
							positionReset = true;
						}
						else if (cacheService != null) {
							// Reset the saved position to 0
							cacheService.setSize(playlist.getKey(index), 0);
							positionReset = true;
						}
						if (positionReset) {
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				}

				// Deletes directly through a bound cache service, or sends a DELETE intent when it
				// is not bound.
				case 19: {
					// Delete the cached file
					if (playlist != null) {
						AudioItem trackInfo = playlist.getItem(index);
						if (trackInfo != null) {
							if (cacheService == null) {
								Intent intent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", trackInfo.uri);
								startService(intent);
							}
							else {
								cacheService.deleteCachedFile(trackInfo.uri);
							}
						}
					}
					break;
				}

				default: {
					return super.onContextItemSelected(item);
				}
			}
		}
		else {
			return super.onContextItemSelected(item);
		}

		return true;
	}

	@Override
	public void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (playlist != null) {
			if (playlist.isValidIndex(position)) {
				AudioItem trackInfo = playlist.getItem(position);
				if (trackInfo != null) {
					menu.setHeaderTitle(trackInfo.title);
					menu.add(AUDIO_CONTEXT_MENU_INFO, position, 0, R.string.audio_context_menu_track_info);
				}
				else {
					menu.setHeaderTitle(R.string.audio_context_menu_title);
				}
				if (ringtoneEnabled && isCellularPhone()) {
					menu.add(AUDIO_CONTEXT_MENU_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
				}
				if (notificationEnabled) {
					menu.add(AUDIO_CONTEXT_MENU_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
				}
				if (alarmEnabled) {
					menu.add(AUDIO_CONTEXT_MENU_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
				}
				if (shareEnabled) {
					menu.add(AUDIO_CONTEXT_MENU_SHARE, position, 0, R.string.audio_context_menu_share);
				}
			}
		}
	}

	@Override
	public void onItemClick(int index) {
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (index < 0) {
			return;
		}

		playTrackAt(index);

		getAnalyticsEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		switch (requestCode) {
			case AUDIO_REQUEST_CODE_SET_RINGTONE: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case AUDIO_REQUEST_CODE_SET_NOTIFICATION_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case AUDIO_REQUEST_CODE_SET_ALARM_SOUND: {
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setTrackAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default: {
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingType = -1;
		pendingIndex = -1;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		switch (item.getItemId()) {
			case R.id.refresh: {
				saveListPosition();
				expandPlaylist();
				getAnalyticsEventName();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}

			case R.id.goto_current_track: {
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}

			case R.id.share: {
				String subject = "";
				// Only a prepared service supplies the now-playing text; the no_track placeholder
				// is not shared.
				if (audioService != null && audioService.isPrepared()) {
					String title = audioService.getNowPlayingText();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						subject = getString(R.string.listening_to, title);
					}

					AudioItem selectedItem = audioService.getCurrentItem();
					if (selectedItem != null && selectedItem.hasShareableUri()) {
						if (subject.length() > 0) {
							subject += " ";
						}
						subject += selectedItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					subject = describeTrack(playlist.getCurrentItem());
				}

				if (subject.length() == 0) {
					subject = getString(R.string.listening_to, ThemeHelper.getDisplayName(Audio540885.this, appNameId));
				}

				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, subject);
				startActivity(shareIntent);
				handled = true;
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio540885.this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			}

			case R.id.shuffle_mode_on: {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}

			case R.id.shuffle_mode_off: {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}

			case R.id.repeat_mode_off: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_single: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			}

			case R.id.repeat_mode_all: {
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			}

			default: {
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}
		switch (v.getId()) {
			case R.id.play: {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.resumePosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, Audio540885.this, audioService.getClass());
					int trackIndex = (playlist != null) ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
					startService(intent);
					getAnalyticsEventName();
					getActivityTitleForAnalytics();
				}
				break;
			}

			case R.id.pause: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getPauseAction(), null, Audio540885.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.stop: {
				if (audioService != null) {
					Intent intent = new Intent(audioService.getStopAction(), null, Audio540885.this, audioService.getClass());
					startService(intent);
				}
				break;
			}

			case R.id.prev: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getPreviousAction(), null, Audio540885.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio540885.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case R.id.next: {
				if (isPlayingThisPlaylist()) {
					Intent intent = new Intent(audioService.getNextAction(), null, Audio540885.this, audioService.getClass());
					startService(intent);
				}
				else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = playlistView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
					else {
						Toast.makeText(Audio540885.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
				break;
			}

			case R.id.indicator_shuffle: {
				if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
				break;
			}

			case R.id.indicator_repeat: {
				Playlist.RepeatMode mode = getRepeatMode();
				switch (mode) {
					case OFF: {
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					}
					case ONE_TRACK: {
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					}
					case ALL_TRACKS: {
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					default: {
						break;
					}
				}
				break;
			}

			default: {
				break;
			}
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
		// Applies the mode to the service and the local list, redraws the indicator, commits it to
		// preferences synchronously and shows the toast text when there is one.
		if (audioService != null) {
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
		updateRepeatIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
		// Shuffling reorders the local list; the service list is reshuffled only when it does not
		// already share the local list's shuffle.
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null) {
			servicePlaylist = audioService.getPlaylist();
		}
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				boolean isSame = (playlist != null) ? servicePlaylist.sharesShuffleWith(playlist) : false;
				if (!isSame) {
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIndicator(mode);
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(SHUFFLE_MODE, mode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0) {
			showToast(toastText);
		}
	}

	/**
	 * Keys in the activity-private preferences from getPreferences, separate from the file
	 * getPrefs opens.
	 */
	private static final String CURRENT_TRACK = "currentTrack";

	private static final String LIST_INDEX = "listIndex";

	private static final String PLAYER_STATE = "playerState";

	private void saveListPosition() {
		// The first fully visible row is saved; NO_POSITION, when no row is fully visible, is
		// saved as 0. With rows 3 to 9 on screen and row 3 cut off, 4 is saved.
		if (layoutManager != null) {
			int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (firstVisible == RecyclerView.NO_POSITION) {
				firstVisible = 0;
			}
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(LIST_INDEX, firstVisible);
					if (playlist != null) {
						editor.putString(PLAYER_STATE, playlist.playerState.name());
						editor.putInt(CURRENT_TRACK, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	private void restoreListPosition() {
		// Scrolls to the saved row, 0 when none was saved.
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt(LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The preference decides; loadRepeatPref returns null only when getPrefs gives no
		// preferences, and only then are the playlist, the service and finally OFF consulted.
		Playlist.RepeatMode mode = loadRepeatPref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getRepeatMode();
				}
				else {
					mode = Playlist.RepeatMode.OFF;
				}
			}
		}
		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode mode = loadShufflePref();
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			}
			else {
				if (audioService != null) {
					mode = audioService.getShuffleMode();
				}
				else {
					mode = Playlist.ShuffleMode.SEQUENTIAL;
				}
			}
		}
		return mode;
	}

	private static final String REPEAT_MODE = "REPEAT_MODE";

	private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
		// OFF uses the plain repeat icon in the inactive colour, ONE_TRACK the repeat-one icon and
		// ALL_TRACKS the plain icon, both in iconColor; the filter at the end applies the chosen
		// colour.
		ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null) {
			int color;
			switch (repeatMode) {
				default:
				case OFF: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
				}
				case ONE_TRACK: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = iconColor;
					break;
				}
				case ALL_TRACKS: {
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
					color = iconColor;
					break;
				}
			}

			repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	/**
	 * The stored key is "PLAYLIST_MODE"; existing preferences are read under this string, so
	 * changing it loses the saved shuffle mode.
	 */
	static final String SHUFFLE_MODE = "PLAYLIST_MODE";

	private Playlist.ShuffleMode loadShufflePref() {
		Playlist.ShuffleMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to SEQUENTIAL when nothing is stored; valueOf throws if the stored string
			// is not a ShuffleMode name.
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(SHUFFLE_MODE, Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		return mode;
	}

	private Playlist.RepeatMode loadRepeatPref() {
		Playlist.RepeatMode mode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// Defaults to OFF when nothing is stored; valueOf throws if the stored string is not a
			// RepeatMode name.
			mode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE, Playlist.RepeatMode.OFF.name()));
		}
		return mode;
	}

	private SharedPreferences getPrefs() {
		// A named preferences file, so the modes are shared by anything that opens this name,
		// unlike the activity-private file that getPreferences returns.
		return getSharedPreferences("com.mivorio.dev614087.app981877.AudioActivity", Context.MODE_PRIVATE);
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null) {
			int imageResource = R.drawable.ic_shuffle_black_24dp;
			// SHUFFLE only recolours the current drawable; the other cases also set the shuffle
			// icon and the inactive colour.
			switch (shuffleMode) {
				case SEQUENTIAL: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(imageResource));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SHUFFLE: {
					shuffleIndicator.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
					break;
				}
				default: {
					shuffleIndicator.setImageDrawable(getResources().getDrawable(imageResource));
					shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	private boolean isPlayingThisPlaylist() {
		// The gate used by the player receiver, the controls and the view refresh: a bound service
		// whose playlist is the same playlist as this screen's.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void setCurrentTime(String time) {
		// The view is looked up on first use and cached; onStop clears only titleView and seekBar,
		// not this one.
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	private void setTotalTime(String time) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	private void setTrackTitle(String title) {

		// Recorded before the view check, so the bundle and the no_track comparisons see the text
		// even without a title view.
		statusText = title;

		if (titleView == null) {
			titleView = (TextView)findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	private void updatePlayPauseButtons(boolean startPlaying) {
		// The pause button shows only when playing is requested and the service plays this list;
		// in every other case the play button shows.
		boolean isThisPlaying = startPlaying && isPlayingThisPlaylist();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (isThisPlaying) {
			if (playButton != null) {
				playButton.setVisibility(View.GONE);
			}
		}
		else {
			if (playButton != null) {
				playButton.setVisibility(View.VISIBLE);
			}
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (isThisPlaying) {
			if (pauseButton != null) {
				pauseButton.setVisibility(View.VISIBLE);
			}
		}
		else {
			if (pauseButton != null) {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void refreshPlaybackViews() {
		// The seek bar is looked up again on every call because onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// For this list the bar is enabled; when prepared, its maximum is the duration, the
			// title is filled only if missing or no_track, position and total time are set, and
			// the poller starts while playing.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					seekBar.setMax(audioService.getDuration());
					boolean setTitles = (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)));
					if (setTitles) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormat.format(duration));
					}
					else {
						setTotalTime("0:00");
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressRunnable, 1000);
					}
				}
				else {
					seekBar.setProgress(0);
				}
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Only user drags seek, and only while the service plays this list; the
						// time text follows the drag either way.
						if (fromUser && audioService != null) {
							if (isPlayingThisPlaylist()) {
								audioService.seekTo(progress);
							}
							setCurrentTime(formatTime(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						// Ignored
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						// Ignored
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Another list or no service resets the controls to the no_track state and redraws
				// the rows.
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();

				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	void showTrackInfo(AudioItem trackInfo, StreamMetadata streamMetadata) {
		// Clears the fetch state immediately, then posts the dialog work to the main thread. With
		// real metadata the title becomes the track title, two line breaks and the song title, for
		// example "Radio", blank line, "Tune", and the status block lists online state, listeners
		// and bitrate; otherwise only the track title is used.
		currentTask = null;
		pendingTrack = null;
		if (handler != null) {
			final StreamMetadata metadata = streamMetadata;
			final AudioItem finalTrackInfo = trackInfo;

			handler.post(new Runnable () {
				@Override
				public void run() {
					removeDialog(AUDIO_DIALOG_GETTING_TRACK_INFO);
					String shoutcast = "";
					// Null and the StreamMetadata.empty() instance both mean no stream data; the
					// check compares identity with that instance.
					if (metadata != null && metadata != StreamMetadata.empty()) {
						String lineBreak = System.getProperty("line.separator");
						if (metadata.getSongTitle().length() > 0) {
							trackInfoTitle = finalTrackInfo.title + lineBreak + lineBreak + metadata.getSongTitle();
						}
						else {
							trackInfoTitle = finalTrackInfo.title;
						}
						// A non-zero streamStatus reads as online, zero as offline.
						String status = getString(metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						shoutcast = status + lineBreak +
								getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + lineBreak +
								getString(R.string.metadata_peak_listeners, metadata.peakListeners) + lineBreak +
								getString(R.string.metadata_max_listeners, metadata.maxListeners) + lineBreak +
								getString(R.string.metadata_bitrate, metadata.bitrate);
					}
					else {
						trackInfoTitle = finalTrackInfo.title;
					}
					trackInfoShoutcast = shoutcast;
					// Artist, album and year are always cleared, so those rows are hidden in the
					// dialog.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = finalTrackInfo.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(AUDIO_DIALOG_TRACK_INFO);

					isNewBadUrl(finalTrackInfo.uri);
				}
			});
		}
	}

	private boolean isNewBadUrl(final String url) {
		// A null URL gives false, so a live stream without a URL skips the fetch and shows empty
		// metadata.
		return (url != null && !url.equals(lastBadUrl));
	}

	/**
	 * The handler carries only track-info steps; those still waiting are dropped, so none of them
	 * overwrites the fields written next.
	 */
	static void cancelTrackInfoTimeout(Audio540885 activity) {
		// A null token removes every pending callback and message on this handler.
		activity.handler.removeCallbacksAndMessages(null);
	}

	/**
	 * New fields open the info dialog at their top, as in showTrackInfo.
	 */
	static void updateTrackInfoDialog(Audio540885 activity) {
		// onPrepareDialog scrolls the description to this offset on the next showing.
		activity.trackInfoScrollY = 0;
	}

	/**
	 * Stops a running fetch and drops the pending track, so no later result replaces the info.
	 */
	static void cancelTrackInfoRequest(Audio540885 activity) {
		// Cancelling the task and clearing pendingTrack leave no fetch and no track for a callback
		// to resume.
		if (activity.currentTask != null) {
			activity.currentTask.cancel(true);
			activity.currentTask = null;
		}
		activity.pendingTrack = null;
	}

	private void showRefreshItem() {
		// Without a menu item the spinner is postponed through progressPending, which
		// onCreateOptionsMenu checks.
		boolean postpone = false;
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
		}
		else {
			postpone = true;
		}
		progressPending = postpone;
	}

	private void hideRefreshItem() {
		// Clears the action view and any postponed spinner request.
		if (refreshMenuItem != null) {
			MenuItemCompat.setActionView(refreshMenuItem, (View) null);
		}
		progressPending = false;
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener onCancelListener) {
		// The same listener serves OK and Cancel and tells them apart by the button value.
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(message);
		builder.setPositiveButton(android.R.string.ok, listener);
		builder.setNegativeButton(android.R.string.cancel, listener);
		builder.setOnCancelListener(onCancelListener);
		builder.create().show();
	}

	private void showToast(String message) {
		// Empty or null messages show nothing.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}
}
