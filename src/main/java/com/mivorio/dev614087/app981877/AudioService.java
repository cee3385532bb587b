/*
 * Plays one Playlist at a time. A play request resolves the list, from its own list, the list a
 * manager loaded fresh, or one fetched through a PendingIntent and a one-shot receiver, then sets
 * the cursor and calls playCurrent. playCurrent builds a new MediaPlayer, picks an asset, a cached
 * file or the network address, and prepares it asynchronously. onPrepared seeks to any resume
 * position and starts. Every state is mirrored onto the playlist and broadcast, focus is requested
 * on each start and given up on each stop.
 */
package com.mivorio.dev614087.app981877;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.util.Collections;

/**
 * The audio player service. It plays a Playlist with a MediaPlayer on the action intents the
 * screens send, moves on at the end of a track as the playlist's repeat and shuffle modes say,
 * and tells the screens what it does through LocalBroadcastManager. The PlaylistManagers tell it,
 * from their worker threads, about each playlist they load fresh and each playlist they expand.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Sent by name in STATE_CHANGED, so renaming a constant changes what receivers get.
	 */
	public enum PlayerState {
		Preparing, Playing, Paused, Stopped
	}

	/** Whether the player holds audio focus. */
	enum AudioFocus {
		NO_FOCUS, FOCUSED
	}

	private static final String PREFIX = "com.mivorio.dev614087.app981877.";
	static final String ACTION_PLAY = PREFIX + "audio.action.PLAY";
	static final String ACTION_PAUSE = PREFIX + "audio.action.PAUSE";
	static final String ACTION_STOP = PREFIX + "audio.action.STOP";
	static final String ACTION_SKIP = PREFIX + "audio.action.SKIP";
	static final String ACTION_PREVIOUS = PREFIX + "audio.action.PREVIOUS";
	static final String ACTION_REWIND = PREFIX + "audio.action.REWIND";
	static final String ACTION_URL = PREFIX + "audio.action.URL";
	static final String ACTION_PAUSE_IF_PLAYING = PREFIX + "audio.action.PAUSE_IF_PLAYING";
	static final String ACTION_PLAY_IF_PAUSED = PREFIX + "audio.action.PLAY_IF_PAUSED";
	static final String EXTRA_TRACK_INDEX = PREFIX + "extra.TRACK_INDEX";
	static final String EXTRA_PLAYER_TYPE = PREFIX + "extra.PLAYER_TYPE";
	static final String EXTRA_PLAYLIST_ID = PREFIX + "extra.PLAYLIST_ID";
	static final String EXTRA_PLAYLIST_MANAGER_PREFIX = PREFIX + "extra.PLAYLIST_MANAGER_PREFIX";
	static final String EXTRA_PLAYLIST_LOAD_INTENT = PREFIX + "extra.PLAYLIST_LOAD_INTENT";
	static final String EXTRA_TITLE = PREFIX + "extra.TITLE";
	static final String EXTRA_IGNORE_PAUSE_IF_STOPPED = PREFIX + "extra.IGNORE_PAUSE_IF_STOPPED";
	static final String EXTRA_STATE = PREFIX + "extra.STATE";
	static final String EXTRA_SEEK_POSITION = PREFIX + "extra.SEEK_POSITION";
	static final String EXTRA_NOW_PLAYING_TEXT = PREFIX + "extra.NOW_PLAYING_TEXT";
	static final String EXTRA_ERROR_MESSAGE = PREFIX + "extra.ERROR_MESSAGE";
	static final String BROADCAST_STATE_CHANGED = PREFIX + "broadcast.STATE_CHANGED";
	static final String BROADCAST_POSITION_CHANGED = PREFIX + "broadcast.POSITION_CHANGED";
	static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED";
	static final String BROADCAST_TRACK_CHANGED = PREFIX + "broadcast.TRACK_CHANGED";
	static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

	private static final String CHANNEL_ID = "playback";
	private static final int NOTIFICATION_ID = 1;
	/** The volume while another app's sound ducks this one. */
	private static final float DUCK_VOLUME = 0.1f;

	/** The last playlist a manager loaded fresh from its file. */
	static volatile Playlist loadedPlaylist;
	/** The last playlist a manager expanded, as it was before expansion. */
	static volatile Playlist expandedPlaylist;

	/**
	 * Called from the managers' worker threads, which is why the fields are volatile. Only the
	 * latest list is kept, so the pending-play receiver checks its id before using it.
	 */
	static void onPlaylistLoaded(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	static void onPlaylistExpanded(Playlist playlist) {
		expandedPlaylist = playlist;
	}

	/**
	 * Where, in milliseconds, the next track the service prepares starts. A stop keeps the
	 * stopped track's position here, with a resume pending; a screen handing over a list drops it.
	 */
	public int resumePosition;
	/** True while a resume is pending: the next play of the stopped track goes on from resumePosition. */
	private boolean autoPlay;

	/**
	 * Changed only through setPlayerState, which keeps the playlist's copy in step and broadcasts
	 * each change.
	 */
	PlayerState playerState = PlayerState.Stopped;
	AudioPlayer player;
	/** Whether the current track plays from its network address. */
	private boolean streaming;
	AudioFocus audioFocus = AudioFocus.NO_FOCUS;
	AudioFocusHelper audioFocusHelper;
	private AudioFocusRequest audioFocusRequest;
	/** True after a transient focus loss paused playback, so regaining focus resumes it. */
	private boolean resumeOnFocusGain;

	private Playlist playlist;
	/** The track the player holds, which stays while a screen moves the playlist's cursor. */
	private AudioItem currentItem;
	private String nowPlayingText = "";
	private LocalBroadcastManager broadcastManager;
	/** A play request waiting for its playlist to be loaded, and the receiver waiting with it. */
	private Intent pendingPlayIntent;
	private BroadcastReceiver playlistLoadReceiver;

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
		audioFocusHelper = new AudioFocusHelper(this, this);
	}

	@Override
	public void onDestroy() {
		releasePlayer();
		abandonAudioFocus();
		if (playlistLoadReceiver != null)
			broadcastManager.unregisterReceiver(playlistLoadReceiver);
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent, or an action not listed here, such as the START the screens bind with,
		// does nothing.
		if (intent != null) {
			String action = intent.getAction();
			// The main actions come from overridable getters, so a subclass can answer to its own
			// action names. URL and the two conditional actions are fixed.
			if (getPlayAction().equals(action))
				processPlayRequest(intent);
			else if (getPauseAction().equals(action))
				processPauseRequest(intent.getBooleanExtra(EXTRA_IGNORE_PAUSE_IF_STOPPED, false));
			else if (getStopAction().equals(action))
				processStopRequest();
			else if (getNextAction().equals(action))
				processSkipRequest();
			else if (getPreviousAction().equals(action))
				processPreviousRequest();
			else if (getRewindAction().equals(action))
				processRewindRequest();
			else if (ACTION_URL.equals(action))
				processUrlRequest(intent);
			else if (ACTION_PAUSE_IF_PLAYING.equals(action))
				processPauseIfPlayingRequest();
			else if (ACTION_PLAY_IF_PAUSED.equals(action))
				processPlayIfPausedRequest(intent);
		}
		return getServiceMode();
	}

	/** Which player reports a state: 0 for this one. Sent as PLAYER_TYPE with STATE_CHANGED. */
	int getServiceType() {
		return 0;
	}

	/** How the system restarts the service after killing it: a Service START_ constant. */
	int getServiceMode() {
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	/** Skips to the next track. */
	public String getNextAction() {
		return ACTION_SKIP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	/** Goes back to the start of the track. */
	public String getRewindAction() {
		return ACTION_REWIND;
	}

	/**
	 * Plays the track at TRACK_INDEX, or the current one when the extra is missing or -1. The
	 * track the player holds plays on, or resumes when paused. A PLAYLIST_ID other than the
	 * service's list takes the list a manager loaded fresh, or has it loaded first.
	 */
	void processPlayRequest(Intent intent) {
		// A request naming list B while A plays uses loadedPlaylist when its id is B. Otherwise
		// the request is parked in requestPlaylist and replayed once the manager reports B loaded.
		String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded = loadedPlaylist;
			if (loaded == null || !playlistId.equals(loaded.id)) {
				requestPlaylist(intent);
				return;
			}
			setPlaylist(loaded);
		}
		if (playlist == null || playlist.size() == 0)
			return;
		int current = playlist.getCurrentIndex();
		int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
		// A missing extra gives -1, which isValidIndex rejects, so the current index is used.
		if (!playlist.isValidIndex(index))
			index = current;
		// The same index with the same item still in the player restarts nothing. A paused track
		// resumes, and a playing or preparing one is left alone.
		if (player != null && index == current && AudioItem.areSame(currentItem, playlist.getItem(index))) {
			if (playerState == PlayerState.Paused)
				resume();
			return;
		}
		// A pending resume applies only to the stopped track. A stop at 42000 ms keeps 42000 for a
		// replay of that index, but a play of another index starts at 0.
		if (!autoPlay || index != current)
			resumePosition = 0;
		// The pending resume is used up either way.
		autoPlay = false;
		if (playlist.isValidIndex(index))
			playlist.setCurrentIndex(index);
		else if (!playlist.next(Playlist.AdvanceReason.MANUAL))
			return;
		playCurrent();
	}

	/**
	 * Pauses playback. A pause while stopped reports the state again unless ignoreIfStopped.
	 */
	void processPauseRequest(boolean ignoreIfStopped) {
		if (playerState == PlayerState.Playing) {
			player.mediaPlayer.pause();
			setPlayerState(PlayerState.Paused);
			// The paused service leaves the foreground and removes its notification; resume puts
			// both back through updateNotification.
			stopForeground(true);
			onPlaybackPaused();
		} else if (playerState == PlayerState.Stopped && !ignoreIfStopped) {
			setPlayerState(PlayerState.Stopped);
		}
	}

	void processPauseIfPlayingRequest() {
		if (playerState == PlayerState.Playing)
			processPauseRequest(true);
	}

	void processPlayIfPausedRequest(Intent intent) {
		if (playerState == PlayerState.Paused)
			processPlayRequest(intent);
	}

	void processStopRequest() {
		if (playerState == PlayerState.Stopped)
			return;
		// getPosition is -1 when no track is ready, and this becomes 0, so no resume is pending. A
		// stop while Preparing therefore resumes nothing.
		resumePosition = Math.max(getPosition(), 0);
		autoPlay = resumePosition > 0;
		// The hook runs before stopPlayback because the position it records is read from the
		// player that stopPlayback releases.
		onPlaybackStopped();
		stopPlayback();
	}

	void processSkipRequest() {
		// When the list reports no next track, the track in hand plays on untouched.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.MANUAL))
			playFromStart();
	}

	void processPreviousRequest() {
		if (playlist != null && playlist.previous())
			playFromStart();
	}

	void processRewindRequest() {
		// seekTo ignores this unless a track is ready and can seek.
		seekTo(0);
	}

	/** Plays the address in the intent's data on its own. */
	void processUrlRequest(Intent intent) {
		String url = intent.getDataString();
		if (url != null)
			handleUrl(url);
	}

	protected void handleUrl(String url) {
		// The address stands as its own title and key, in a new one-track list that replaces the
		// service's list.
		Playlist single = new Playlist(Collections.singletonList(new AudioItem(url, url, null, AudioItem.Type.REMOTE)));
		single.setCurrentIndex(0);
		setPlaylist(single);
		playFromStart();
	}

	/** Called when playback pauses; keeps the position in the playlist. */
	protected void onPlaybackPaused() {
		updateProgress(getKey(), getPosition());
	}

	/** Called before a stop releases the player; keeps the position in the playlist. */
	protected void onPlaybackStopped() {
		updateProgress(getKey(), getPosition());
	}

	/** Called when a track plays to its end, before the service moves on. */
	protected void onPlaybackCompleted() {
		// Progress is set to 0, so a finished track starts over the next time it is played.
		updateProgress(getKey(), 0);
	}

	/** Called after the player of a track is released. */
	protected void onPlaybackReleased() {
	}

	/** Records how far the track with the key has played, as the playlist's current position. */
	protected void updateProgress(String key, long progress) {
		// Only the playlist's current track takes the position, so progress from a track the
		// cursor has left is dropped. Negative values, such as -1 from getPosition, become 0.
		if (playlist != null && key != null && key.equals(playlist.getKey(playlist.getCurrentIndex())))
			playlist.currentPosition = (int) Math.max(progress, 0);
	}

	private String getKey() {
		return currentItem != null ? currentItem.uri : null;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// A resumed track goes to its position before it starts.
		if (resumePosition > 0 && player.supports(Settings.Capability.SEEK_TO))
			player.seekTo(resumePosition);
		// Cleared after use, so any later track starts from its beginning unless a resume is set
		// again.
		resumePosition = 0;
		setPlayerState(PlayerState.Playing);
		// The notification and foreground state go up before start, so the service is in the
		// foreground while it plays.
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		onPlaybackCompleted();
		// The list's repeat and shuffle modes decide whether next has a track. When it has none,
		// the service stops and ends itself.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.COMPLETED))
			playFromStart();
		else
			stopPlayback();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		fail();
		return true;
	}

	void startPlayer() {
		if (player == null)
			return;
		// Playback starts whether or not focus is granted; a refusal only leaves audioFocus at
		// NO_FOCUS.
		requestAudioFocus();
		player.mediaPlayer.start();
	}

	private void resume() {
		setPlayerState(PlayerState.Playing);
		updateNotification(getTrackTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		startPlayer();
	}

	private void playFromStart() {
		resumePosition = 0;
		autoPlay = false;
		playCurrent();
	}

	/**
	 * Prepares the playlist's current track. The item and its text are set, and told, before the
	 * state turns to Preparing; onPrepared starts it.
	 */
	private void playCurrent() {
		// Callers make sure the playlist exists and has a current track before calling this.
		AudioItem item = playlist.getCurrentItem();
		releasePlayer();
		currentItem = item;
		nowPlayingText = item.title != null ? item.title : "";
		// TRACK_CHANGED and the new text go out before Preparing, so screens reacting to the state
		// already see the new item.
		broadcastManager.sendBroadcast(new Intent(BROADCAST_TRACK_CHANGED));
		sendNowPlayingText();
		setPlayerState(PlayerState.Preparing);
		MediaPlayer mediaPlayer = new MediaPlayer();
		// Listeners are set before any data source, so a failure during preparation still reaches
		// onError.
		mediaPlayer.setAudioAttributes(getAudioAttributes());
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		player = new AudioPlayer(mediaPlayer, item);
		// Reset for every track, so an asset is never reported as streaming.
		streaming = false;
		try {
			if (item.isAsset()) {
				// Bundled tracks sit under the playlist's folder, or at the top of the assets.
				String folder = playlist.folder;
				// With folder "tour" and uri "a.mp3" this opens "tour/a.mp3"; a null or empty
				// folder opens "a.mp3".
				String path = folder != null && !folder.isEmpty() ? folder + "/" + item.uri : item.uri;
				AssetFileDescriptor file = getAssets().openFd(path);
				try {
					mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				} finally {
					// MediaPlayer needs the descriptor only during setDataSource, so it is closed
					// right after the call.
					file.close();
				}
			} else {
				// A track downloaded to the cache plays from its file.
				AudioCacheMap cache = AudioCacheService.getCache(AudioCacheService.SCREENS_FILE);
				// Only an entry marked complete in the screens' cache plays from its file. A
				// missing cache or a partial download streams from the address.
				streaming = cache == null || !cache.isAvailable(item.uri);
				mediaPlayer.setDataSource(streaming ? item.uri : cache.getFilePath(item.uri));
			}
			mediaPlayer.prepareAsync();
		} catch (IOException | IllegalArgumentException | IllegalStateException | SecurityException e) {
			fail();
		}
	}

	/** Stops on a track that cannot be played and reports it. */
	private void fail() {
		String title = getTrackTitle();
		stopPlayback();
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_playback, title));
		broadcastManager.sendBroadcast(intent);
	}

	private void stopPlayback() {
		releasePlayer();
		abandonAudioFocus();
		stopForeground(true);
		setPlayerState(PlayerState.Stopped);
		// stopSelf ends the service only once no screen is still bound to it.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.mediaPlayer.release();
			// Cleared so isPrepared, getPosition and isStreaming all report that no track is
			// ready.
			player = null;
			onPlaybackReleased();
		}
	}

	/** Sets the state, on the playlist too, and broadcasts it. */
	void setPlayerState(PlayerState state) {
		playerState = state;
		if (playlist != null)
			playlist.playerState = state;
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		intent.putExtra(EXTRA_STATE, state.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, getServiceType());
		broadcastManager.sendBroadcast(intent);
	}

	private void sendNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Asks the manager named by the intent to load the playlist it names, and plays once the
	 * manager reports it loaded. The TITLE extra stands as the text until then.
	 */
	private void requestPlaylist(final Intent intent) {
		// Both extras are needed; without either, the request is dropped with no broadcast and
		// nothing plays.
		PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
		String managerPrefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
		if (loadIntent == null || managerPrefix == null)
			return;
		final String loadedAction = managerPrefix + "broadcast.PLAYLIST_LOADED";
		// Only one load waits at a time; a newer request replaces the older one's receiver and
		// parked intent.
		if (playlistLoadReceiver != null)
			broadcastManager.unregisterReceiver(playlistLoadReceiver);
		pendingPlayIntent = intent;
		playlistLoadReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent reply) {
				// One-shot, so the receiver removes itself on any of the three actions it listens
				// for.
				broadcastManager.unregisterReceiver(this);
				playlistLoadReceiver = null;
				Intent play = pendingPlayIntent;
				pendingPlayIntent = null;
				Playlist loaded = loadedPlaylist;
				// Plays only on PLAYLIST_LOADED, and only when loadedPlaylist has the requested
				// id; processPlayRequest then finds that list through loadedPlaylist. NOT_LOADED,
				// ERROR or another list loading in between gives the error instead.
				if (loadedAction.equals(reply.getAction()) && loaded != null
						&& loaded.id != null && loaded.id.equals(play.getStringExtra(EXTRA_PLAYLIST_ID))) {
					processPlayRequest(play);
				} else {
					Intent error = new Intent(BROADCAST_ERROR);
					error.putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.audio_error_no_playlist));
					broadcastManager.sendBroadcast(error);
				}
			}
		};
		IntentFilter filter = new IntentFilter(loadedAction);
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addAction(managerPrefix + "broadcast.ERROR");
		// The managers send their broadcasts in the default category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(playlistLoadReceiver, filter);
		String title = intent.getStringExtra(EXTRA_TITLE);
		// While the list loads, screens show the TITLE extra as the now-playing text.
		nowPlayingText = title != null ? title : "";
		sendNowPlayingText();
		try {
			loadIntent.send();
		} catch (PendingIntent.CanceledException e) {
			broadcastManager.unregisterReceiver(playlistLoadReceiver);
			playlistLoadReceiver = null;
			pendingPlayIntent = null;
		}
	}

	/** Shows the text in the notification of the playing service, which keeps it in the foreground. */
	void updateNotification(String text) {
		NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// From API 26 a notification needs its channel, so the channel is created the first time
		// one is shown.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager.getNotificationChannel(CHANNEL_ID) == null)
			manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
					getString(R.string.audio_notification_channel), NotificationManager.IMPORTANCE_LOW));
		NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID)
				.setSmallIcon(android.R.drawable.ic_media_play)
				.setContentText(text)
				.setOngoing(true);
		// A playlist's id names the screen it belongs to, which the notification opens.
		if (playlist != null && playlist.id != null) {
			builder.setContentTitle(playlist.title);
			// The playlist id is used as an activity class name, and fromNotification is set for
			// that activity to read.
			Intent screen = new Intent().setClassName(this, playlist.id).putExtra("fromNotification", true);
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
			// extras on each update.
			builder.setContentIntent(PendingIntent.getActivity(this, 0, screen, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// Calling startForeground again with the same id replaces the notification already shown.
		startForeground(NOTIFICATION_ID, builder.build());
	}

	AudioAttributes getAudioAttributes() {
		return new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build();
	}

	/** Lasting focus for music, built once so request and abandon pass the same object. */
	AudioFocusRequest getAudioFocusRequest() {
		if (audioFocusRequest == null) {
			audioFocusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
					.setAudioAttributes(getAudioAttributes())
					.setOnAudioFocusChangeListener(audioFocusHelper)
					.build();
		}
		return audioFocusRequest;
	}

	void requestAudioFocus() {
		// Skipped while already focused; the helper is null only before onCreate.
		if (audioFocus == AudioFocus.FOCUSED || audioFocusHelper == null)
			return;
		// Before API 26 focus is asked for on the music stream, with the helper as listener.
		boolean granted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? audioFocusHelper.requestFocus(getAudioFocusRequest())
				: audioFocusHelper.requestFocus(AudioManager.STREAM_MUSIC);
		if (granted)
			audioFocus = AudioFocus.FOCUSED;
	}

	void abandonAudioFocus() {
		if (audioFocus != AudioFocus.FOCUSED || audioFocusHelper == null)
			return;
		boolean abandoned = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
				? audioFocusHelper.abandonFocus(getAudioFocusRequest())
				: audioFocusHelper.abandonFocus();
		// A refused abandon leaves FOCUSED, so the next stop tries again.
		if (abandoned)
			audioFocus = AudioFocus.NO_FOCUS;
	}

	/** Focus came back: full volume, and playback a transient loss paused goes on. */
	void onGainedAudioFocus() {
		audioFocus = AudioFocus.FOCUSED;
		if (player != null)
			player.mediaPlayer.setVolume(1f, 1f);
		if (resumeOnFocusGain && playerState == PlayerState.Paused)
			resume();
		resumeOnFocusGain = false;
	}

	/** Another app took focus: duck when it allows, else pause, to resume later if the loss is transient. */
	void onLostAudioFocus(boolean canDuck, boolean transientLoss) {
		// Ducking keeps focus and playback and leaves the state unchanged; the volume drops to
		// DUCK_VOLUME until focus is gained again.
		if (canDuck) {
			if (player != null)
				player.mediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
			return;
		}
		audioFocus = AudioFocus.NO_FOCUS;
		// Only a transient loss while playing arms the resume. A transient loss that pauses
		// playback resumes it on gain; a permanent loss never does.
		resumeOnFocusGain = transientLoss && playerState == PlayerState.Playing;
		// ignoreIfStopped is true, so a loss while stopped sends no state broadcast.
		processPauseRequest(true);
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/** Swaps the list the service plays from; playback goes on with the track in hand. */
	public void setPlaylist(Playlist playlist) {
		// The player and currentItem are kept, which is why processPlayRequest compares
		// currentItem with the new list's item before restarting.
		this.playlist = playlist;
	}

	/**
	 * Sets whether the next play of the current index keeps resumePosition instead of starting at
	 * 0.
	 */
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}

	public PlayerState getPlayerState() {
		return playerState;
	}

	/** True when a track is ready in the player: playing or paused. */
	public boolean isPrepared() {
		// Preparing does not count, so position and duration stay -1 until onPrepared.
		return player != null && (playerState == PlayerState.Playing || playerState == PlayerState.Paused);
	}

	public boolean isPlaying() {
		return playerState == PlayerState.Playing;
	}

	public boolean isPaused() {
		return playerState == PlayerState.Paused;
	}

	public boolean isStopped() {
		return playerState == PlayerState.Stopped;
	}

	/** True while the player plays from the network rather than a bundled or downloaded file. */
	public boolean isStreaming() {
		// With no player this is false, whatever the last track was.
		return player != null && streaming;
	}

	/** The text the screens show for the player: the track's title, or "" with none. */
	public String getNowPlayingText() {
		return nowPlayingText;
	}

	/** The title of the track in hand. */
	public String getTrackTitle() {
		return currentItem != null && currentItem.title != null ? currentItem.title : "";
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/** The position in the track in milliseconds, or -1 when no track is ready. */
	public int getPosition() {
		return isPrepared() ? player.mediaPlayer.getCurrentPosition() : -1;
	}

	/** The length of the track in milliseconds, or -1 when no track is ready or it has none. */
	public int getDuration() {
		return isPrepared() ? player.mediaPlayer.getDuration() : -1;
	}

	public void seekTo(int position) {
		// A seek on a live stream, or while no track is ready, is ignored and sends no
		// POSITION_CHANGED.
		if (isPrepared() && player.supports(Settings.Capability.SEEK_TO)) {
			player.seekTo(position);
			Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
			intent.putExtra(EXTRA_SEEK_POSITION, position);
			broadcastManager.sendBroadcast(intent);
		}
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.RepeatMode getRepeatMode() {
		// The defaults stand in when there is no playlist; setRepeatMode without a playlist does
		// nothing.
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}
}
