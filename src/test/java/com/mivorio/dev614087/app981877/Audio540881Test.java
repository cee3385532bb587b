package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.mivorio.dev614087.app981877.CacheItem.CacheState;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The first audio screen's jobs, from the launcher tap on, with its services run as the system
 * would. Its list: One and Two (bundled), Three (a file on 127.0.0.1:8765), Live (a stream whose
 * status page is served there).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540881Test {
  private static final String THREE = "http://127.0.0.1:8765/Audio540881/three.wav";

  private ScreenDriver<Audio540881> driver;
  private Audio540881 screen;

  @Before
  public void setUp() throws Exception {
    driver = new ScreenDriver<>(Audio540881.class);
    screen = driver.launch();
  }

  @After
  public void tearDown() throws Exception {
    driver.close();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    driver.run();
  }

  private AudioService player() {
    return driver.service(AudioService.class);
  }

  private String sharedText() {
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    return share.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void listShowsThePlaylistExpandedAndSaved() {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals("Three", text(driver.row(2), R.id.row_title));
    assertEquals("A live stream", text(driver.row(3), R.id.row_description));
    assertEquals(1, driver.heard("PLAYLIST_EXPANDED").size());
    assertEquals(1, driver.heard("PLAYLIST_SAVED").size());
  }

  @Test
  public void tapPlaysAndTheControlsDriveThePlayerWhileTheTitleAndTimesFollowIt() {
    driver.row(0).performClick();
    driver.run();
    assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
    assertEquals("One", text(R.id.track_title));
    assertEquals("0:10", text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    click(R.id.pause);
    assertEquals(AudioService.PlayerState.Paused, player().getPlayerState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());

    click(R.id.next);
    assertEquals("Two", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("One", player().getNowPlayingText());
    assertEquals("One", text(R.id.track_title));

    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 4000, true);
    driver.run();
    assertEquals(4000, player().getPosition());
    assertEquals("0:04", text(R.id.time_current));

    driver.chooseMenuItem(R.id.stop);
    assertEquals(AudioService.PlayerState.Stopped, player().getPlayerState());
    assertEquals("", text(R.id.track_title));
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFromTheButtonsAndTheMenuOutliveRecreation() {
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    driver.chooseMenuItem(R.id.repeat_mode_all);

    screen = driver.recreate();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
    driver.chooseMenuItem(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
  }

  private String dialogText(int id) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    return ((TextView) dialog.findViewById(id)).getText().toString();
  }

  @Test
  public void trackInfoOfTheStreamComesFromItsStatusPageAndOutlivesRecreation() {
    driver.chooseContextItem(3, 6);
    assertEquals("Live\n\nTest Song", dialogText(R.id.title_text));
    assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));

    screen = driver.recreate();
    assertEquals("Live\n\nTest Song", dialogText(R.id.title_text));
    assertEquals("A live stream", dialogText(R.id.description_text));
  }

  @Test
  public void aStreamWhosePageFailsIsRememberedAndShownWithoutStatus() {
    driver.pages.remove("/7.html");
    driver.chooseContextItem(3, 6);
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertEquals(1, driver.requests("/7.html"));

    screen = driver.recreate();
    driver.chooseContextItem(3, 6);
    assertEquals(1, driver.requests("/7.html"));
    assertEquals("Live", dialogText(R.id.title_text));
    assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void trackInfoOfABundledTrackAndOfARemoteFileComesFromTheirTags() throws Exception {
    for (String file : new String[] {"Audio540881/one.wav", THREE}) {
      ShadowMediaMetadataRetriever.addMetadata(driver.source(file), MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
      ShadowMediaMetadataRetriever.addMetadata(driver.source(file), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Signal");
    }
    driver.chooseContextItem(0, 6);
    assertEquals("One\n\nTone", dialogText(R.id.title_text));
    assertEquals("Test Signal", dialogText(R.id.artist_text));
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(Dialog.BUTTON_POSITIVE).performClick();
    // Robolectric prepares a managed dialog only when it creates it; the platform on every show.
    screen.removeDialog(2);
    driver.chooseContextItem(2, 6);
    assertEquals("Three\n\nTone", dialogText(R.id.title_text));
    assertEquals("A track to download", dialogText(R.id.description_text));
  }

  @Test
  public void soundsAreSetThroughTheWriteSettingsAndStoragePermissionSteps() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    AppOpsManager appOps = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
        AppOpsManager.MODE_ERRORED);
    driver.chooseContextItem(0, 1);
    AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
    confirm.getButton(Dialog.BUTTON_POSITIVE).performClick();
    driver.run();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

    shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        Arrays.asList(shadowOf(screen).getLastRequestedPermission().requestedPermissions));
    shadowOf(screen.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {android.content.pm.PackageManager.PERMISSION_GRANTED});
    driver.run();
    driver.chooseContextItem(1, 2);
    driver.chooseContextItem(2, 3);

    assertEquals(3, driver.heard("RINGTONE_SET").size());
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM}) {
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
    }
  }

  @Test
  public void shareFromTheMenuAndFromARow() {
    driver.chooseMenuItem(R.id.share);
    assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText());
    driver.chooseContextItem(2, 4);
    assertEquals("Listening to Three " + THREE, sharedText());
    driver.row(1).performClick();
    driver.run();
    driver.chooseMenuItem(R.id.share);
    assertEquals("Listening to Two", sharedText());
  }

  @Test
  public void theFileIsDownloadedCancelledDownloadedAndPlayedAndDeleted() {
    assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 11, 12), driver.contextGroups(2));
    CountDownLatch release = driver.hold("/Audio540881/three.wav");
    screen.onContextItemSelected(driver.contextItem(2, 12));
    AudioCacheService cache = driver.service(AudioCacheService.class);
    driver.runUntil(() -> cache.getItem(THREE).state == CacheState.DOWNLOADING);
    assertEquals(screen.getString(R.string.audio_cache_state_downloading), text(driver.row(2), R.id.row_cache_state));
    screen.onContextItemSelected(driver.contextItem(2, 13));
    driver.runUntil(() -> shadowOf(screen.getApplication()).peekNextStartedService() == null);
    release.countDown();
    driver.run();
    assertEquals(CacheState.CANCELLED, cache.getItem(THREE).state);

    driver.chooseContextItem(2, 11);
    assertTrue(cache.isAvailable(THREE));
    assertEquals(AudioService.PlayerState.Playing, player().getPlayerState());
    assertEquals("Three", text(R.id.track_title));
    assertTrue(driver.contextGroups(2).contains(19));

    File file = new File(cache.getFilePath(THREE));
    driver.chooseContextItem(2, 19);
    assertTrue(!file.exists() && !cache.isAvailable(THREE));
    driver.chooseContextItem(2, 12);
    assertTrue(cache.isAvailable(THREE));
  }

  @Test
  public void refreshReExpandsTheListWhichIsSavedAndLoadedAgain() {
    driver.chooseMenuItem(R.id.refresh);
    assertEquals(2, driver.heard("PLAYLIST_EXPANDED").size());
    assertEquals(2, driver.heard("PLAYLIST_SAVED").size());

    screen = driver.recreate();
    assertEquals(1, driver.heard("PLAYLIST_LOADED").size());
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }
}
