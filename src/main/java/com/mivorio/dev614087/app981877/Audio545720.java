/*
 * Shows a list of audio tracks with a play, pause and seek control bar, and from that list drives
 * playback, ringtone setting, sharing, caching and a track-information dialog. In onStart the
 * activity binds to AudioService and AudioCacheService and registers three local broadcast
 * receivers, and onStop undoes all of it, first saving the playlist when it is expandable. The
 * playlist field is filled either at once from resource arrays in onCreate, or later by
 * PlaylistManagerReceiver after the manager service loads or expands it. It then reaches the audio
 * service through setPlaylist, syncWithServicePlaylist and the bind callback. Setting a ringtone
 * keeps the choice in pendingRequestCode and pendingTrackIndex across the write-settings screen
 * and the storage permission request, until a result callback clears them. Track info runs through
 * progress dialog 3, whose preparation starts a background fetch that ends in showTrackInfo and
 * dialog 2.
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
 * Activity to show a list of audio tracks.
 */
public class Audio545720 extends MivorioActivity implements View.OnClickListener,
    PlaylistAdapter.ItemClickListener,
    PlaylistAdapter.ItemContextMenuListener {
  private static boolean defaultEnabled = true;
  /**
   * One checker is shared by all instances; isParentReachable asks it with the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * Holds the toolbar colour only after onToolbarSwatchReady has received a primary colour other
   * than -1, and is painted behind the control bar.
   */
  private int toolbarColor;
  /**
   * Last text given to setTitleText, kept even when the title view is missing. Other code compares
   * it with R.string.no_track to decide whether a title is already shown, and it is saved under
   * "StatusText".
   */
  private String statusText;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean cacheServiceBound;
  private AudioCacheService cacheService;
  private SetRingtoneReceiver ringtoneReceiver;
  private PlaylistManagerReceiver playlistReceiver;
  private LocalBroadcastManager broadcastManager;
  /**
   * Created each time the cache service connects and cancelled in onStop, so it does not keep
   * running past the visible lifetime.
   */
  private CacheSyncTask syncTask;
  private View trackInfoView;
  /**
   * The trackInfo fields hold the text that dialog 2 shows. setTrackInfo writes them,
   * onPrepareDialog reads them, and onSaveInstanceState and onCreate carry them across recreation.
   */
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * The item whose information is being fetched while dialog 3 is up. It is saved as
   * "GettingTrackInfo", so a recreated activity can start the fetch again.
   */
  AudioItem pendingItem;
  /**
   * The running fetch task, kept so that cancelling dialog 3 or destroying the activity can cancel
   * it; showTrackInfo sets it to null when a result arrives.
   */
  MetadataTask infoTask;
  /**
   * Page URL whose live-stream lookup last gave no metadata; isNewHtmlUrl refuses it so it is not
   * fetched again. It is declared volatile so a write made on any thread is seen by the others,
   * and it is saved as "LastBad7Html".
   */
  volatile String lastFailedUrl;
  /**
   * True when Playlist.isExpandable reports that the resource arrays need expanding. The playlist
   * then comes from the manager service, onRestart reloads it, and onStop saves it.
   */
  private boolean playlistExpandable;
  /**
   * When true, track 0 is played once both a playlist and a connected service exist; every place
   * that acts on it clears it, so this happens at most once.
   */
  private boolean refreshPending;
  private boolean retainingInstance;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  private MenuItem refreshMenuItem;
  /**
   * Records that the refresh spinner was asked for before the options menu existed;
   * onCreateOptionsMenu shows it then, and it survives recreation.
   */
  private boolean refreshProgressPending;
  /**
   * Decides whether the refresh item stays in the options menu at all; it is set only for
   * expandable playlists.
   */
  private boolean needRefreshAction;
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
   * Stays -1 until onCreate resolves it through ThemeHelper; the share actions use it for the
   * fallback text that names the app.
   */
  int appNameId = -1;
  /**
   * Pending ringtone choice, as 1 for ringtone, 2 for notification and 3 for alarm, with -1 for
   * none. pendingTrackIndex holds the row it applies to, and both are cleared together on every
   * outcome.
   */
  private int pendingRequestCode = -1;
  private int pendingTrackIndex = -1;
  private PlayerType playerType = PlayerType.STREAM;
  /**
   * A single Toast that showToast creates lazily and then reuses, so each message replaces the
   * text of the one before.
   */
  private Toast toast = null;
  private int controlColor = 0xDFFFFFFF;
  private int indicatorColor = 0xDFFFFFFF;
  /**
   * audioServiceBound becomes true in onServiceConnected, while audioServiceBinding becomes true
   * when bindService is called. onStart checks both so it does not bind twice while a connection
   * is pending, and onStop clears both.
   */
  private boolean audioServiceBound = false;
  private boolean audioServiceBinding = false;
  private boolean ringtoneEnabled = true;
  private boolean notificationEnabled = true;
  private boolean alarmEnabled = true;
  private boolean shareEnabled = true;
  private boolean shareMenuEnabled = true;
  /**
   * Toggled on each blink tick, so the current-time view alternates between shown and hidden.
   */
  private boolean blinkVisible = false;
  private final Handler handler = new Handler();
  private int lastRotation = -1;
  /**
   * Row index from the launch intent extra "AutoPlayTrack", or -1 for none. It is played once, in
   * whichever of onServiceConnected and setupRecyclerAdapter first finds both a playlist and a
   * service, and is then reset to -1.
   */
  private int autoPlayTrack = -1;

  /**
   * Reconciles the playlist when the service connects. If the service already holds the same
   * playlist, the activity adopts the service's object; if the service holds none, it receives
   * ours. Afterwards a pending auto-play or refresh starts a track, and the mode indicators are
   * redrawn.
   */
  private ServiceConnection audioConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      audioService = (AudioService) ((ServiceBinder) service).serviceRef.get();
      audioServiceBound = true;
      refreshPlaybackUi();

      // Indicate progress with blinking text if the player is paused
      if (audioService != null && isPlayingCurrentPlaylist() &&
              audioService.getPlayerState() == AudioService.PlayerState.Paused) {
        // A paused player on this playlist is shown by the blinking time text; onStop stops the
        // blink, so it must start again on each connection.
        startBlinking();
      }
      if (playlist != null && audioService != null) {
        Playlist servicePlaylist = audioService.getPlaylist();
        if (servicePlaylist != null && servicePlaylist.size() != 0) {
          // Taking the service's object means the list and the player share one Playlist, so the
          // adapter marks the track the service is actually on.
          if (playlist.isSamePlaylist(servicePlaylist)) {
            playlist = servicePlaylist;
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) adapter.setPlaylist(servicePlaylist);
          }
        }
        else {
          // The service has no playlist, so give it this one
          audioService.setPlaylist(playlist);
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
        }
        // autoPlayTrack wins over refreshPending, and both are cleared here so
        // setupRecyclerAdapter does not start a second track.
        if (autoPlayTrack >= 0) {
          // Play track automatically
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          refreshPending = false;
        }
        else if (refreshPending) {
          playTrackAt(0);
          refreshPending = false;
        }
      }

      updateModeIndicators();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      // Only the flag is cleared; audioService keeps pointing at the old service until onDestroy
      // sets it to null.
      audioServiceBound = false;
    }
  };

  /**
   * On connecting, the cache service is pointed at "audio_cache.dat" and this screen's cache file
   * is merged into it before CacheSyncTask starts. The merge comes first so that the sync sees the
   * merged entries.
   */
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override public void onServiceConnected(ComponentName className, IBinder service) {
      cacheService = (AudioCacheService) ((ServiceBinder) service).serviceRef.get();
      cacheServiceBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.mergeAndDelete(getCacheFileName());
      syncTask = new CacheSyncTask();
      syncTask.activity = Audio545720.this;
      syncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName className) {
      cacheServiceBound = false;
      // cacheApi is dropped together with the connection.
      cacheApi = null;
    }
  };

  /**
   * Each tick flips the current-time view between visible and invisible. stopBlinking makes the
   * view visible again, because the last tick may have left it hidden.
   */
  private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
    @Override public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  /**
   * Updates the seek bar and current time while audio is playing
   */
  private Runnable progressUpdater = new Runnable() {
    // Position -1 means the service has no position. The bar is then given -1, which clamps to its
    // start, and the time reads 0:00.
    @Override
    public void run() {
      if (audioService != null) {
        SeekBar seekBar = Audio545720.this.seekBar;
        if (seekBar != null) {
          int position = audioService.getPosition();
          if (position != -1) {
            seekBar.setProgress(position);
            setCurrentTimeText(TimeFormat.format(position));
          }
          else {
            seekBar.setProgress(position);
            setCurrentTimeText("0:00");
          }

          // The update chains itself only while audio plays, so pausing or stopping ends the loop.
          // refreshPlaybackUi starts it again, directly or through the Playing broadcast.
          if (audioService.isPlaying()) {
            // Happens every second while audio is playing
            seekBar.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  /**
   * Builds "title (album, artist, year)" using only the parts that are present, adds the item's
   * URI when hasShareableUri allows, and falls back to the bare URI when there is no title. A
   * non-empty result is wrapped in R.string.listening_to, while an empty one is returned as "" so
   * callers can substitute the app name.
   */
  private String buildNowPlayingText(AudioItem item) {
    // Build string indicating Now Playing
    String extra = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean albumAvail = album != null && album.length() > 0;
        boolean artistAvail = artist != null && artist.length() > 0;
        boolean yearAvail = year != null && year.length() > 0;
        // For example, title "Song", an empty album, artist "Band" and year "1999" produce "Song
        // (Band, 1999)". With only a year it becomes "Song (1999)", and with no album, artist or
        // year the title stays bare.
        if (albumAvail || artistAvail || yearAvail) {
          String metadata = title;
          metadata += " (";
          if (albumAvail) {
            metadata += album;
            if (artistAvail) {
              metadata += ", " + artist;
            }
            if (yearAvail) {
              metadata += ", " + year;
            }
          }
          else if (artistAvail) {
            metadata += artist;
            if (yearAvail) {
              metadata += ", " + year;
            }
          }
          else if (yearAvail) {
            metadata += year;
          }
          metadata += ")";
          title = metadata;
        }

        // The URI is separated from the title by one space, because the title is never empty in
        // this branch.
        if (item.hasShareableUri()) {
          if (title.length() > 0) title += " ";
          title += item.uri;
        }
        extra = title;
      }
      else {
        String url = item.uri;
        if (url != null && url.length() > 0) {
          extra = item.uri;
        }
      }
    }
    // listening_to receives the assembled text as its single format argument.
    return extra.length() > 0 ? getString(R.string.listening_to, extra) : extra;
  }

  /**
   * Stores the choice before anything else, because a permission answer arrives later in
   * onRequestPermissionsResult, which reads pendingTrackIndex. The request code doubles as the
   * ringtone type, with the same 1, 2, 3 mapping that the result callback uses.
   */
  private void requestStoragePermissionAndSet(int requestType, int position) {
    pendingRequestCode = requestType;
    pendingTrackIndex = position;
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
      // When Android asks for a rationale, the confirm dialog explains first. OK sends the request
      // using pendingRequestCode, while Cancel, any other button or dismissing the dialog drops
      // the pending choice.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showConfirmDialog(getString(R.string.file_save_permission_request),
                new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                      case DialogInterface.BUTTON_NEGATIVE:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;

                      case DialogInterface.BUTTON_POSITIVE:
                        ActivityCompat.requestPermissions(Audio545720.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                pendingRequestCode);
                        break;

                      default:
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                        break;
                    }
                  }
                },
                new DialogInterface.OnCancelListener() {
                  @Override public void onCancel(DialogInterface dialog) {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                  }
                });
      }
      else {
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                requestType);
      }
    }
    else {
      // The permission is already held, so the track is set at once and the pending choice is
      // cleared straight away; a code outside 1 to 3 does nothing.
      switch (requestType) {
        case 1:
          setTrackAs(position, RingtoneManager.TYPE_RINGTONE);
          break;
        case 2:
          setTrackAs(position, RingtoneManager.TYPE_NOTIFICATION);
          break;
        case 3:
          setTrackAs(position, RingtoneManager.TYPE_ALARM);
          break;
        default:
          break;
      }
      pendingRequestCode = -1;
      pendingTrackIndex = -1;
    }
  }

  /**
   * Starts the manager's LOAD action for this screen's playlist file, with maxAgeMillis passed as
   * an extra. The answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast, which
   * PlaylistManagerReceiver handles.
   */
  private void loadPlaylist(long maxAgeMillis) {
    // Request the playlist in the background
    Intent intent = new Intent(getManagerPrefix() + "action.LOAD", null,
            this, getManagerClass());
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * Fills the track information fields from the item and its stream metadata
   */
  private void setTrackInfo(AudioItem item, StreamMetadata metadata) {
    String shoutcast = "";
    // StreamMetadata.empty() is compared by identity, so only that exact object counts as having
    // no metadata.
    if (metadata != null && metadata != StreamMetadata.empty()) {
      String lineSeparator = System.getProperty("line.separator");
      // A song title is placed below the item title with one blank line between them; for example
      // "Radio" and "Tune" give "Radio", a blank line, then "Tune".
      trackInfoTitle = metadata.getSongTitle().length() > 0 ?
              item.title + lineSeparator + lineSeparator + metadata.getSongTitle() :
              item.title;
      // The shoutcast block has five lines: online or offline status, current and unique
      // listeners, peak listeners, maximum listeners and bitrate. A non-zero streamStatus counts
      // as online.
      shoutcast = getString((metadata.streamStatus != 0) ?
              R.string.metadata_status_online :
              R.string.metadata_status_offline) + lineSeparator;
      shoutcast += getString(R.string.metadata_current_listeners,
              metadata.currentListeners, metadata.uniqueListeners) + lineSeparator;
      shoutcast += getString(R.string.metadata_peak_listeners,
              metadata.peakListeners) + lineSeparator;
      shoutcast += getString(R.string.metadata_max_listeners,
              metadata.maxListeners) + lineSeparator;
      shoutcast += getString(R.string.metadata_bitrate,
              metadata.bitrate);
    } else {
      trackInfoTitle = item.title;
    }
    trackInfoShoutcast = shoutcast;
    // Artist, album and year are always left empty, so onPrepareDialog hides those rows.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  /**
   * Shows the track information contained in item and metadata
   *
   * @param item Item representing the track
   * @param metadata Metadata associated with the track; may be null if none
   */
  void showTrackInfo(final AudioItem item, final StreamMetadata metadata) {
    // These are cleared first, so that a late cancel of the progress dialog finds no task and
    // leaves things alone.
    infoTask = null;
    pendingItem = null;

    if (handler != null) {
      // The dialog work is posted to the handler, which was created with the activity, so it runs
      // on that thread whichever thread the fetch callback uses.
      handler.post(new Runnable() {
        @Override
        public void run() {
          // The progress dialog is removed, not just dismissed, so the next info request builds it
          // again and runs onPrepareDialog afresh.
          removeDialog(3);
          setTrackInfo(item, metadata);
          // A new track's info opens scrolled to the top; showingTrackInfo lets
          // onSaveInstanceState keep the dialog across recreation.
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);

          isNewHtmlUrl(item.uri);
        }
      });
    }
  }

  /**
   * Ends the screen's part in a running track-info request, as showTrackInfo does first, so a late
   * cancel of the progress dialog does nothing.
   */
  static void clearTrackInfoState(Audio545720 owner) {
    owner.infoTask = null;
    owner.pendingItem = null;
  }

  /**
   * The fields now describe another track, so its dialog opens at the top.
   */
  static void updateTrackInfoFields(Audio545720 owner) {
    owner.trackInfoScrollY = 0;
  }

  /**
   * Drops the info dialog, so the next showDialog(2) builds its view afresh from the fields.
   */
  static void refreshTrackInfoView(Audio545720 owner) {
    // removeDialog also dismisses the dialog if it is showing.
    owner.removeDialog(2);
  }

  /**
   * In sequential mode the plain shuffle icon is drawn in the dimmer indicatorColor. In shuffle
   * mode only the tint changes, to controlColor, and the drawable is left as it is.
   */
  private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
    ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
    if (button != null) {
      int color;
      switch (mode) {
        case SEQUENTIAL:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          color = indicatorColor;
          break;
        case SHUFFLE:
          color = controlColor;
          break;
        default:
          button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
          button.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * Applies the mode to our playlist, then to the service's playlist, redraws the indicator, and
   * stores the mode. The stored value wins in getShuffleMode from then on.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      // Our playlist is reshuffled on each switch to SHUFFLE, so switching on again gives a new
      // order.
      playlist.shuffleMode = mode;
      if (mode == Playlist.ShuffleMode.SHUFFLE) {
        playlist.shuffle();
      }
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
      // The service playlist is shuffled only when sharesShuffleWith says its order differs from
      // ours, so a playlist shared with the service is not shuffled twice. Without our playlist it
      // is always shuffled.
      if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesShuffleWith(playlist))) {
        servicePlaylist.shuffle();
      }
    }
    updateShuffleIndicator(mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        // The enum name is stored so getSavedShuffleMode can read it back with valueOf; commit
        // writes synchronously before the toast shows.
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  /**
   * OFF shows the plain repeat icon in the dim indicator colour, ONE_TRACK shows the repeat-one
   * icon in the control colour, and ALL_TRACKS shows the plain icon in the control colour.
   */
  private void updateRepeatIndicator(Playlist.RepeatMode mode) {
    ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
    if (view != null) {
      int color;
      switch (mode) {
        case OFF:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          color = indicatorColor;
          break;
        case ONE_TRACK:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
          color = controlColor;
          break;
        case ALL_TRACKS:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
          color = controlColor;
          break;
        default:
          view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
          view.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
          return;
      }
      view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    }
  }

  /**
   * The service gets the mode before our playlist does, so a track ending in the meantime already
   * follows it. The mode is then persisted under "REPEAT_MODE" so that getRepeatMode returns it.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    updateRepeatIndicator(mode);
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                 DialogInterface.OnCancelListener cancelListener) {
    // One listener handles both buttons, so the callers tell OK from Cancel by the which argument.
    new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * The pause button shows only when audio plays and the service holds this playlist; in every
   * other case the play button shows. Both buttons are looked up on first use, because onStop does
   * not reset them.
   */
  private void updatePlayPauseButtons(boolean isPlaying) {
    boolean playingCurrentTrack = isPlaying && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setVisibility(playingCurrentTrack ? View.GONE : View.VISIBLE);
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setVisibility(playingCurrentTrack ? View.VISIBLE : View.GONE);
    }
  }

  /**
   * Called from CacheSyncTask on its background thread. It gives false without a bound cache
   * service or with a null or empty name, and otherwise checks for the file in the service's cache
   * directory.
   */
  private boolean isCachedFilePresent(String fileName) {
    return cacheService != null && fileName != null && fileName.length() > 0
            && new File(cacheService.getCacheDirectory(), fileName).exists();
  }

  /**
   * Returns true unless the URL is the one that last failed to give track information
   */
  private boolean isNewHtmlUrl(String source) {
    // A null source gives false, so an item without a URI is never fetched.
    return source != null && !source.equals(lastFailedUrl);
  }

  /**
   * Stores the choice, then explains and opens the system write-settings screen for this package.
   * That screen answers with request code 50 in onActivityResult, which goes on to the storage
   * permission step.
   */
  private void requestWriteSettingsPermission(int requestType, int position) {
    pendingRequestCode = requestType;
    pendingTrackIndex = position;
    showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_NEGATIVE:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;

                  case DialogInterface.BUTTON_POSITIVE:
                    Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                    intent.setData(Uri.parse("package:com.mivorio.dev614087.app981877"));
                    startActivityForResult(intent, 50);
                    break;

                  default:
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                    break;
                }
              }
            },
            new DialogInterface.OnCancelListener() {
              @Override public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
              }
            });
  }

  /**
   * Hands the given playlist to the audio service, keeping the service's current track selected
   */
  private void syncWithServicePlaylist(Playlist newPlaylist) {
    // Hands newPlaylist to the service without losing the service's place. If the service already
    // holds a playlist that does not match ours, that playlist must be the same playlist as
    // newPlaylist; otherwise nothing is handed over and resumePosition is left alone. With no
    // service or no new playlist, nothing happens.
    if (audioService != null && newPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        // Every branch below ends by handing newPlaylist to the service and resetting
        // resumePosition, except the early return for a different playlist.
        Playlist.sync();
        if (!servicePlaylist.matches(playlist)) {
          if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
            return;
          }
          // The service's index is kept only when the item at that index is the one the service is
          // on. Otherwise the current item is looked up in newPlaylist, first as an item and then
          // by its URI. For example, if the service is on index 4 but that track sits at 2 in the
          // new list, indexOf gives 2.
          int index = servicePlaylist.getCurrentIndex();
          if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem current = audioService.getCurrentItem();
            if (current != null) {
              index = newPlaylist.indexOf(current);
              if (index == -1) {
                index = newPlaylist.indexOf(current.uri);
              }
            } else {
              index = -1;
            }
          }
          // An index of -1 or one out of range leaves newPlaylist's own current index unchanged.
          if (newPlaylist.isValidIndex(index)) {
            newPlaylist.setCurrentIndex(index);
          }
        }
        // The service's player state is copied so the list shows the same state as the player.
        newPlaylist.playerState = audioService.getPlayerState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.resumePosition = 0;
    }
  }

  /**
   * Null or empty text shows nothing; otherwise the one shared toast gets the new text.
   */
  private void showToast(String text) {
    if (text != null && text.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  /**
   * textColor -1 means no colour was supplied, so the control colour comes from the toolbar
   * theme. If that theme is also absent, controlColor keeps its current value. The indicator
   * colour is derived from theme and control colour, and equals the control colour without a
   * theme. Called with -1 from onCreate and again from onToolbarSwatchReady.
   */
  private void applyToolbarTheme(int textColor) {
    if (textColor == -1) {
      int resID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
      if (resID != 0) {
        controlColor = ThemeUtils.getActiveColor(ThemeUtils.getOverlaidTheme(this, resID));
      }
    }
    else {
      controlColor = textColor;
    }

    // Without a toolbar theme the indicators match the controls. With one, getInactiveColor
    // derives a dimmer shade from the control colour.
    indicatorColor = controlColor;
    int resID = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
    if (resID != 0) {
      indicatorColor = ThemeUtils.getInactiveColor(ThemeUtils.getOverlaidTheme(this, resID), controlColor);
    }

    // Transport buttons, the title and both time views take the control colour, while shuffle and
    // repeat take the indicator colour. updateModeIndicators may later retint those two by mode.
    ImageView imageView = (ImageView)findViewById(R.id.play);
    if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.pause);
    if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);

    TextView textView = (TextView)findViewById(R.id.track_title);
    if (textView != null) {
      textView.setTextColor(controlColor);
    }
    textView = (TextView)findViewById(R.id.time_current);
    if (textView != null) {
      textView.setTextColor(controlColor);
    }

    imageView = (ImageView)findViewById(R.id.prev);
    if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.next);
    if (imageView != null) imageView.setColorFilter(controlColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_shuffle);
    if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    imageView = (ImageView)findViewById(R.id.indicator_repeat);
    if (imageView != null) imageView.setColorFilter(indicatorColor, PorterDuff.Mode.SRC_IN);
    textView = (TextView)findViewById(R.id.time_total);
    if (textView != null) {
      textView.setTextColor(controlColor);
    }
  }

  /**
   * Checks run in order: storage mounted, a playlist, a valid row, not a live stream, and
   * telephony when a ringtone is asked for. The first check that fails shows a long toast naming
   * the sound type. Otherwise SetRingtoneService receives the item, the playlist folder and the
   * type.
   */
  private void setTrackAs(int position, int type) {
    if (!isExternalStorageMounted()) {
      Toast.makeText(this,
              getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
              Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      // An out-of-range position gives null and the "could not get selected item" message.
      AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;
      if (item != null) {
        Intent intent;

        if (item.type.isLiveStream()) {
          Toast.makeText(this,
                  getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)),
                  Toast.LENGTH_LONG).show();
          return;
        }
        else if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
          Toast.makeText(this,
                  R.string.unable_to_set_ringtone_on_wifi,
                  Toast.LENGTH_LONG).show();
          return;
        }

        // Set ringtone in the background
        intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);

      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist,
              Toast.LENGTH_LONG).show();
    }
  }

  private void setTotalTimeText(String text) {
    if (totalTimeView == null) {
      totalTimeView = (TextView)findViewById(R.id.time_total);
    }
    if (totalTimeView != null) {
      totalTimeView.setText(text);
    }
  }

  /**
   * Moves our playlist to the row, hands the playlist to the service, and sends the play action
   * with TRACK_INDEX. The item is read from the adapter, so nothing plays without an adapter or
   * with no connected service. Before a bind completes, the UI refresh waits for
   * onServiceConnected.
   */
  private void playTrackAt(int position) {
    if (playlist != null) playlist.setCurrentIndex(position);
    // recyclerView must already exist; onCreate sets it before any playlist is applied.
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem item = adapter != null ? adapter.getItem(position) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.resumePosition = 0;
      audioService.setAutoPlay(false);

      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX", position);

      // Start the audio service and call onStartCommand to start and execute the command
      startService(intent);

      // Dropping the cached title view makes the next setTitleText look the view up again.
      titleView = null;

      // Bind to audioService if not bound
      if (!audioServiceBound) {
        audioServiceBinding = true;
        // The bind reuses the play intent, and onServiceConnected then refreshes the UI, so this
        // path returns early.
        bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      refreshPlaybackUi();
    }
  }

  private void setCurrentTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView)findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  /**
   * Lower-casing "Audio" gives "audio", so the result is "audio_event".
   */
  private static String getEventName() {
    return "Audio".toLowerCase() + "_event";
  }

  private String getRingtoneTypeName(int type) {
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE:
        return getString(R.string.ringtone);
      case RingtoneManager.TYPE_NOTIFICATION:
        return getString(R.string.notification_sound);
      case RingtoneManager.TYPE_ALARM:
        return getString(R.string.alarm_sound);
    }
    // Any type other than ringtone, notification or alarm throws IllegalArgumentException.
    throw new IllegalArgumentException("Invalid type: " + type);
  }

  /**
   * statusText is set even when the view is missing, so saved state and later "is a title shown"
   * checks stay correct.
   */
  private void setTitleText(String text) {
    statusText = text;
    if (titleView == null) {
      titleView = (TextView)findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(text);
    }
  }

  /**
   * Builds an empty playlist shell with this screen's path, current modes and an id of the class
   * name, and puts it in the manager's slot before starting EXPAND. The intent carries the four
   * track arrays and asks for a save afterwards. The spinner shows until PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status arrives.
   */
  private void expandPlaylist() {
    // Playlist could be big, so expand it in a background service
    Intent intent = new Intent(getManagerPrefix() + "action.EXPAND", null,
            getApplicationContext(), getManagerClass());
    Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
    expander.path = getPlaylistPath();
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.shuffleMode = getShuffleMode();
    expander.repeatMode = getRepeatMode();
    // The non-expandable path in onCreate uses the same id, so both ways of building the list give
    // it the same id.
    expander.id = getClass().getName();
    setManagerPlaylist(expander.build());
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILES_RES_ID", getTrackArrayIds()[0]);
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TITLES_RES_ID", getTrackArrayIds()[1]);
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackArrayIds()[2]);
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackArrayIds()[3]);
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    showRefreshAction();
  }

  /**
   * Creates the adapter once and later only swaps its playlist, then restores the saved scroll. A
   * pending auto-play then runs only when the service is stopped, or is paused on a different
   * playlist. For example, a service paused on this same playlist is left alone, but autoPlayTrack
   * is still cleared.
   */
  private void setupRecyclerAdapter() {
    if (recyclerView == null) return;

    if (recyclerView.getAdapter() == null) {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, getRowLayoutId()));
    }
    else {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if (adapter != null) adapter.setPlaylist(playlist);
    }

    restoreListScrollPosition();

    if (playlist == null || audioService == null) return;
    boolean isPlayingThisPlaylist;
    if (autoPlayTrack >= 0) {
      isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
        playTrackAt(autoPlayTrack);
      }
      autoPlayTrack = -1;
    }
    else if (refreshPending) {
      isPlayingThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
      if (audioService.isStopped() || (audioService.isPaused() && !isPlayingThisPlaylist)) {
        playTrackAt(0);
      }
    }
    else {
      // With neither auto-play nor refresh pending, refreshPending is left untouched.
      return;
    }
    refreshPending = false;
  }

  /**
   * The file name is fixed rather than taken from an overridable method, so every screen built on
   * this class shares its shuffle and repeat settings.
   */
  private SharedPreferences getAudioPreferences() {
    return getSharedPreferences("com.mivorio.dev614087.app981877.AudioActivity", MODE_PRIVATE);
  }

  private Playlist.RepeatMode getRepeatMode() {
    // getSavedRepeatMode returns OFF when nothing is stored and is null only without preferences.
    // So the playlist and service fallbacks below run only if getSharedPreferences returns null.
    Playlist.RepeatMode mode = getSavedRepeatMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.repeatMode;
      } else if (audioService != null) {
        mode = audioService.getRepeatMode();
      } else {
        mode = Playlist.RepeatMode.OFF;
      }
    }
    return mode;
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // As with repeat, a stored or default SEQUENTIAL value from preferences comes before the
    // playlist's or the service's own mode.
    Playlist.ShuffleMode mode = getSavedShuffleMode();
    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      } else if (audioService != null) {
        mode = audioService.getShuffleMode();
      } else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private Playlist.RepeatMode getSavedRepeatMode() {
    SharedPreferences prefs = getAudioPreferences();
    // valueOf throws IllegalArgumentException if the stored string is not the name of a RepeatMode
    // constant.
    return prefs != null ?
            Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) :
            null;
  }

  private Playlist.ShuffleMode getSavedShuffleMode() {
    SharedPreferences prefs = getAudioPreferences();
    return prefs != null ?
            Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) :
            null;
  }

  private void restoreListScrollPosition() {
    // getPreferences is private to this activity class, unlike the shared audio preferences file.
    // A first run scrolls to row 0.
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs != null) {
      int listIndex = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(listIndex);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // The first fully visible row is saved; NO_POSITION, as with an empty list, is stored as 0.
      int currentVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (currentVisiblePosition == RecyclerView.NO_POSITION) {
        currentVisiblePosition = 0;
      }
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", currentVisiblePosition);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * True whenever the service holds this playlist, whether it is playing, paused or stopped; it
   * tests the playlist, not the sound.
   */
  private boolean isPlayingCurrentPlaylist() {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  private boolean canWriteSettings() {
    // Before Android M no write-settings permission exists, so the check passes and callers go
    // straight to the storage step.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
            Settings.System.canWrite(this) : true;
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as having a phone, while PHONE_TYPE_NONE marks a device
    // without one.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private void startBlinking() {
    if (blinkController != null) {
      blinkController.start();
    }
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      // A ProgressBar set as the action view replaces the refresh icon with a spinner. Before the
      // menu exists, the request is kept in refreshProgressPending instead.
      MenuItemCompat.setActionView(refreshMenuItem, new ProgressBar(this));
      refreshProgressPending = false;
    }
    else {
      // Shown once the menu has been created
      refreshProgressPending = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      // Clearing the action view brings the refresh icon back; the pending flag is cleared even
      // when there is no menu item.
      MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    }
    refreshProgressPending = false;
  }

  private void refreshPlaybackUi() {
    // The seek bar is looked up again on each call, because onStop sets the field to null.
    seekBar = (SeekBar)findViewById(R.id.seekbar);

    if (seekBar != null) {
      // Without a service, or with the service on another playlist, the bar is disabled and shows
      // zeros and the no-track title, the blink stops, and the list is redrawn.
      if (audioService == null || !isPlayingCurrentPlaylist()) {
        seekBar.setEnabled(false);
        seekBar.setProgress(0);
        updatePlayPauseButtons(false);
        setCurrentTimeText("0:00");
        setTotalTimeText("0:00");
        setTitleText(getString(R.string.no_track));
        stopBlinking();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
        return;
      }

      seekBar.setEnabled(true);

      // Before the player is prepared, duration and position are not read, and the bar simply
      // shows 0.
      if (audioService.isPrepared()) {
        seekBar.setMax(audioService.getDuration());

        // The service's now-playing text replaces the title only when no title is shown, so text
        // set by a broadcast is kept.
        if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
          setTitleText(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        if (position != -1) {
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
        else {
          seekBar.setProgress(0);
          setCurrentTimeText("0:00");
        }

        int duration = audioService.getDuration();
        setTotalTimeText(duration != -1 ? TimeFormat.format(duration) : "0:00");

        if (audioService.isPlaying()) {
          // Happens every second while audio is playing
          seekBar.postDelayed(progressUpdater, 1000);
        }
      }
      else {
        seekBar.setProgress(0);
      }

      seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
          // A drag seeks the player only when the service holds this playlist, but the time text
          // follows the thumb in either case.
          if (fromUser && audioService != null) {
            if (isPlayingCurrentPlaylist()) {
              audioService.seekTo(progress);
            }
            setCurrentTimeText(TimeFormat.format(progress));
          }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {}

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {}
      });

      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  /**
   * The playlist is placed in the manager's slot before SAVE starts, because the intent carries
   * only the file name.
   */
  private void savePlaylist() {
    // Save playlist in background
    Intent intent = new Intent(getManagerPrefix() + "action.SAVE", null,
            this, getManagerClass());
    intent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
    setManagerPlaylist(playlist);
    startService(intent);
  }

  private void updateModeIndicators() {
    // Both getters prefer the stored preferences, so the indicators show the saved modes.
    updateShuffleIndicator(getShuffleMode());
    updateRepeatIndicator(getRepeatMode());
  }

  private void stopBlinking() {
    // Nothing happens until the time view has been found, since there is no view to make visible
    // again.
    if (blinkController != null && currentTimeView != null) {
      blinkController.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  @Override
  public final void onItemClick(int position) {
    // Negative positions, such as a row with no adapter position, are ignored.
    if (position < 0) return;
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int position) {
    // The group id carries the action and the item id carries the row, and onContextItemSelected
    // reads both back. Group 6 gives info, 1 ringtone, 2 notification, 3 alarm and 4 share.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return;
    }
    AudioItem item = playlist.getItem(position);
    if (item != null) {
      menu.setHeaderTitle(item.title);
      // Info is offered only for a real item; a null item gets the generic header and only the
      // sound and share actions.
      menu.add(6, position, 0, R.string.audio_context_menu_track_info);
    }
    else {
      menu.setHeaderTitle(R.string.audio_context_menu_title);
    }
    // The ringtone action also needs a phone radio, matching the check in setTrackAs.
    if (ringtoneEnabled && hasTelephony()) {
      menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
    }
    if (notificationEnabled) {
      menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
    }
    if (alarmEnabled) {
      menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
    }
    if (shareEnabled) menu.add(4, position, 0, R.string.audio_context_menu_share);
  }

  /**
   * Convenience method to return the name of the current activity for analytics
   *
   * @return Activity name for analytics
   */
  @Override protected String getActivityTitleForAnalytics() {
    // Uses getTitleId, so a screen that overrides it reports its own title.
    return getString(getTitleId());
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Audio";
  }

  // What differs per screen: a screen that extends this one overrides these for its own
  // resources, files and PlaylistManager.

  protected int getTitleId() {
    return R.string.Audio545720_activity_title;
  }

  /**
   * The four track arrays in the order the playlist takes them: files, titles, descriptions,
   * types.
   */
  protected int[] getTrackArrayIds() {
    // onCreate and expandPlaylist read these by index: 0 is files, 1 titles, 2 descriptions and 3
    // types.
    return new int[] {R.array.Audio545720_track_files, R.array.Audio545720_track_titles,
        R.array.Audio545720_track_descriptions, R.array.Audio545720_track_types};
  }

  protected int getRowLayoutId() {
    return R.layout.audio_list_row_audio545720;
  }

  protected String getPlaylistFileName() {
    // This name is used for load, save and expand, and for the load intent in a download-then-play
    // request.
    return "Audio545720_playlist.json";
  }

  protected String getPlaylistPath() {
    return "Audio545720/playlist_7";
  }

  protected String getCacheFileName() {
    // onServiceConnected merges this file into the cache service's current file.
    return "Audio545720_cache.dat";
  }

  protected Class<?> getManagerClass() {
    return Audio545720_PlaylistManager.class;
  }

  /**
   * The manager's name with a trailing dot, which begins its actions and broadcasts.
   */
  protected String getManagerPrefix() {
    // Load, save and expand action names and the PlaylistManagerReceiver filter are all built by
    // appending to this prefix.
    return Audio545720_PlaylistManager.getActionPrefix();
  }

  protected Intent createManagerLoadIntent(String filename) {
    // Used only in the download-then-play action, where it is wrapped in a PendingIntent.
    return Audio545720_PlaylistManager.buildLoadIntent(this, filename);
  }

  protected PlaylistStatus getManagerStatus() {
    // onRestart decides from this status whether to expand again or to reload.
    return Audio545720_PlaylistManager.getStatus(this);
  }

  protected Playlist getManagerPlaylist() {
    // The manager hands over its result through this static slot, which PlaylistManagerReceiver
    // reads after each broadcast.
    return Audio545720_PlaylistManager.getLoadedPlaylist();
  }

  protected void setManagerPlaylist(Playlist playlist) {
    Audio545720_PlaylistManager.setLoadedPlaylist(playlist);
  }

  protected boolean isManagerLoadingOrExpanding() {
    return Audio545720_PlaylistManager.isLoadingOrExpanding(this);
  }

  protected boolean isManagerSavingOrExpanding() {
    return Audio545720_PlaylistManager.isSavingOrExpanding(this);
  }

  protected boolean isManagerExpanding() {
    return Audio545720_PlaylistManager.isExpanding(this);
  }

  @Override protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Convenience method to return parent Activity classes for Up button
   * @return Array of stringified fully qualified Activity class names
   */
  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override protected boolean isDetailActivity() {
    return false;
  }

  @Override protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Code 50 is the one requestWriteSettingsPermission starts the settings screen with. That
    // screen's result code is not used; canWriteSettings is asked instead. When allowed, the
    // pending choice moves on to the storage step, and otherwise it is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
          requestStoragePermissionAndSet(pendingRequestCode, pendingTrackIndex);
        }
      }
      else {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Handles clicks on the player controls
   *
   * @param view Button control that was clicked
   */
  @Override public void onClick(View view) {
    // Play sends the current index, or 0 without a playlist, and does not bind. Prev and next move
    // the service when it holds this playlist, and otherwise only move the list's marker. Shuffle
    // toggles, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF.
    if (view == null) return;
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        // A null playlist is handed over as it is, and the track index then defaults to 0.
        audioService.setPlaylist(playlist);
        audioService.resumePosition = 0;

        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX",
                playlist != null ? playlist.getCurrentIndex() : 0);
        intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);

        // Start the audio service and call onStartCommand to start and execute the command
        startService(intent);

        getEventName();
        getActivityTitleForAnalytics();
      }
    }

    else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }

    else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    }

    else if (id == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        // With the service elsewhere, only our playlist's current index moves and the list is
        // redrawn; no audio starts.
        playlist.previous();
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    }

    else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      }
      else if (playlist != null) {
        playlist.next(Playlist.AdvanceReason.MANUAL);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) adapter.notifyDataSetChanged();
      }
      else {
        Toast.makeText(this, R.string.error_no_playlist,
                Toast.LENGTH_LONG).show();
      }
    }

    else if (id == R.id.indicator_shuffle) {
      // Any mode other than SEQUENTIAL counts as on, so the click turns it off.
      if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
      }
      else {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
      }
    }

    else if (id == R.id.indicator_repeat) {
      Playlist.RepeatMode mode = getRepeatMode();
      switch (mode) {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // Item id -1 carries no row, so the base class handles it.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // For track info the item goes into pendingItem before showDialog(3), because onPrepareDialog
    // for that dialog starts the fetch.
    if (groupId == 6) {
      // Track info
      if (playlist != null) {
        AudioItem selected = playlist.getItem(itemId);
        if (selected != null) {
          pendingItem = selected;
          showDialog(3);
        }
      }
      return true;
    }

    // For the sound groups, write-settings permission comes first and storage permission second.
    // The row number rides along as the pending track index.
    switch (groupId) {
      case 1:
        if (ringtoneEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(1, itemId);
          }
          else {
            requestWriteSettingsPermission(1, itemId);
          }
        }
        break;

      case 2:
        if (notificationEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(2, itemId);
          }
          else {
            requestWriteSettingsPermission(2, itemId);
          }
        }
        break;

      case 3:
        if (alarmEnabled) {
          if (canWriteSettings()) {
            requestStoragePermissionAndSet(3, itemId);
          }
          else {
            requestWriteSettingsPermission(3, itemId);
          }
        }
        break;

      case 4:
        if (shareEnabled) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem selected = playlist.getItem(itemId);
            if (selected != null) {
              String text = buildNowPlayingText(selected);
              // An item that yields no text is shared as "listening to" with the app's display
              // name.
              if (text.length() == 0) {
                text = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appNameId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;

      case 11:
        // Download the track, then play it
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
            // Each PendingIntent gets its own request code from UniqueIds.next, so it is not
            // matched to an earlier one.
            int requestCode = UniqueIds.next();
            String title = selected.title;
            // The play request names this playlist's id and manager prefix and carries a
            // PendingIntent that can load the playlist file, so the service has what it needs to
            // play the track once the download ends.
            Intent playIntent = new Intent("com.mivorio.dev614087.app981877.audio.action.PLAY",
                    null, this, AudioService.class);
            playIntent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
            if (playlist != null) {
              playIntent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_ID", playlist.id);
            }
            playIntent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_MANAGER_PREFIX",
                    getManagerPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("com.mivorio.dev614087.app981877.extra.TITLE", title);
            }
            Intent loadIntent = createManagerLoadIntent(getPlaylistFileName());
            playIntent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_LOAD_INTENT",
                    PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));
            // The cache service fires this PendingIntent after the download. Without a bound cache
            // service the same request travels as a DOWNLOAD intent with AUTOPLAY set.
            PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (autoplayIntent != null) {
              if (cacheService != null) {
                cacheService.startDownload(selected.uri, false, true, autoplayIntent);
              }
              else {
                Intent downloadIntent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DOWNLOAD",
                        null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", selected.uri);
                downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", true);
                downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY_INTENT", autoplayIntent);
                startService(downloadIntent);
              }
              getEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;

      case 12:
        // Download the track
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null && selected.isCacheable() && !selected.type.isLiveStream()) {
            // The download-only request goes as an intent with AUTOPLAY false when no cache
            // service is bound.
            if (cacheService == null) {
              Intent downloadIntent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DOWNLOAD",
                      null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", selected.uri);
              downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", false);
              startService(downloadIntent);
            }
            else {
              cacheService.download(selected.uri);
            }
          }
        }
        break;

      case 13:
        // Cancelling needs the bound cache service; otherwise the action does nothing.
        if (playlist != null && cacheService != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            cacheService.cancelDownload(selected.uri);
          }
        }
        break;

      case 14:
      case 15:
        playTrackAt(itemId);
        getEventName();
        getActivityTitleForAnalytics();
        break;

      case 16:
        // Pause and stop act only when the service holds this playlist and that row is its current
        // track.
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;

      case 17:
        if (audioService != null && playlist != null
                && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
          audioService.resumePosition = 0;
          audioService.setAutoPlay(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;

      case 18:
        // Return to the beginning of the track
        if (audioService != null && playlist != null) {
          // The service seeks to 0 only for the current track of its own playlist. Either branch
          // resets the entry's cache size when the cache service is bound, and the list is redrawn
          // only if something changed.
          boolean changed = false;
          if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            audioService.seekTo(0);
            if (cacheService != null) {
              cacheService.setSize(playlist.getKey(itemId), 0);
            }
            changed = true;
          }
          else if (cacheService != null) {
            cacheService.setSize(playlist.getKey(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;

      case 19:
        // Delete the cached file
        if (playlist != null) {
          AudioItem selected = playlist.getItem(itemId);
          if (selected != null) {
            // Without a bound cache service the delete goes to AudioCacheService as an intent.
            if (cacheService == null) {
              Intent deleteIntent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DELETE",
                      null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", selected.uri);
              startService(deleteIntent);
            }
            else {
              cacheService.deleteCachedFile(selected.uri);
            }
          }
        }
        break;

      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  /**  Called when the activity is first created. */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // Order of work: toolbar title, control bar, button listeners, recycler, restored state, the
    // auto-play extra, then the playlist. Finally volume stream, ad, rotation and colours are set.
    super.onCreate(savedInstanceState);

    broadcastManager = LocalBroadcastManager.getInstance(this);

    setToolbarTitle(getTitleId());
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      stub.setLayoutResource(R.layout.music_controls);
      stub.setInflatedId(View.NO_ID);
      // If the stub inflates nothing, it is hidden so no empty bar takes up space.
      if (stub.inflate() == null) {
        stub.setVisibility(View.GONE);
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
    ImageButton button = (ImageButton)findViewById(R.id.prev);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.next);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_shuffle);
    if (button != null) {
      button.setOnClickListener(this);
    }
    button = (ImageButton)findViewById(R.id.indicator_repeat);
    if (button != null) {
      button.setOnClickListener(this);
    }

    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // setHasFixedSize tells the RecyclerView that changes to the rows do not resize the list
    // itself.
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (appNameId == -1) {
      appNameId = ThemeHelper.getAppNameId(this);
    }

    boolean restoreShowingTrackInfo = false;
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastFailedUrl = savedInstanceState.getString("LastBad7Html");
      pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      // An info request that was under way at save time counts as showing info, which affects the
      // load age below.
      if (pendingItem != null) restoreShowingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTitleText(statusText);
      }

      refreshProgressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    if (intent != null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    refreshPending = false;

    // When the manager is not already loading or expanding, this screen starts the work. Otherwise
    // the result arrives by broadcast once onStart registers the receiver.
    if (!isManagerLoadingOrExpanding()) {
      // No playlist in memory, so load it from storage or set it up from resources
      playlistExpandable = Playlist.isExpandable(this,
              getTrackArrayIds()[3],
              getTrackArrayIds()[0]);
      if (playlistExpandable) {
        needRefreshAction = true;
        // The maximum age is 24 * 60 * 60 * 1000 = 86,400,000 ms, which is one day. It drops to 0
        // when the info dialog is shown or pending.
        loadPlaylist(!showingTrackInfo && !restoreShowingTrackInfo ? 24 * 60 * 60 * 1000L : 0L);
      }
      else {
        // Not expandable, so set up playlist now
        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(this);
        playlistExpander.path = getPlaylistPath();
        // addTracks takes the four arrays in files, titles, descriptions, types order, and the
        // built playlist is applied at once without the manager.
        Playlist.PlaylistExpander loaded = playlistExpander.addTracks(this,
                getTrackArrayIds()[0],
                getTrackArrayIds()[1],
                getTrackArrayIds()[2],
                getTrackArrayIds()[3]);
        loaded.expandMode = Playlist.ExpandMode.AUTOMATIC;
        loaded.shuffleMode = getShuffleMode();
        loaded.repeatMode = getRepeatMode();
        loaded.id = getClass().getName();
        playlist = loaded.build();
        setupRecyclerAdapter();
      }
    }
    else {
      if (savedInstanceState == null) {
        // Only a fresh start sets these flags here; a restored state already carries them.
        needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
                getTrackArrayIds()[3], getTrackArrayIds()[0]);
      }
      if (isManagerExpanding()) {
        showRefreshAction();
      }
    }

    // Volume keys then adjust the music stream while this screen is in front.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));

    Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      // The display's rotation when the activity was created is recorded in lastRotation.
      lastRotation = display.getRotation();
    }

    applyToolbarTheme(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;
    switch (id) {

      case 2:
        // The inflated view is kept in trackInfoView, because onPrepareDialog fills it and
        // onSaveInstanceState reads its scroll position.
        trackInfoView = LayoutInflater.from(this)
                .inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  @Override
                  public void onClick(DialogInterface dialog, int which) {
                    // Both OK and cancel clear showingTrackInfo, so the dialog is not shown again
                    // after recreation.
                    showingTrackInfo = false;
                  }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                  @Override
                  public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                  }
                }).create();
        break;

      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Once showTrackInfo has run, infoTask is null and cancelling does nothing;
            // showTrackInfo removes the dialog itself.
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              pendingItem = null;
              removeDialog(3);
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.audio_list_options_menu, menu);

    // With sharing on, the share item always shows on the bar with its icon; otherwise it is
    // removed from the menu.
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

    // refreshMenuItem is set only when the refresh item is kept. A spinner asked for earlier is
    // shown now, and with the item removed the field stays null, so showRefreshAction only records
    // the request.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshProgressPending) {
        showRefreshAction();
      }
    }
    else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }

    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // The fetch is cancelled and references are dropped, so late callbacks find no task or item.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    pendingItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled;
    switch (item.getItemId()) {

      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;

      case R.id.refresh:
        // The scroll position is saved before the playlist is rebuilt, so setupRecyclerAdapter can
        // restore it afterwards.
        saveListPosition();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;

      case R.id.repeat_mode_all:
        // The repeat choices count as handled only when a playlist exists; otherwise the base
        // class sees them.
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_off:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.OFF, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.repeat_mode_single:
        if (playlist != null) {
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
          handled = true;
          break;
        }
        handled = false;
        break;

      case R.id.share: {
        String shareText = "";
        // A prepared player supplies its now-playing text and, when hasShareableUri allows, the
        // current item's URI after a space. The no-track text is never shared.
        if (audioService != null && audioService.isPrepared()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, title);
          }
          AudioItem dynamicItem = audioService.getCurrentItem();
          if (dynamicItem != null && dynamicItem.hasShareableUri()) {
            if (shareText.length() > 0) shareText += " ";
            shareText += dynamicItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildNowPlayingText(playlist.getCurrentItem());
        }

        // When nothing could be described, the share text names the app instead.
        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appNameId));
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);
        handled = true;
        break;
      }

      case R.id.shuffle_mode_off:
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        handled = false;
        break;

      case R.id.shuffle_mode_on:
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        handled = false;
        break;

      case R.id.stop:
        if (audioService != null) {
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        handled = true;
        break;

      default:
        handled = false;
        break;
    }

    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Saving here means a return, or a later onCreate, scrolls back to the same row.
    saveListPosition();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case 2:
        // Each of artist, album, year, shoutcast and description shows its heading, separator and
        // text only when it is non-empty, and hides all three otherwise. The fields are read here,
        // so a dialog reused after recreation shows current values.
        if (showingTrackInfo && trackInfoView != null) {
          TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (titleText != null) {
            // An empty title is replaced by R.string.track_has_no_title.
            titleText.setText((trackInfoTitle != null && trackInfoTitle.length() > 0) ?
                    trackInfoTitle :
                    getString(R.string.track_has_no_title));
          }

          View heading = trackInfoView.findViewById(R.id.artist_heading);
          View separator = trackInfoView.findViewById(R.id.artist_line);
          TextView text = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (separator != null) separator.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoArtist);
              text.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (separator != null) separator.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.album_heading);
          separator = trackInfoView.findViewById(R.id.album_line);
          text = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (separator != null) separator.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoAlbum);
              text.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (separator != null) separator.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.year_heading);
          separator = trackInfoView.findViewById(R.id.year_line);
          text = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (separator != null) separator.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoYear);
              text.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (separator != null) separator.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.shoutcast_heading);
          separator = trackInfoView.findViewById(R.id.shoutcast_line);
          text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (separator != null) separator.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoShoutcast);
              text.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (separator != null) separator.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }

          heading = trackInfoView.findViewById(R.id.description_heading);
          separator = trackInfoView.findViewById(R.id.description_line);
          text = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (heading != null) heading.setVisibility(View.VISIBLE);
            if (separator != null) separator.setVisibility(View.VISIBLE);
            if (text != null) {
              text.setText(trackInfoDescription);
              text.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog has laid out its text; it is
                // reapplied only when there is a description.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (heading != null) heading.setVisibility(View.GONE);
            if (separator != null) separator.setVisibility(View.GONE);
            if (text != null) text.setVisibility(View.GONE);
          }
        }
        break;

      case 3: {
        final AudioItem pending = pendingItem;
        if (pending != null) {
          // Live streams go to FetchHtmlTask unless their page failed before. A failing page is
          // shown at once with empty metadata, without another fetch.
          if (pending.type.isLiveStream()) {
            if (isNewHtmlUrl(pending.uri)) {
              pendingItem = pending;
              FetchHtmlTask task = new FetchHtmlTask(new FetchHtmlTask.TrackCallback() {
                @Override
                public void onResolved(StreamMetadata metadata) {
                  // A missing or empty result records the page as failed, and the info is shown
                  // anyway.
                  if (metadata == null || metadata == StreamMetadata.empty()) {
                    // Remember the page so it is not fetched again
                    lastFailedUrl = pending.uri;
                  }
                  showTrackInfo(pending, metadata);
                }

                @Override
                public void onError(String url, int errorCode) {
                  // An error is treated as an empty result, so it also records the failed URL.
                  onResolved(null);
                }
              });
              infoTask = task;
              task.execute(new String[]{pending.uri});
              break;
            }
            showTrackInfo(pending, StreamMetadata.empty());
            break;
          }
          pendingItem = pending;
          // Tags are not shown: the item's title and description show, with artist, album and
          // year blank, whether the tags were read or not.
          AbsFetchMetadataTaskCallback callback = new AbsFetchMetadataTaskCallback() {
            @Override
            public void onMetadataFetched(AudioMetadata metadata) {
              showTrackInfo(pending, null);
            }

            @Override
            public void onDescriptionFetched(String text) {
              showTrackInfo(pending, null);
            }

            @Override
            public void onFetchFailed() {
              showTrackInfo(pending, null);
            }
          };
          // Bundled tracks are read through an AssetFileDescriptor at "folder/uri", or at the bare
          // uri when the playlist folder is null or empty. The playlist must exist here.
          if (pending.isAsset()) {
            // Track is bundled in the app's assets
            FetchStreamInfoTask task = new FetchStreamInfoTask(callback);
            infoTask = task;
            try {
              String fileName = pending.uri;
              String folder = playlist.folder;
              String path = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
              task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
            } catch (IOException e) {
              e.printStackTrace();
              infoTask = null;
              pendingItem = null;
              if (handler != null) {
                handler.post(new Runnable() {
                  @Override
                  public void run() {
                    showTrackInfo(pending, StreamMetadata.empty());
                  }
                });
              }
            }
            break;
          }
          // Any other item is looked up by URI with FetchShoutcastTask, and every outcome of the
          // callback shows the item's info.
          FetchShoutcastTask task = new FetchShoutcastTask(callback);
          infoTask = task;
          task.execute(new String[]{pending.uri});
          break;
        }
        // With no pending item there is nothing to fetch, for example after a restore that lost
        // it. The progress dialog removes itself in a posted step, after this preparation returns.
        if (handler != null) {
          handler.post(new Runnable() {
            @Override
            public void run() {
              removeDialog(3);
            }
          });
        }
        break;
      }

      default:
        break;
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    // The submenu entries are checked to match the current modes each time the menu opens.
    MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
    if (shuffleItem != null) {
      SubMenu subMenu = shuffleItem.getSubMenu();
      if (subMenu != null) {
        MenuItem modeItem = subMenu.findItem(
                getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on);
        if (modeItem != null) modeItem.setChecked(true);
      }
    }
    MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
    if (repeatItem != null) {
      SubMenu subMenu = repeatItem.getSubMenu();
      if (subMenu != null) {
        Playlist.RepeatMode mode = getRepeatMode();
        int subMenuId = R.id.repeat_mode_off;
        switch (mode) {
          case ONE_TRACK:
            subMenuId = R.id.repeat_mode_single;
            break;
          case ALL_TRACKS:
            subMenuId = R.id.repeat_mode_all;
            break;
          default:
            break;
        }
        MenuItem modeItem = subMenu.findItem(subMenuId);
        if (modeItem != null) modeItem.setChecked(true);
      }
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
                                         String permissions[], int[] grantResults) {
    // Codes 1 to 3 match requestStoragePermissionAndSet. An empty result array, meaning the
    // request was cancelled, or a denial sets nothing.
    switch (requestCode) {
      case 1: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }

      case 2: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }

      case 3: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setTrackAs(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    // The pending choice is cleared whatever the outcome, including codes handled by the base
    // class.
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed. An EXPANDED status expands again, SAVED reloads
    // with the one-day age, and any other status leaves the list as it is.
    if (playlistExpandable) {
      AdHelper.refresh();
      PlaylistStatus status = getManagerStatus();
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
        return;
      }
      if (status == PlaylistStatus.SAVED) {
        loadPlaylist(24 * 60 * 60 * 1000L);
      }
    }
  }

  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override public Object onRetainCustomNonConfigurationInstance() {
    // Marks that a configuration change is keeping the instance; onPause clears the mark.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // The keys match the ones onCreate reads back.
    if (pendingItem != null) {
      outState.putParcelable("GettingTrackInfo", pendingItem);
    }
    outState.putString("LastBad7Html", lastFailedUrl);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The live scroll position is read only while the info dialog is showing; otherwise the last
    // stored value is saved.
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);

    outState.putBoolean("StartProgressWhenActionReady", refreshProgressPending);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    // Bind to audioService if not bound and no bind is pending
    if (!audioServiceBound && !audioServiceBinding) {
      audioServiceBinding = true;
      // The bind uses the START action with PLAYER_TYPE 0, and onServiceConnected completes the
      // set-up.
      Intent intent = new Intent("com.mivorio.dev614087.app981877.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
      bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheServiceBound) {
      // The bound flag takes bindService's result, so a bind that fails is tried again on the next
      // start.
      cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Register receivers
    if (audioServiceReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.mivorio.dev614087.app981877.broadcast.STATE_CHANGED");
      filter.addAction("com.mivorio.dev614087.app981877.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("com.mivorio.dev614087.app981877.broadcast.POSITION_CHANGED");
      filter.addAction("com.mivorio.dev614087.app981877.broadcast.TRACK_CHANGED");
      filter.addAction("com.mivorio.dev614087.app981877.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }
    if (ringtoneReceiver == null) {
      IntentFilter filter;
      filter = new IntentFilter("com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_SET");
      filter.addAction("com.mivorio.dev614087.app981877.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }
    if (playlistReceiver == null) {
      IntentFilter filter;
      // Playlist broadcasts use the manager prefix, so each screen hears only its own manager.
      filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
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

    // Update the UI
    refreshPlaybackUi();
  }

  @Override public void onStop() {
    super.onStop();

    // Save playlist, if necessary
    if (playlistExpandable && !isManagerSavingOrExpanding()) {
      savePlaylist();
    }

    if (syncTask != null) {
      syncTask.cancel(true);
      syncTask = null;
    }

    if (audioServiceBound || audioServiceBinding) {
      // Both flags are cleared, also for a bind still pending, so the next onStart binds again.
      unbindService(audioConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }
    if (cacheServiceBound) {
      unbindService(cacheConnection);
      cacheServiceBound = false;
    }
    // The blink stops with the screen; onServiceConnected starts it again on a paused list.
    stopBlinking();

    // Release broadcast receivers
    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }

    // Cached views are dropped so the next onStart and setTitleText look them up again.
    titleView = null;
    seekBar = null;

    // The spinner is cleared because the menu item may be rebuilt before any expand result
    // arrives.
    hideRefreshAction();
  }

  @Override protected void onToolbarSwatchReady(int primaryColor, int textColor) {
    // -1 means no colour, and the controls then keep their background. applyToolbarTheme still
    // runs with the text colour.
    if (primaryColor != -1) {
      toolbarColor = primaryColor;
      // Only the control bar takes the toolbar colour.
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }

    applyToolbarTheme(textColor);
  }

  @Override protected void onUserLeaveHint() {
  }

  @Override protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!"com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "com.mivorio.dev614087.app981877.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // LOADED and EXPANDED both install the manager's playlist with the current saved modes,
      // reconcile it with the service and rebind the adapter. Only LOADED saves and refreshes the
      // controls, and only EXPANDED hides the spinner. NOT_LOADED falls back to expanding from
      // resources.
      boolean loaded = (getManagerPrefix() + "broadcast.PLAYLIST_LOADED")
              .equals(action);
      boolean updateService = true;
      if (loaded) {
        // && binds tighter than ||, so the service is updated only when it exists and either holds
        // no playlist or holds the same one as the current field.
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        // The modes are read before the field is replaced, and they override those stored in the
        // loaded playlist.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist loadedPlaylist = getManagerPlaylist();
        if (loadedPlaylist != null) {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          setupRecyclerAdapter();
          updateModeIndicators();
          // The loaded playlist is saved straight back through the manager.
          savePlaylist();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
          refreshPlaybackUi();
          if (audioService != null && isPlayingCurrentPlaylist()
                  && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
            startBlinking();
          }
        }
        return;
      }
      if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED")
              .equals(action)) {
        expandPlaylist();
        return;
      }
      if ((getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
        if (audioService == null
                || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
          updateService = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist expandedPlaylist = getManagerPlaylist();
        if (expandedPlaylist != null) {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncWithServicePlaylist(playlist);
          setupRecyclerAdapter();
          updateModeIndicators();
          if (updateService) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
          }
        }
        hideRefreshAction();
        return;
      }
      if (!(getManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)
              && (getManagerPrefix() + "broadcast.ERROR").equals(action)) {
        String status = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS");
        if (status != null) {
          // valueOf throws IllegalArgumentException for a status name that is not a PlaylistStatus
          // constant.
          switch (PlaylistStatus.valueOf(status)) {
            case ERROR_EXPANDING:
              hideRefreshAction();
              break;
            default:
              break;
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // Broadcasts about another playlist are ignored, so another screen's playback does not
      // change this control bar.
      if (!isPlayingCurrentPlaylist()) return;
      if ("com.mivorio.dev614087.app981877.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.STATE");
        intent.getIntExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
        // The broadcast must carry a STATE extra naming a PlayerState constant; valueOf throws for
        // null or an unknown name.
        AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
        switch (state) {
          case Preparing:
            if (audioService != null) {
              setTitleText(audioService.getNowPlayingText());
            }
            // Preparing shows the pause button and resets the time, since a new track is starting.
            updatePlayPauseButtons(true);
            stopBlinking();
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          case Stopped:
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            updatePlayPauseButtons(false);
            stopBlinking();
            // Stopping blanks the title only when a track title is shown; the no-track text stays.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitleText("");
            }
            break;
          case Playing:
            // A full refresh sets the duration and restarts the one-second progress loop.
            refreshPlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Each state change redraws the list, so rows can show the new state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("com.mivorio.dev614087.app981877.broadcast.POSITION_CHANGED".equals(action)) {
        if (seekBar != null) {
          int position = intent.getIntExtra("com.mivorio.dev614087.app981877.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTimeText(TimeFormat.format(position));
        }
      }
      else if ("com.mivorio.dev614087.app981877.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.NOW_PLAYING_TEXT");
        // Empty text becomes the no-track message. Non-empty text is blanked when the player has
        // stopped and a title is already shown, so a stopped player does not show a track again.
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        }
        else {
          // Don't show now playing text once playback has stopped
          if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped
                  && statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTitleText(text);
      }
      else if (!"com.mivorio.dev614087.app981877.broadcast.TRACK_CHANGED".equals(action)
              && "com.mivorio.dev614087.app981877.broadcast.ERROR".equals(action)) {
        String text = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.ERROR_MESSAGE");
        if (text != null) {
          setTitleText(text);
        }
      }
    }
  }

  /**
   * Brings the cache states of the playlist items in line with the cached files and the player
   */
  final class CacheSyncTask extends AsyncTask {
    /**
     * Set by cacheConnection before execute, because doInBackground reads the playlist and
     * services through it.
     */
    Audio545720 activity;

    @Override protected final Object doInBackground(Object[] params) {
      boolean dirty = false;
      if (activity.playlist != null && activity.cacheService != null) {
        // Cache reads count as allowed when any network is connected, and queued downloads start
        // only on Wi-Fi.
        boolean allowCacheReads = NetworkState.isConnected();
        boolean autoDownload = NetworkState.isOnWifi();
        if (activity.audioService != null) {
          // serviceHasPlaylist means the service holds this playlist. Whether audio is actually
          // sounding is asked of the service further down.
          boolean serviceHasPlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
          // With the service on another playlist, AudioItem.empty() stands in, so no row counts as
          // current.
          AudioItem currentItem = serviceHasPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String playlistKey = item.uri;
            boolean isCurrentItem = item.isSameItem(currentItem);

            if (activity.cacheService.hasEntry(playlistKey)) {
              CacheItem info = activity.cacheService.getItem(playlistKey);
              // An entry marked complete loses that mark when cache reads are not allowed or its
              // file is gone.
              if (info.complete) {
                // A complete entry loses that mark when cache reads are not allowed or its file is
                // missing. A DOWNLOADED entry becomes finished when its file can be read, and
                // otherwise drops to NONE.
                if (!(allowCacheReads && activity.isCachedFilePresent(info.fileName))) {
                  activity.cacheService.setFinished(playlistKey, false);
                  dirty = true;
                }
              }
              else if (info.state == CacheItem.CacheState.DOWNLOADED) {
                if (allowCacheReads && activity.isCachedFilePresent(info.fileName)) {
                  activity.cacheService.setFinished(playlistKey, true);
                }
                else {
                  activity.cacheService.setStatus(playlistKey, CacheItem.CacheState.NONE);
                }
                dirty = true;
              }

              CacheItem.CacheState status = info.state;
              if (autoDownload && status == CacheItem.CacheState.QUEUED) {
                if (item.isCacheable() && !item.type.isLiveStream()) {
                  activity.cacheService.download(item.uri);
                }
              }
              else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                      && (!serviceHasPlaylist || !isCurrentItem)) {
                activity.cacheService.setStatus(playlistKey, CacheItem.CacheState.STOPPED);
                dirty = true;
              }
            }

            // Mirror the player's state on the current item
            if (serviceHasPlaylist && isCurrentItem) {
              CacheItem.CacheState status;
              if (activity.audioService.isPlaying()) {
                status = activity.audioService.isStreaming() ?
                        CacheItem.CacheState.STREAMING :
                        CacheItem.CacheState.PLAYING;
              }
              else {
                if (!activity.audioService.isPaused()) {
                  continue;
                }
                status = CacheItem.CacheState.PAUSED;
              }
              activity.cacheService.setStatus(playlistKey, status);
              dirty = true;
            }
          }
        }
        else {
          // Without an audio service only the file checks run; no play states change and no
          // downloads start.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String playlistKey = item.uri;
            if (activity.cacheService.hasEntry(playlistKey)) {
              CacheItem info = activity.cacheService.getItem(playlistKey);
              if (info.complete) {
                if (allowCacheReads && activity.isCachedFilePresent(info.fileName)) {
                  continue;
                }
                activity.cacheService.setFinished(playlistKey, false);
              }
              else {
                if (info.state != CacheItem.CacheState.DOWNLOADED) {
                  continue;
                }
                if (allowCacheReads && activity.isCachedFilePresent(info.fileName)) {
                  activity.cacheService.setFinished(playlistKey, true);
                }
                else {
                  activity.cacheService.setStatus(playlistKey, CacheItem.CacheState.NONE);
                }
              }
              dirty = true;
            }
          }
        }
      }
      // The returned Boolean tells onPostExecute whether any entry changed.
      return dirty;
    }

    @Override
    protected final void onCancelled() {
    }

    @Override
    protected final void onPostExecute(Object result) {
      Boolean dirty = (Boolean) result;
      // The list is redrawn only when an entry changed and the task was not cancelled.
      if (!isCancelled() && dirty && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
