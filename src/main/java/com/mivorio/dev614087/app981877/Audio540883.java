/*
 * A screen that shows a list of audio tracks in a RecyclerView and drives a bar of player
 * controls. Playback is handled by a bound AudioService, and cache bookkeeping by a bound
 * AudioCacheService. The playlist is either built straight from four resource arrays or obtained
 * through a PlaylistManager service, which loads, expands and saves it and answers with local
 * broadcasts that PlaylistManagerReceiver handles. onStart binds to both services and registers
 * three local receivers, and onStop unbinds and unregisters them; between those calls, player
 * state reaches the views through AudioServiceReceiver and a one-second progressUpdater loop. Each
 * row's context menu leads to a track-info dialog, to setting the track as ringtone, notification
 * or alarm sound through SetRingtoneService behind permission prompts, to sharing, and to cache
 * actions. Shuffle and repeat modes are stored in SharedPreferences and pushed to both the
 * screen's playlist and the service's copy.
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
import android.content.res.Resources;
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
 * The activity is its own click listener for the control-bar buttons, and refreshList passes it to
 * the PlaylistAdapter constructor three times, so row taps arrive in onItemClick and row context
 * menus are built in onCreateItemContextMenu.
 */
public class Audio540883 extends MivorioActivity implements
        View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ItemContextMenuListener {
    /**
     * Kept so saveListPosition can read the first fully visible row and restoreListPosition can
     * scroll back to it, using the "listIndex" preference.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * -1 means the app name id has not been resolved yet. onCreate fills it in only while it is
     * still -1.
     */
    int appNameId = -1;
    /**
     * Last toolbar swatch colour that was not -1, painted onto the music-controls background in
     * onToolbarSwatchReady.
     */
    private int toolbarColor;
    /**
     * Mirrors the last text passed to setTrackTitle, even when no title view was found. Several
     * checks compare it with the no_track string to decide whether the title may be overwritten,
     * and it is saved and restored across recreation under "StatusText".
     */
    private String statusText;
    private static boolean initialized = true;
    private boolean retainingConfig;
    /**
     * Records a spinner request made while refreshItem did not exist yet; onCreateOptionsMenu
     * shows the spinner once the item exists. It is saved in the instance state, so a rotation
     * mid-expansion keeps the spinner.
     */
    private boolean progressWanted;
    /**
     * True when the track arrays need expansion through the PlaylistManager. It chooses the
     * loading path in onCreate, whether onStop saves the list, and whether onRestart reloads it.
     */
    private boolean playlistExpandable;
    /**
     * Decides whether the refresh menu item is kept in onCreateOptionsMenu; onCreate sets it from
     * the expandable check.
     */
    private boolean needRefresh;
    /**
     * When true, track 0 is played as soon as both the playlist and the service are present.
     * onServiceConnected and refreshList clear it after acting on it.
     */
    private boolean autoPlayFirst;
    /**
     * The refresh menu item whose action view becomes a ProgressBar while the manager expands. It
     * is null when the menu has not been built or the refresh item was removed.
     */
    private MenuItem refreshItem;
    /**
     * The screen's playlist. It can be replaced by the service's copy in onServiceConnected and by
     * the manager's shared list in PlaylistManagerReceiver, so other code should not keep an old
     * reference to it.
     */
    private Playlist playlist;
    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy. Callbacks and clicks can
     * arrive before binding completes, which is why nearly every use checks it for null first.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    private AudioCacheApi cacheApi;
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Track index from the "AutoPlayTrack" intent extra, -1 when none. Whichever of
     * onServiceConnected and refreshList first finds both a playlist and the service plays it and
     * resets it to -1.
     */
    private int autoPlayTrack = -1;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView titleView;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private SeekBar seekBar;
    /**
     * A sound request waiting on a permission, together with pendingTrack; -1 in both means
     * nothing is pending. pendingType holds one of the MY_PERMISSIONS_REQUEST constants, which
     * also serves as the runtime-permission request code.
     */
    private int pendingType = -1;
    private int pendingTrack = -1;
    /**
     * Refreshed from PodcastPreferences in each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, so a quick run of shuffle or repeat taps replaces the message
     * instead of queueing several.
     */
    private Toast toast = null;
    // current text
    private int activeColor = 0xDFFFFFFF;
    // faded text
    private int inactiveColor = 0xDFFFFFFF;

    /**
     * serviceBound is set when the player connection arrives; bindPending marks that bindService
     * has been called. onStart binds only when both are false, and onStop unbinds when either is
     * true, so a bind still in flight is also undone.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    /**
     * Holds the bindService result first and is set true again on connection. A bind that fails
     * leaves it false, so the next onStart tries again.
     */
    private boolean cacheBound;
    /**
     * These flags control which row context-menu entries and which share action are offered. They
     * start true and no code in this class changes them.
     */
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    private boolean shareMenuEnabled = true;

    /**
     * Created with the activity, so runnables posted to it run on the UI thread. That is where the
     * track-info results and dialog removals are applied, and cancelTrackInfoTimeout clears
     * everything posted to it.
     */
    private final Handler handler = new Handler();

    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * The running cache reconciliation, started by cacheConnection and cancelled in onStop.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * Lower-cases "Audio" and appends "_event", giving "audio_event".
     */
    private static String getEventName() {
        return ("Audio".toLowerCase()) + "_event";
    }

    /**
     * Background pass that brings each playlist row's cache entry in line with the files on disk
     * and the player's state. The activity field must be set before execute, as cacheConnection
     * does. The pass returns true when any entry was changed, so that onPostExecute redraws the
     * list.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio540883 activity;

        @Override
        protected Object doInBackground(Object[] myParams) {
            // Becomes true on any setFinished or setStatus call; a pass that changes nothing
            // leaves the list undrawn.
            boolean result = false;
            if (activity.playlist != null && activity.cacheService != null) {
                // When there is no connection, allowCache is false and every file check below
                // fails. Complete entries are then marked unfinished and downloaded ones reset to
                // NONE. Queued downloads are started only when on Wi-Fi.
                boolean allowCache = NetworkState.isConnected();
                boolean allowQueue = NetworkState.isOnWifi();
                // With the service bound, the pass also compares each row with the service's
                // current track; without it, the else branch only does the file checks.
                if (activity.audioService != null) {
                    boolean sameList = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service plays another playlist, an empty item stands in for the
                    // current one, so sameTrack is false for every row and no row is marked as
                    // playing.
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int listSize = activity.playlist.size();
                    // isCancelled is checked on every iteration, so cancel(true) from onStop ends
                    // the loop at the next row.
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            boolean sameTrack = audioItem.isSameItem(currentItem);
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                // An entry already marked complete stays complete only while its
                                // named file exists in the cache directory. Otherwise it loses the
                                // finished mark but keeps its entry.
                                if (cacheItem.complete) {
                                    boolean fileAvailable = allowCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                    if (!fileAvailable) {
                                        // we won't delete the entry in the cache, but we'll mark it
                                        // as not "finished" because finished means it is both fully
                                        // downloaded and playable.
                                        activity.cacheService.setFinished(url, false);
                                        result = true;
                                    }
                                } else {
                                    // A download that ended but was not yet marked complete is
                                    // promoted to finished if its file exists, or sent back to
                                    // NONE if it does not.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = allowCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                        if (fileAvailable) {
                                            activity.cacheService.setFinished(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued rows start downloading only on Wi-Fi and only when
                                // cacheable and not a live stream. A row still marked PLAYING or
                                // STREAMING that is not the service's current track on the same
                                // list is set to STOPPED.
                                if (allowQueue && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.download(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!sameList || !sameTrack)) {
                                    activity.cacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                            // The service's current row gets a state that mirrors the player,
                            // STREAMING or PLAYING while playing and PAUSED while paused. When the
                            // player is neither, continue leaves the entry as it was. This runs
                            // even for rows without a cache entry.
                            if (sameList && sameTrack) {
                                CacheItem.CacheState state;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        state = CacheItem.CacheState.STREAMING;
                                    } else {
                                        state = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    state = CacheItem.CacheState.PAUSED;
                                }
                                activity.cacheService.setStatus(url, state);
                                result = true;
                            }
                        }
                    }
                } else {
                    // No service is bound: only the complete and downloaded file checks are
                    // applied, with the same rules as in the branch above.
                    int listSize = activity.playlist.size();
                    for (int i = 0; i < listSize && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String url = audioItem.uri;
                            if (activity.cacheService.hasEntry(url)) {
                                CacheItem cacheItem = activity.cacheService.getItem(url);
                                if (cacheItem.complete) {
                                    boolean fileAvailable = allowCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                    if (!fileAvailable) {
                                        // we won't delete the entry in the cache, but we'll mark it
                                        // as not "finished" because finished means it is both fully
                                        // downloaded and playable.
                                        activity.cacheService.setFinished(url, false);
                                        result = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean fileAvailable = allowCache && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0 && (new File(activity.cacheService.getCacheDirectory(), cacheItem.fileName)).exists();
                                        if (fileAvailable) {
                                            activity.cacheService.setFinished(url, true);
                                        } else {
                                            activity.cacheService.setStatus(url, CacheItem.CacheState.NONE);
                                        }
                                        result = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
            return result;
        }

        @Override
        protected void onPostExecute(Object myResult) {
            // The cast holds because doInBackground returns its boolean result, which is boxed to
            // a Boolean.
            boolean result = (Boolean) myResult;
            // The adapter is redrawn only when the task was not cancelled and at least one entry
            // changed.
            if (!isCancelled() && result) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * True only when external storage reports MEDIA_MOUNTED; applySound refuses to set any sound
     * otherwise.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * A null TelephonyManager counts as having a phone, so only a device that reports
     * PHONE_TYPE_NONE is treated as phone-less. That case hides the ringtone menu entry and blocks
     * ringtones in applySound.
     */
    private boolean hasPhone() {
        TelephonyManager tm = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * From Android M on, changing system sounds needs the special write-settings grant, which
     * Settings.System.canWrite reports. Earlier versions have no such grant, so the method returns
     * true.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Needs the storage permission before applying the sound. Without it, the user either sees a
     * rationale dialog whose OK button requests the permission, or the permission is requested at
     * once. In both cases onRequestPermissionsResult finishes the job with pendingTrack. With the
     * permission held, the sound is applied immediately and the pending pair is cleared.
     */
    private void setSound(int soundType, int track) {
        pendingType = soundType;
        pendingTrack = track;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user *asynchronously* -- don't block
                // this thread waiting for the user's response! After the user
                // sees the explanation, try again to request the permission.
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The confirm dialog routes both buttons to this listener. Only
                                // the positive button requests the permission; cancel, and any
                                // other button value, drop the pending request.
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // pendingType is passed as the request code, so
                                        // onRequestPermissionsResult can tell ringtone,
                                        // notification and alarm apart.
                                        ActivityCompat.requestPermissions(Audio540883.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingType);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                    default:
                                        pendingType = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingType = -1;
                                pendingTrack = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, soundType);
            }
        } else {
            // soundType is a request constant here (1, 2 or 3) and is mapped to the matching
            // RingtoneManager type. Any other value applies nothing but still clears the pending
            // pair.
            switch (soundType) {
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    applySound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    applySound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    applySound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingType = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Maps RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION and TYPE_ALARM to their display names;
     * any other type throws IllegalArgumentException.
     */
    private String getSoundName(int type) {
        int nameId = 0;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Checks are made in this order, each ending in a long toast when it fails: storage is
     * mounted, a playlist exists, the index gives an item, the item is not a live stream, and a
     * ringtone is not being set on a phone-less device. Only then is SetRingtoneService started
     * with the item, the playlist folder and the RingtoneManager type as extras.
     */
    private void applySound(int track, int soundType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                // isValidIndex guards the index. A stale or out-of-range position gives the "could not
                // get item" toast instead of calling getItem with it.
                AudioItem audioItem = playlist.isValidIndex(track) ? playlist.getItem(track) : null;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getSoundName(soundType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if (!hasPhone() && soundType == RingtoneManager.TYPE_RINGTONE) {
                            String message = getString(R.string.unable_to_set_ringtone_on_wifi);
                            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                        } else {
                            Intent msgIntent = new Intent(this, SetRingtoneService.class);
                            msgIntent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.AUDIO_ITEM", audioItem);
                            msgIntent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            msgIntent.putExtra("com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_TYPE", soundType);
                            startService(msgIntent);
                        }
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getSoundName(soundType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for SetRingtoneService's RINGTONE_SET and ERROR actions and
     * unregistered in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev614087.app981877.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    // Keeps the service on the track it was playing when it receives a freshly loaded copy of the playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Nothing is synchronised unless both the service and the new list exist.
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.sync();
                // When the service's list still matches the screen's old list, the index search is
                // skipped. When it does not match and is not even the same playlist as the new
                // one, the method returns early, so the service keeps its list untouched.
                if (!serviceList.matches(playlist)) {
                    if (!serviceList.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's list index is trusted only if it points at the service's
                    // current item. Otherwise the new list is searched for that item, first by
                    // item and then by uri. For example, a current item "b.mp3" at index 1 that
                    // sits at index 3 in the new list gives index 3.
                    int serviceTrackIndex = serviceList.getCurrentIndex();
                    if (serviceTrackIndex == -1 || !AudioItem.areSame(serviceList.getItem(serviceTrackIndex), audioService.getCurrentItem())) {
                        AudioItem serviceItem = audioService.getCurrentItem();
                        if (serviceItem != null) {
                            serviceTrackIndex = newPlaylist.indexOf(serviceItem);
                            if (serviceTrackIndex == -1) {
                                serviceTrackIndex = newPlaylist.indexOf(serviceItem.uri);
                            }
                        } else {
                            serviceTrackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's current index as
                    // loaded.
                    if (newPlaylist.isValidIndex(serviceTrackIndex)) {
                        newPlaylist.setCurrentIndex(serviceTrackIndex);
                    }
                }
                // The new copy takes the service's player state, so rows drawn from it show the
                // same playing or paused state.
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // Also reached when the service had no list at all. resumePosition is reset to 0 every
            // time a list is handed to the service, as everywhere else in this class.
            audioService.setPlaylist(newPlaylist);
            audioService.resumePosition = 0;
        }
    }

    /**
     * Handles the PlaylistManager broadcasts, whose actions all begin with getManagerPrefix(); it
     * is registered in onStart and unregistered in onStop.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ((getManagerPrefix() + "broadcast.PLAYLIST_LOADED").equals(action)) {
                // Computed before playlist is replaced. Despite its name, it is set from the
                // lists, not the player state: it is true when the service has no list or holds
                // the same playlist as the screen's current one.
                boolean oldPlaylistPlayingOrPaused = false;
                if (audioService != null) {
                	if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                		oldPlaylistPlayingOrPaused = true;
                	}
                }
                // The modes are read first so the loaded list takes the stored preference modes
                // instead of whatever was saved in the file.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // The order matters: the service's track position is first carried into the
                    // new list, then the adapter gets the new list, the icons are redrawn, and the
                    // list is written back through the manager.
                    syncServicePlaylist(playlist);
                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());
                    savePlaylist();
                    // The service is given the freshly loaded list only when it had no list or was
                    // on this same playlist, so a service playing another screen's list is left
                    // alone.
                    if (oldPlaylistPlayingOrPaused) {
                    	audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }

                    updateControls();
                    // If the service is paused on this list, the current-time view starts blinking
                    // again, as in onServiceConnected.
                    if (audioService != null && isServicePlaylist()) {
                        if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                            if (blinkTimer != null) {
                                blinkTimer.start();
                            }
                        }
                    }
                }
            } else if ((getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(action)) {
                // No saved file was usable, so the list is built again from the resource arrays;
                // expandPlaylist starts the spinner, and the result returns as PLAYLIST_EXPANDED.
                expandPlaylist();
            } else if ((getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED").equals(action)) {
                // Handled like PLAYLIST_LOADED except for the save step, because expandPlaylist
                // asks the manager to save after expanding.
                boolean oldPlaylistPlayingOrPaused = false;
                if (audioService != null) {
                	if (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)) {
                		oldPlaylistPlayingOrPaused = true;
                	}
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	Playlist loadedPlaylist = getManagerPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();
                    updateShuffleIcon(getShuffleMode());
                    updateRepeatIcon(getRepeatMode());

                    if (oldPlaylistPlayingOrPaused) {
                    	audioService.setPlaylist(playlist);
                        audioService.resumePosition = 0;
                    }
                }
                // The spinner stops even when the manager delivered no list, so a failed expansion
                // does not leave it running.
                stopProgress();
            } else if ((getManagerPrefix() + "broadcast.PLAYLIST_SAVED").equals(action)) {
            } else if ((getManagerPrefix() + "broadcast.ERROR").equals(action)) {
                String statusText = intent.getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws if the status name does not match a PlaylistStatus constant.
                    // Of the statuses, only ERROR_EXPANDING has an effect here: it stops the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved playlist file; maxAge is in milliseconds, for example 24
     * * 60 * 60 * 1000 = 86,400,000 for one day. The answer comes back as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylistFile(long maxAge) {
        Intent loadIntent = new Intent(
                getManagerPrefix() + "action.LOAD",
                null,
                this,
                getManagerClass());
        loadIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        loadIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(loadIntent);
    }

    /**
     * Builds an empty playlist carrying the path, the current modes and this class's name as id,
     * and places it in the manager's shared slot. The EXPAND intent then carries the four
     * track-array resource ids and the file name. The result arrives as PLAYLIST_EXPANDED or as an
     * ERROR with ERROR_EXPANDING.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                getManagerPrefix() + "action.EXPAND",
                null,
                getApplicationContext(),
                getManagerClass());

        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = getPlaylistPath();
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.id = getClass().getName();

        Playlist expandablePlaylist = expander.build();
        // The shared playlist is set before startService, so it is already in place when the
        // EXPAND intent is sent.
        setManagerPlaylist(expandablePlaylist);

        // The indexes follow getTrackArrayIds: 0 files, 1 titles, 2 descriptions, 3 track types.
        expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILES_RES_ID", getTrackArrayIds()[0]);
        expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TITLES_RES_ID", getTrackArrayIds()[1]);
        expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.DESCRIPTIONS_RES_ID", getTrackArrayIds()[2]);
        expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.TRACK_TYPES_RES_ID", getTrackArrayIds()[3]);

        expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        expandIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgress();
    }

    /**
     * The manager saves whatever sits in its shared slot, so the screen's list is placed there
     * just before the SAVE intent is sent; a null playlist is passed on as it is.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                getManagerPrefix() + "action.SAVE",
                null,
                this,
                getManagerClass());
        saveIntent.putExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME", getPlaylistFileName());
        setManagerPlaylist(playlist);
        startService(saveIntent);
    }

    /**
     * Receives the AudioService binding. After updating the controls, it decides which copy of the
     * playlist both sides use and runs any pending auto-play.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's reference can give null, which leaves audioService null; the checks
            // below and in updateControls then show the stopped, no-track state.
            audioService = (AudioService) binder.serviceRef.get();
            serviceBound = true;
            updateControls();
            if (audioService != null && isServicePlaylist()) {
                if (audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                    if (blinkTimer != null) {
                        blinkTimer.start();
                    }
                }
            }

            // If the service already holds a non-empty copy of the same playlist, the screen
            // adopts that copy and hands it to the adapter, so the highlighted row follows the
            // service. If the service holds another playlist, neither side changes.
            if (playlist != null && audioService != null) {
                final Playlist serviceList = audioService.getPlaylist();
                if (serviceList != null && serviceList.size() != 0) {
                    // The service already has a list; if it is the same playlist, keep the service's copy
                    // so that the current track is kept.
                    if (playlist.isSamePlaylist(serviceList)) {
                    	playlist = serviceList;
                    	audioService.resumePosition = 0;
                    	audioService.setAutoPlay(false);
                    	PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    	if (adapter != null) {
                    	    adapter.setPlaylist(serviceList);
                    	}
                    }
                } else {
                    // The service has no list yet, so hand it ours.
                    audioService.setPlaylist(playlist);
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                }

                // The auto-play request is consumed here when refreshList found no service yet. A
                // specific track takes precedence over autoPlayFirst, and both flags are cleared.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            updateShuffleIcon(getShuffleMode());
            updateRepeatIcon(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its old reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Receives the AudioCacheService binding. It points the service at "audio_cache.dat", passes
     * this screen's cache file name to mergeAndDelete, and only then launches a fresh
     * CacheSyncTask over the playlist.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.serviceRef.get();
            cacheBound = true;
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeAndDelete(getCacheFileName());
            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Audio540883.this;
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            // cacheService keeps its reference after a disconnect; only cacheBound and cacheApi
            // are reset.
            cacheBound = false;
            cacheApi = null;
        }
    };

    /**
     * The trackInfo fields hold the text for the info dialog (id 2) and are saved and restored
     * across recreation. trackInfoScrollY is its scroll offset: 0 for fresh results and the saved
     * value after a rotation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    View trackInfoView;
    /**
     * The item whose info is being fetched, non-null while the progress dialog (id 3) waits. It is
     * saved under "GettingTrackInfo", so a recreated screen knows a fetch was in progress.
     */
    AudioItem gettingTrackInfoItem;
    MetadataTask trackInfoTask;
    /**
     * Declared volatile. A live stream whose URL equals this value skips the HTML fetch; it is
     * saved and restored across recreation.
     */
    volatile String lastFailedUrl;

    /**
     * Drops every player broadcast unless the screen shows the same playlist as the service, so
     * another list's playback never moves this screen's controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServicePlaylist()) {
                return;
            }
            if ("com.mivorio.dev614087.app981877.broadcast.STATE_CHANGED".equals(action)) {
                // valueOf throws if the STATE extra is missing or is not a PlayerState name.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(intent.getStringExtra("com.mivorio.dev614087.app981877.extra.STATE"));
                intent.getIntExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
                switch (state) {
                    // Stopped resets the seek bar and time and shows the play button. The title is
                    // cleared unless it already reads no_track.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);
                        stopBlink();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing already shows the pause button and the now-playing text, before
                    // any position is known.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // updateControls reloads duration and position and starts the one-second
                    // progressUpdater.
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        stopBlink();
                        break;
                    // Paused shows the play button and makes the current time blink until
                    // stopBlink runs.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows, since they show which track is playing or
                // paused.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev614087.app981877.broadcast.POSITION_CHANGED".equals(action)) {
                // Ignored while seekBar is null, as it is after onStop until updateControls looks
                // it up again.
                if (seekBar != null) {
                    int position = intent.getIntExtra("com.mivorio.dev614087.app981877.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev614087.app981877.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Otherwise, a stopped player blanks the title unless
                // it already reads no_track, so stale track text does not linger after a stop.
                if (msg == null || msg.length() == 0) {
                    msg = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("com.mivorio.dev614087.app981877.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev614087.app981877.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the title; a missing message leaves
                // it as it was.
                String msg = intent.getStringExtra("com.mivorio.dev614087.app981877.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }
    }

    /**
     * Forced to the not-playing state unless the screen shows the service's playlist. Exactly one
     * of play and pause is visible; each view is looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        playing = playing && isServicePlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False when either the service or the playlist is missing; otherwise it asks the playlist
     * whether the service's list is the same playlist.
     */
    private boolean isServicePlaylist() {
        if (audioService != null) {
            if (playlist != null) {
                return playlist.isSamePlaylist(audioService.getPlaylist());
            }
        }
        return false;
    }

    /**
     * Resynchronises the seek bar, times, title and buttons from the service. The seek bar is
     * looked up fresh on each call, because onStop drops the cached reference.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // No service, or another playlist in the service: controls go to the idle state (seek
            // bar disabled at 0, times "0:00", title no_track, no blink) and the rows are redrawn.
            if (audioService == null || !isServicePlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced only when no title view is cached, no status was set,
                    // or the title reads no_track. An error or stream message set through
                    // setTrackTitle therefore stays.
                    if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    // -1 means the service has no position yet, and it is shown as 0:00. The same
                    // -1 rule applies to the duration below.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int duration = audioService.getDuration();
                    setTotalTime(duration != -1 ? TimeFormat.format(duration) : "0:00");
                    // Polling starts only while playing; progressUpdater posts itself again every
                    // 1000 ms for as long as the service keeps playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // The listener is set again on each call. It seeks only for user drags and only
                // when the service plays this list; otherwise the drag just moves the shown time.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServicePlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * Marks the index current, checks through the adapter that it maps to an item, and hands the
     * whole list to the service with resume position 0 and auto-play off. A PLAY intent then
     * carries TRACK_INDEX. An index the adapter does not resolve sends nothing.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = null;
        if (adapter != null) {
            selectedItem = adapter.getItem(trackIndex);
        }
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.resumePosition = 0;
            audioService.setAutoPlay(false);
            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    null,
                    Audio540883.this,
                    audioService.getClass()
            );
            playIntent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);
            // Clearing titleView makes the next updateControls treat the title as unset and load
            // the service's now-playing text.
            titleView = null;
            // If the service is not bound yet, the same play intent is used to bind;
            // onServiceConnected then updates the controls, and otherwise this call does.
            if (!serviceBound) {
                bindPending = true;
                bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    /**
     * Each tick toggles the current-time view between visible and invisible; blinkVisible flips
     * only when the view exists.
     */
    private BlinkTimer blinkTimer = new BlinkTimer( new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Stops the timer and leaves the time visible, but only when the current-time view has been
     * found.
     */
    private void stopBlink() {
        if (blinkTimer != null) {
            if (currentTimeView != null) {
                blinkTimer.stop();
                currentTimeView.setVisibility(View.VISIBLE);
            }
        }
    }

    private boolean blinkVisible = false;

    /**
     * Runs on the seek bar's message queue and posts itself again after 1000 ms while the service
     * is playing. The chain ends by itself when playback stops, the service is gone, or seekBar
     * has been cleared.
     */
    private Runnable progressUpdater = new Runnable() {
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Looks up and caches the current-time view on first use; it does nothing while the view is
     * missing from the layout.
     */
    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * statusText is updated even when no title view is found, so later no_track checks still see
     * the last intended title.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * The scroll offset is read from the live dialog view only while the info dialog is showing;
     * otherwise the last stored trackInfoScrollY is not written.
     */
    @Override
    public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        if (gettingTrackInfoItem != null) {
            state.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        // lastFailedUrl is saved under this key, and onCreate reads it back under the same key.
        state.putString("LastBad7Html", lastFailedUrl);
        state.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                state.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        state.putString("TrackInfoTitle", trackInfoTitle);
        state.putString("TrackInfoAlbum", trackInfoAlbum);
        state.putString("TrackInfoArtist", trackInfoArtist);
        state.putString("TrackInfoYear", trackInfoYear);
        state.putString("TrackInfoShoutcast", trackInfoShoutcast);
        state.putString("TrackInfoDescription", trackInfoDescription);
        state.putBoolean("StartProgressWhenActionReady", progressWanted);
        state.putBoolean("NeedRefreshAction", needRefresh);
        state.putBoolean("PlaylistIsExpandable", playlistExpandable);
        state.putString("StatusText", statusText);
    }

    /**
     * Nothing is restored here; onCreate reads every saved value from its savedInstanceState.
     */
    @Override
    protected void onRestoreInstanceState(Bundle state) {
        super.onRestoreInstanceState(state);
    }

    /**
     * The store for the repeat and shuffle modes, kept apart from getPreferences, which holds the
     * list position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev614087.app981877.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the mode to the service, then to the screen's list and the icon, and stores its name
     * under "REPEAT_MODE" with a synchronous commit. A non-empty statusText is shown as a toast;
     * menu picks pass null and show nothing.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIcon(repeatMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Turning shuffle on reshuffles the screen's list. The service's copy gets the mode too, but
     * it is reshuffled only when the screen has no list or the copy does not share its shuffle
     * with the screen's list, so one list is not shuffled twice.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String statusText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (playlist.shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            // Only reshuffle the service's list when it is not the same as ours (or ours is missing).
            if (servicePlaylist.shuffleMode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !servicePlaylist.sharesShuffleWith(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIcon(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (statusText != null && statusText.length() > 0) {
            showToast(statusText);
        }
    }

    /**
     * Defaults to OFF when nothing is stored; valueOf throws if the stored name is not a
     * RepeatMode. It returns null only when getPrefs gives null.
     */
    private Playlist.RepeatMode readRepeatMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())) : null;
    }

    private Playlist.ShuffleMode readShuffleMode() {
        SharedPreferences prefs = getPrefs();
        return prefs != null ? Playlist.ShuffleMode.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
    }

    /**
     * The stored preference wins. The playlist, the service, and finally OFF are consulted only
     * when readRepeatMode returns null; getShuffleMode below follows the same order with
     * SEQUENTIAL as the last fallback.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = readRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Scrolls to the saved first row, or to row 0 when nothing was saved.
     */
    private void restoreListPosition() {
        // Restore the state
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * findFirstCompletelyVisibleItemPosition returns NO_POSITION (-1) when no row is fully
     * visible, for example on an empty list, and that is stored as 0. With a playlist, its player
     * state and current index are written in the same commit.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION) {
                index = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor ed = prefs.edit();
                if (ed != null) {
                    ed.putInt("listIndex", index);
                    if (playlist != null) {
                        ed.putString("playerState", playlist.playerState.name());
                        ed.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    ed.commit();
                }
            }
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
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
        return R.string.Audio540883_activity_title;
    }

    /**
     * The four track arrays in the order the playlist takes them: files, titles, descriptions,
     * types.
     */
    protected int[] getTrackArrayIds() {
        // onCreate passes indexes 3 and 0 of this array to Playlist.isExpandable, and the resource
        // expander takes all four in order.
        return new int[] {R.array.Audio540883_track_files, R.array.Audio540883_track_titles,
                R.array.Audio540883_track_descriptions, R.array.Audio540883_track_types};
    }

    protected int getRowLayoutId() {
        return R.layout.audio_list_row_audio540883;
    }

    protected String getPlaylistFileName() {
        return "Audio540883_playlist.json";
    }

    protected String getPlaylistPath() {
        return "Audio540883/playlist_3";
    }

    protected String getCacheFileName() {
        return "Audio540883_cache.dat";
    }

    protected Class<?> getManagerClass() {
        return Audio540883_PlaylistManager.class;
    }

    /**
     * The manager's name with a trailing dot, which begins its actions and broadcasts.
     */
    protected String getManagerPrefix() {
        return Audio540883_PlaylistManager.getActionPrefix();
    }

    /**
     * Used by context group 11 to build a pending load intent that travels inside the play intent.
     */
    protected Intent createManagerLoadIntent(String filename) {
        return Audio540883_PlaylistManager.createLoadIntent(this, filename);
    }

    protected PlaylistStatus getManagerStatus() {
        return Audio540883_PlaylistManager.readStatus(this);
    }

    protected Playlist getManagerPlaylist() {
        return Audio540883_PlaylistManager.getSharedPlaylist();
    }

    protected void setManagerPlaylist(Playlist playlist) {
        Audio540883_PlaylistManager.setSharedPlaylist(playlist);
    }

    /**
     * When this reports true in onCreate, no new load is started, and the list arrives with the
     * manager's broadcast.
     */
    protected boolean isManagerLoadingOrExpanding() {
        return Audio540883_PlaylistManager.isLoadingOrExpanding(this);
    }

    protected boolean isManagerSavingOrExpanding() {
        return Audio540883_PlaylistManager.isSavingOrExpanding(this);
    }

    protected boolean isManagerExpanding() {
        return Audio540883_PlaylistManager.isExpanding(this);
    }

    /**
     * True while the info dialog (id 2) should be shown; the OK button and cancel clear it, and it
     * survives recreation.
     */
    boolean showingTrackInfo;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Managed dialogs: id 3 is the indeterminate "getting track info" progress dialog, and id 2 is
     * the info dialog. Its inflated view is kept in trackInfoView for onPrepareDialog to fill.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 3:
                ProgressDialog pd = new ProgressDialog(this);
                dialog = pd;
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the progress dialog cancels the fetch and calls removeDialog. The
                // next showDialog(3) then builds the dialog afresh, which runs onPrepareDialog and
                // a new fetch.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                AlertDialog.Builder builder = new AlertDialog.Builder(this)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Called on each showDialog. For id 2 it fills the title and five optional sections. A section
     * with empty text has its heading, rule line and text hidden. For id 3 it starts the metadata
     * fetch for gettingTrackInfoItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                if (showingTrackInfo && trackInfoView != null) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textView != null) {
                        String title;
                        // A missing or empty title shows the track_has_no_title string instead.
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            title = trackInfoTitle;
                        } else {
                            title = getString(R.string.track_has_no_title);
                        }
                        textView.setText(title);
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the newly set text has been
                            // laid out. trackInfoScrollY is 0 for fresh results and the saved
                            // offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            // The fetch starts each time the progress dialog is prepared. Live items fetch an HTML
            // page unless the URL equals lastFailedUrl, in which case empty stream metadata is
            // shown. Local files are read from assets, and other items are fetched as shoutcast
            // info.
            case 3:
                // A null item means nothing is waiting for info, and the progress dialog is
                // removed in a posted runnable.
                final AudioItem audioItem = gettingTrackInfoItem;
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        if (isNewHtml(audioItem.uri)) {
                            gettingTrackInfoItem = audioItem;
                            FetchHtmlTask.TrackCallback listener = new FetchHtmlTask.TrackCallback() {
                                @Override
                                public void onResolved(StreamMetadata metadata) {
                                    showTrackInfo(audioItem, metadata != null ? metadata : StreamMetadata.empty());
                                }

                                @Override
                                public void onError(String url, int errorCode) {
                                    // The helper remembers a stream whose page failed, so the
                                    // next request skips the fetch.
                                    new Audio540883TrackResolveCallback(Audio540883.this, audioItem).onError(url, errorCode);
                                    // After an HTML failure, cacheable items still get a dialog
                                    // with empty stream metadata. Other items close the progress
                                    // dialog, show their own title, and clear the fetch state.
                                    if (audioItem.isCacheable()) {
                                        showTrackInfo(audioItem, StreamMetadata.empty());
                                    } else {
                                        removeDialog(3);
                                        setTrackTitle(audioItem.title);
                                        trackInfoTask = null;
                                        gettingTrackInfoItem = null;
                                    }
                                }
                            };
                            FetchHtmlTask task = new FetchHtmlTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        } else {
                            showTrackInfo(audioItem, StreamMetadata.empty());
                        }
                    } else {
                        gettingTrackInfoItem = audioItem;
                        AbsFetchMetadataTaskCallback listener = new AbsFetchMetadataTaskCallback() {
                            @Override
                            public void onMetadataFetched(AudioMetadata metadata) {
                                showTrackInfo(audioItem, metadata != null ? metadata : AudioMetadata.empty());
                            }

                            @Override
                            public void onDescriptionFetched(String text) {
                                // This screen shows the item's own description, so the track
                                // is shown as one without tags.
                                showTrackInfo(audioItem, AudioMetadata.empty());
                            }

                            @Override
                            public void onFetchFailed() {
                                if (audioItem.isCacheable()) {
                                    showTrackInfo(audioItem, AudioMetadata.empty());
                                } else {
                                    removeDialog(3);
                                    setTrackTitle(audioItem.title);
                                    trackInfoTask = null;
                                    gettingTrackInfoItem = null;
                                }
                            }
                        };
                        // Asset items are read from the APK through a file descriptor; every other
                        // non-live item is sent to FetchShoutcastTask with its URI.
                        if (audioItem.isAsset()) {
                            FetchStreamInfoTask task = new FetchStreamInfoTask(listener);
                            trackInfoTask = task;
                            try {
                                String trackPath = audioItem.uri;
                                String folder = playlist.folder;
                                // The asset path is folder + "/" + uri when a folder is set. For
                                // example, folder "tracks" and uri "a.mp3" give "tracks/a.mp3".
                                if (folder != null && !"".equals(folder)) {
                                    trackPath = folder + "/" + trackPath;
                                }
                                // openFd throws IOException when no asset has that path. The catch
                                // clears the fetch state and, in a posted runnable, removes the
                                // dialog and shows the item title.
                                task.execute(getAssets().openFd(trackPath));
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                gettingTrackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            setTrackTitle(audioItem.title);
                                        }
                                    });
                                }
                            }
                        } else {
                            FetchShoutcastTask task = new FetchShoutcastTask(listener);
                            trackInfoTask = task;
                            task.execute(new String[]{audioItem.uri});
                        }
                    }
                } else {
                    // Posted to the handler, so the dialog is removed after onPrepareDialog has
                    // returned.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * Clears the fetch state at once, then swaps the progress dialog for the info dialog on the
     * handler. With metadata other than StreamMetadata.empty() (compared by reference), the title
     * gains the song on a new paragraph: title "Radio" with song "Hit" gives "Radio", two line
     * separators, then "Hit". Artist, album and year are blanked, and the description comes from
     * the item.
     */
    void showTrackInfo(final AudioItem audioItem, final StreamMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String shoutcastDetails;
                    if (metadata != null && metadata != StreamMetadata.empty()) {
                        String separator = System.getProperty("line.separator");
                        String streamName = metadata.getSongTitle();
                        if (streamName.length() > 0) {
                            trackInfoTitle = audioItem.title + separator + separator + streamName;
                        } else {
                            trackInfoTitle = audioItem.title;
                        }
                        // Five lines of stream details: online or offline (status not 0 counts as
                        // online), current and unique listeners, peak, maximum, and bitrate,
                        // joined by the platform line separator.
                        shoutcastDetails = getString(
                                metadata.streamStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + separator +
                                getString(R.string.metadata_current_listeners, metadata.currentListeners, metadata.uniqueListeners) + separator +
                                getString(R.string.metadata_peak_listeners, metadata.peakListeners) + separator +
                                getString(R.string.metadata_max_listeners, metadata.maxListeners) + separator +
                                getString(R.string.metadata_bitrate, metadata.bitrate);
                    } else {
                        trackInfoTitle = audioItem.title;
                        shoutcastDetails = "";
                    }
                    trackInfoShoutcast = shoutcastDetails;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Tag metadata variant. The title comes from the tags when they hold a non-empty one,
     * otherwise from the item. Artist, album and year are copied from any non-null metadata, even
     * the empty placeholder, and the shoutcast section is blanked.
     */
    private void showTrackInfo(final AudioItem audioItem, final AudioMetadata metadata) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    String title;
                    if (metadata != null && metadata != AudioMetadata.empty()
                            && metadata.title != null && metadata.title.length() > 0) {
                        title = metadata.title;
                    } else {
                        title = audioItem.title;
                    }
                    trackInfoTitle = title;
                    trackInfoArtist = metadata != null ? metadata.artist : "";
                    trackInfoAlbum = metadata != null ? metadata.album : "";
                    trackInfoYear = metadata != null ? metadata.year : "";
                    trackInfoShoutcast = "";
                    trackInfoDescription = audioItem.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * True for any non-null URL other than lastFailedUrl. A null URL gives false, which shows
     * empty stream metadata instead of fetching.
     */
    private boolean isNewHtml(String url) {
        return url != null && !url.equals(lastFailedUrl);
    }

    /**
     * Drops the track info results still posted to the handler, which only track info posts to.
     */
    void cancelTrackInfoTimeout() {
        handler.removeCallbacksAndMessages(null);
    }

    /**
     * The freshly filled fields are shown from the top of the dialog.
     */
    void updateTrackInfoDialog() {
        trackInfoScrollY = 0;
    }

    /**
     * Cancels the running fetch and forgets the item; it does not dismiss any dialog.
     */
    void cancelTrackInfoRequest() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Asks the static parentChecker, shared by all instances, whether the parent screen can be
        // reached for "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Called by the base activity to set the main layout; the music controls are inflated
     * afterwards in onCreate.
     */
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Inflates the control bar and wires its buttons, sets up the list, restores saved state, and
     * then obtains the playlist in one of three ways. If the manager is busy, its broadcast will
     * deliver the list. If the list is expandable, the saved file is loaded. Otherwise the list is
     * built directly from the resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(getTitleId());

        View inflated = null;
        // setInflatedId(View.NO_ID) leaves the inflated controls with the id from their own
        // layout, since ViewStub replaces that id only when the value is not NO_ID.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            inflated = stub.inflate();
            if (inflated == null) {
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
        ImageButton btn = (ImageButton) findViewById(R.id.prev);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.next);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (btn != null) {
            btn.setOnClickListener(this);
        }
        btn = (ImageButton) findViewById(R.id.indicator_repeat);
        if (btn != null) {
            btn.setOnClickListener(this);
        }

        // Other code calls recyclerView.getAdapter() without a null check, so the layout must
        // contain this view.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (appNameId == -1) {
            appNameId = ThemeHelper.getAppNameId(this);
        }

        boolean restoringTrackInfo;
        if (savedInstanceState != null) {
            restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = restoringTrackInfo;
            lastFailedUrl = savedInstanceState.getString("LastBad7Html");
            gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                // A fetch that was running when the screen was destroyed also counts as restoring
                // track info, which affects the maxAge chosen below.
                restoringTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            this.progressWanted = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            this.playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = getIntent();

        if (intent != null) {
            // The auto-play index is read here; onServiceConnected or refreshList plays it once
            // both the list and the service are ready.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        boolean shouldLoadOnDisk = true;
        // While the manager is loading or expanding, no second request is sent; its broadcast will
        // bring the list.
        if (isManagerLoadingOrExpanding()) {
            shouldLoadOnDisk = false;
        } else {
            shouldLoadOnDisk = true;
        }

        if (shouldLoadOnDisk) {
            this.playlistExpandable = Playlist.isExpandable(this, getTrackArrayIds()[3], getTrackArrayIds()[0]);
            if (this.playlistExpandable) {
                needRefresh = true;
                // Normally a saved file up to one day old (86,400,000 ms) is accepted. While track
                // info is being restored, maxAge 0 is passed instead.
                long maxAge = 24 * 60 * 60 * 1000L; // one day
                if (showingTrackInfo || restoringTrackInfo) {
                    maxAge = 0;
                }
                loadPlaylistFile(maxAge);
            } else {
                // For a list that needs no expansion, the playlist is built in memory from the
                // four arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = getPlaylistPath();
                Playlist.PlaylistExpander resourceExpander = expander.addTracks(
                        this,
                        getTrackArrayIds()[0],
                        getTrackArrayIds()[1],
                        getTrackArrayIds()[2],
                        getTrackArrayIds()[3]
                );
                resourceExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceExpander.shuffleMode = getShuffleMode();
                resourceExpander.repeatMode = getRepeatMode();
                resourceExpander.id = getClass().getName();
                playlist = resourceExpander.build();
                refreshList();
            }
        } else {
        	// On a fresh start the expandable flags are computed here; on recreation they were
        	// already restored from the bundle.
        	if (savedInstanceState == null) {
                this.playlistExpandable = Playlist.isExpandable(this, getTrackArrayIds()[3], getTrackArrayIds()[0]);
                needRefresh = this.playlistExpandable;
            }
            if (isManagerExpanding()) {
                startProgress();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        final WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColor take the colours from the toolbar theme.
        applyThemeColor(-1);
    }

    private int lastRotation = -1;

    /**
     * Binds to the player and cache services and registers the three local receivers; each step is
     * skipped when its binding or receiver already exists. It ends by refreshing the controls from
     * whatever service state is known.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound) {
            if (!bindPending) {
                bindPending = true;
                // The first bind uses a START intent with player type 0; BIND_AUTO_CREATE creates
                // the service if it is not running.
                Intent startIntent = new Intent("com.mivorio.dev614087.app981877.audio.action.START", null, this,
                        AudioService.class);
                startIntent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
                bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
            }
        }
        if (!cacheBound) {
            cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app981877.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev614087.app981877.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev614087.app981877.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev614087.app981877.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev614087.app981877.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev614087.app981877.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev614087.app981877.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(getManagerPrefix() + "broadcast.PLAYLIST_LOADED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_SAVED");
            filter.addAction(getManagerPrefix() + "broadcast.PLAYLIST_EXPANDED");
            filter.addAction(getManagerPrefix() + "broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateControls();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onPause() {
        super.onPause();
        saveListPosition();
        retainingConfig = false;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * For an expandable list, the manager's status decides how the list comes back: EXPANDED leads
     * to a new expansion, and SAVED to reloading a file up to one day old. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (this.playlistExpandable) {
            AdHelper.refresh();
            PlaylistStatus status = getManagerStatus();
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long maxAge = 24 * 60 * 60 * 1000L; // one day
                loadPlaylistFile(maxAge);
            }
        }
    }

    /**
     * Saves an expandable list unless the manager is already saving or expanding, then cancels the
     * cache sync and drops both bindings. The blink stops and all three receivers are
     * unregistered; cached views are cleared so they are found again on the next start, and the
     * spinner is removed.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable) {
            if (!isManagerSavingOrExpanding()) {
                savePlaylist();
            }
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // Unbinding also covers a bind still in flight, so a bindService call from onStart or
        // playTrack is always matched here.
        if (serviceBound || bindPending) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // The blink stops with the screen; onServiceConnected starts it again on a paused list.
        stopBlink();
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // Cleared because updateControls and the setters look the views up again, and
        // AudioServiceReceiver skips position updates while seekBar is null.
        titleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * Share is shown as an always-visible action. The refresh item is kept only when the list is
     * expandable, and a spinner requested before the menu existed is started now.
     */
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
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (progressWanted) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleItem != null) {
            SubMenu submenu = shuffleItem.getSubMenu();
            if (submenu != null) {
                MenuItem subItem = submenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }
        MenuItem repeatModeItem = menu.findItem(R.id.repeat_mode);
        if (repeatModeItem != null) {
            SubMenu submenu = repeatModeItem.getSubMenu();
            if (submenu != null) {
                int repeatModeId = R.id.repeat_mode_off;
                switch (getRepeatMode()) {
                    case OFF:
                        repeatModeId = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        repeatModeId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeId = R.id.repeat_mode_all;
                        break;
                }
                MenuItem subItem = submenu.findItem(repeatModeId);
                if (subItem != null) {
                    subItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The shuffle entries leave consumed false, so the base class also sees them. The repeat
     * entries are consumed only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean consumed = false;

        switch (item.getItemId()) {
            // The shared text prefers the service's now-playing text plus a shareable URI. Without
            // a prepared service, the local current item is used. As a last resort it reads
            // "listening to" the app's display name.
            case R.id.share: {
                String message = "";
                if (audioService != null && audioService.isPrepared()) {
                    String text = audioService.getNowPlayingText();
                    if (text != null && text.length() > 0 && !text.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, text);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (audioItem.hasShareableUri()) {
                            if (message.length() > 0) {
                                message += " ";
                            }
                            message += audioItem.uri;
                        }
                    }
                } else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        message = getNowPlayingText(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appNameId));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(sendIntent);

                consumed = true;
                break;
            }
            case R.id.shuffle_mode_off: {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            }
            case R.id.shuffle_mode_on: {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            }
            case R.id.repeat_mode_off: {
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                break;
            }
            case R.id.repeat_mode_single: {
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                break;
            }
            case R.id.repeat_mode_all: {
                if (playlist != null) {
                    consumed = true;
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                break;
            }
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio540883.this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }
                consumed = true;
                break;
            // The list position is saved before the manager rebuilds the list, so refreshList can
            // scroll back to it afterwards.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this,
                        R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                consumed = true;
                break;
        }
        return consumed || super.onOptionsItemSelected(item);
    }

    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Handles the control-bar buttons. Play hands the list to the service and starts its current
     * index, or 0 when there is no playlist. Prev and next go through the service when it plays
     * this list; otherwise they only move the local current index and redraw the rows.
     */
    @Override
	public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                	audioService.resumePosition = 0;
                    Intent playIntent = new Intent(
                            audioService.getPlayAction(),
                            null,
                            Audio540883.this,
                            audioService.getClass()
                    );
                    playIntent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    playIntent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);
                    startService(playIntent);
                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    Intent pauseIntent = new Intent(
                            audioService.getPauseAction(),
                            null,
                            Audio540883.this,
                            audioService.getClass()
                    );
                    startService(pauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    Intent stopIntent = new Intent(
                            audioService.getStopAction(),
                            null,
                            Audio540883.this,
                            audioService.getClass()
                    );
                    startService(stopIntent);
                }
            } else if (id == R.id.prev) {
                if (isServicePlaylist()) {
                    Intent prevIntent = new Intent(
                            audioService.getPreviousAction(),
                            null,
                            Audio540883.this,
                            audioService.getClass()
                    );
                    startService(prevIntent);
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
            } else if (id == R.id.next) {
                if (isServicePlaylist()) {
                    Intent nextIntent = new Intent(
                            audioService.getNextAction(),
                            null,
                            Audio540883.this,
                            audioService.getClass()
                    );
                    startService(nextIntent);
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
            } else if (id == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                }
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps its playlist, then restores
     * the scroll position. With both a list and a service it runs any pending auto-play; without a
     * service, onServiceConnected does that later.
     */
    final private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this,
                    this,
                    this,
                    this.playlist,
                    getRowLayoutId()
            );
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                // && binds tighter than ||. Playback starts when the service is stopped, or when it
                // is paused on a different list.
                if (audioService.isStopped() || audioService.isPaused() && !sameServicePlaylist) {
                    playTrack(autoPlayTrack);
                }
                // The requested track is cleared even when playback was not started, so a service
                // already busy with this list keeps playing what it plays.
                autoPlayTrack = -1;
            } else if (autoPlayFirst) {
                boolean sameServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !sameServicePlaylist) {
                    playTrack(0);
                }
            } else {
                return;
            }
            autoPlayFirst = false;
        }
    }

    /**
     * SHUFFLE keeps the current drawable and uses the active colour; SEQUENTIAL resets the
     * drawable and uses the inactive colour.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * ONE_TRACK switches to the repeat-one drawable; OFF uses the inactive colour, and ONE_TRACK
     * and ALL_TRACKS end with the active colour.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(ThemeUtils.getColorAttr(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * -1 takes the active colour from the toolbar theme, and when the theme cannot be found
     * activeColor keeps its value. The inactive colour comes from the theme when there is one and
     * otherwise equals the active colour. Play, pause, prev, next and both time labels and the
     * title get the active colour, and the shuffle and repeat indicators the inactive one.
     */
    private void applyThemeColor(int swatchColor) {
        if (swatchColor == -1) {
            int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                Resources.Theme theme = ThemeUtils.getOverlaidTheme(this, themeResId);
                swatchColor = ThemeUtils.getActiveColor(theme);
                activeColor = swatchColor;
            }
        } else {
            activeColor = swatchColor;
        }

        inactiveColor = activeColor;
        int themeResId = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
        // Color the indicators if we can get the supporting attributes that make it work
        if (themeResId != 0) {
            Resources.Theme theme = ThemeUtils.getOverlaidTheme(this, themeResId);
            inactiveColor = ThemeUtils.getInactiveColor(theme, activeColor);
        }
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        imageView = (ImageView) findViewById(R.id.prev);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.next);
        if (imageView != null) {
            imageView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_shuffle);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.indicator_repeat);
        if (imageView != null) {
            imageView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * A swatch colour of -1 leaves the control-bar background unchanged; the text colour is passed
     * on to applyThemeColor, where -1 also means "use the theme".
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        if (swatchColor != -1) {
            this.toolbarColor = swatchColor;
            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColor(swatchTextColor);
    }

    /**
     * Both buttons share okListener, which tells them apart by the button value; dismissing with
     * back or outside goes to cancelListener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, okListener)
                .setNegativeButton(android.R.string.cancel, okListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * The three storage request codes (1, 2, 3) also select the sound type in setSound and
     * onRequestPermissionsResult; 50 identifies the return from the write-settings screen.
     */
    private static final int REQUEST_WRITE_SETTINGS = 50;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE = 1;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION = 2;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM = 3;

    /**
     * On return from the write-settings screen, a granted write permission re-runs setSound for
     * the pending request, which then checks the storage permission. A denial drops the request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingTrack != -1) {
                    setSound(pendingType, pendingTrack);
                }
            } else {
                pendingType = -1;
                pendingTrack = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Records the pending request, then on OK opens the system write-settings page for this
     * package; the result returns to onActivityResult under REQUEST_WRITE_SETTINGS.
     */
    private void requestWriteSettings(final int soundType, int track) {
        pendingType = soundType;
        pendingTrack = track;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent requestIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                requestIntent.setData(Uri.parse("package:com.mivorio.dev614087.app981877"));
                                startActivityForResult(requestIntent, REQUEST_WRITE_SETTINGS);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                            default:
                                pendingType = -1;
                                pendingTrack = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingTrack = -1;
                    }
                });
    }

    /**
     * The three sound codes are handled here without calling super. A grant, seen in a non-empty
     * result whose first entry is PERMISSION_GRANTED, applies the sound to pendingTrack. The
     * pending pair is cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                break;
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // permission was granted
            int track = pendingTrack;
            switch (requestCode) {
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE:
                    applySound(track, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION:
                    applySound(track, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM:
                    applySound(track, RingtoneManager.TYPE_ALARM);
                    break;
            }
        }
        pendingType = -1;
        pendingTrack = -1;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Puts a ProgressBar into the refresh item; if the item does not exist yet, it only records
     * the wish for onCreateOptionsMenu.
     */
    private void startProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
            progressWanted = false;
        } else {
            progressWanted = true;
        }
    }

    /**
     * Removes the spinner if shown and also cancels any deferred request.
     */
    private void stopProgress() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        progressWanted = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdHelper.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * A negative position is ignored; any other tap starts that track through playTrack.
     */
    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Each entry's item id is the row position, so onContextItemSelected recovers the row; the
     * group id picks the action. Group 6 is track info, 1 ringtone, 2 notification, 3 alarm and 4
     * share. Ringtone is offered only on a device with a phone.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist == null || !playlist.isValidIndex(position)) {
            return;
        }
        AudioItem audioItem;
        audioItem = playlist.getItem(position);

        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }
        if (audioItem != null) {
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        }
        if (ringtoneEnabled) {
            if (hasPhone()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
        }
        if (notificationEnabled) {
            menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmEnabled) {
            menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareEnabled) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    /**
     * The item id is the row and the group the action. An id of -1, and any group not handled
     * here, go to the base class.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int group = item.getGroupId();
        switch (group) {
        // Groups 1 to 3 go straight to setSound when system settings can be written, and otherwise
        // through the write-settings prompt first.
        case 1:
            if (ringtoneEnabled) {
                if (canWriteSettings()) {
                    setSound(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                } else {
                    requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_RINGTONE, position);
                }
            }
            break;
        case 2:
            if (notificationEnabled) {
                if (canWriteSettings()) {
                    setSound(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                } else {
                    requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_NOTIFICATION, position);
                }
            }
            break;
        case 3:
            if (alarmEnabled) {
                if (canWriteSettings()) {
                    setSound(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                } else {
                    requestWriteSettings(MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE_ALARM, position);
                }
            }
            break;
        case 4:
            if (shareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                        String text = getNowPlayingText(audioItem);
                        if (text.length() == 0) {
                            text = getString(R.string.listening_to, ThemeHelper.getDisplayName(this, appNameId));
                        }
                        shareIntent = new Intent(android.content.Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, text);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null) {
                    startActivity(shareIntent);
                }
            }
            break;
        // Setting gettingTrackInfoItem before showDialog(3) matters, because onPrepareDialog reads
        // it to start the fetch.
        case 6: {
            // Track Info
            if (playlist != null) {
            	AudioItem audioItem = playlist.getItem(position);
            	if (audioItem != null) {
                    gettingTrackInfoItem = audioItem;
                    showDialog(3);
            	}
            }
            break;
        }
        // Download then play: a PLAY intent for this row is wrapped in a PendingIntent, together
        // with a pending load intent for the playlist file. Each gets its own code from UniqueIds,
        // so the two PendingIntents stay distinct. It goes to the bound cache service, or else to
        // a DOWNLOAD intent with AUTOPLAY true.
        case 11:
        	// Download now to cache, then play
            if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                        PendingIntent playPendingIntent = null;
                        final int requestCode = UniqueIds.next();
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.mivorio.dev614087.app981877.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.mivorio.dev614087.app981877.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYER_TYPE", 0);

                        if (playlist != null) {
                            playIntent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_ID", playlist.id);
                        }
                        playIntent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_MANAGER_PREFIX", getManagerPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.mivorio.dev614087.app981877.extra.TITLE", title);
                        }

                        Intent loadIntent = createManagerLoadIntent(getPlaylistFileName());
                        playIntent.putExtra("com.mivorio.dev614087.app981877.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, UniqueIds.next(), loadIntent, 0));

                        playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (playPendingIntent != null) {
                            if (cacheService != null) {
                            	cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
            }
            break;
        // Download only: the bound cache service is used when present; otherwise a DOWNLOAD intent
        // with AUTOPLAY false is sent.
        case 12:
            // Download to cache
            if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(position);
                    if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                    	if (cacheService != null) {
                    		cacheService.download(audioItem.uri);
                    	} else {
                            Intent downloadIntent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("com.mivorio.dev614087.app981877.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                    	}
                    }
            }
            break;

        case 13:
        	// Cancel background download
            if (playlist != null && cacheService != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                    	cacheService.cancelDownload(audioItem.uri);
                    }
            }
            break;

        // Groups 14 and 15 fall through to the same code: both play the row through playTrack.
        case 14:
        	// Play from cache. Already downloaded.
        case 15:
        	// Play from internet
            playTrack(position);
            getEventName();
            getActivityTitleForAnalytics();
            break;

        // Pause and stop act only when the service plays this playlist and this row is its current
        // track.
        case 16:
        	// Pause play
            if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) ) {
            	audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent pauseIntent = new Intent(
                        audioService.getPauseAction(),
                        null,
                        Audio540883.this,
                        audioService.getClass()
                );
                startService(pauseIntent);
            }
        	break;

        case 17:
        	// Stop
            if (audioService != null && playlist != null && (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) ) {
            	audioService.resumePosition = 0;
                audioService.setAutoPlay(false);
                Intent stopIntent = new Intent(
                        audioService.getStopAction(),
                        null,
                        Audio540883.this,
                        audioService.getClass()
                );
                startService(stopIntent);
            }
        	break;

        // On the service's current row, playback is also sought back to 0; on any other row only
        // the cache size is reset, and only when the cache service is bound.
        case 18:
        	// Reset replay progress
            if (audioService != null && playlist != null) {
                boolean playlistChanged = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.resumePosition = 0;
                    audioService.setAutoPlay(false);
                    audioService.seekTo(0);
                    if (cacheService != null) {
                        String url = playlist.getKey(position);
                        cacheService.setSize(url, 0);
                    }
                    playlistChanged = true;
                } else if (cacheService != null) {
                    String url = playlist.getKey(position);
                    cacheService.setSize(url, 0);
                    playlistChanged = true;
                }
                if (playlistChanged) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
            break;

        case 19:
        	// Delete from cache
            if (playlist != null) {
                    AudioItem audioItem;
                    audioItem = playlist.getItem(position);
                    if (audioItem != null) {
                    	if (cacheService != null) {
                    		cacheService.deleteCachedFile(audioItem.uri);
                    	} else {
                            Intent deleteIntent = new Intent("com.mivorio.dev614087.app981877.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.mivorio.dev614087.app981877.extra.FROM_URI", audioItem.uri);
                            startService(deleteIntent);
                    	}
                    }
            }
        	break;

        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Empty or null text shows nothing; otherwise the single toast is reused so its text is
     * replaced.
     */
    private void showToast(String msg) {
        if (msg != null && msg.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(msg);
                toast.show();
            }
        }
    }

    /**
     * Without a title, the message is just the URI. With a title, artist, album and year follow in
     * parentheses, joined by ", ", and a shareable URI is appended after a space. For example,
     * title "Song", artist "A" and year "1999" give "Song (A, 1999)". The result is always wrapped
     * in the listening_to string.
     */
    private String getNowPlayingText(AudioItem audioItem) {
        String message = "";
        if (audioItem != null) {
            String title = audioItem.title;
            if (title == null || title.length() == 0) {
                String url = audioItem.uri;
                if (url != null && url.length() > 0) {
                    message = audioItem.uri;
                }
            } else {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    message = title + " (";
                    if (hasArtist) {
                        message += artist;
                        if (hasAlbum) {
                            message += ", " + album;
                        }
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasAlbum) {
                        message += album;
                        if (hasYear) {
                            message += ", " + year;
                        }
                    } else if (hasYear) {
                        message += year;
                    }
                    message += ")";
                } else {
                    message = title;
                }
                if (audioItem.hasShareableUri()) {
                    if (message.length() > 0) {
                        message += " ";
                    }
                    message += audioItem.uri;
                }
            }
        }
        return getString(R.string.listening_to, message);
    }
}
