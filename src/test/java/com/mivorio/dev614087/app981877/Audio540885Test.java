package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAppOpsManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The fifth audio screen's jobs, from the launcher tap on, with its services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio540885Test {
  private static final String REMOTE = "http://127.0.0.1:8765/Audio540885/three.wav";
  private static final String LIVE = "http://127.0.0.1:8765/live";

  private ScreenDriver<Audio540885> driver;
  private Audio540885 screen;

  @Before
  public void setUp() throws Exception {
    driver = new ScreenDriver<>(Audio540885.class);
    screen = driver.launch();
  }

  @After
  public void tearDown() throws Exception {
    driver.close();
  }

  private AudioService player() {
    return driver.service(AudioService.class);
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private View row(int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    return list.getLayoutManager().findViewByPosition(position);
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    driver.run();
  }

  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    driver.run();
  }

  /** Chooses a row's context-menu entry: the group is the action, the item id the row. */
  private void rowAction(int group, int row) {
    screen.onContextItemSelected(item(group, row));
    driver.run();
  }

  private static RoboMenuItem item(int group, int row) {
    RoboMenuItem item = new RoboMenuItem(row);
    item.setGroupId(group);
    return item;
  }

  private String dialogText(int id) {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  private String shared() {
    return shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void listShowsThePlaylistAndATapPlaysTheTrack() {
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    row(1).performClick();
    driver.run();

    assertTrue(player().isPlaying());
    assertEquals("Two", player().getCurrentItem().title);
    assertEquals("Two", text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void controlsDriveThePlayerWhileTitleAndTimesFollowItsBroadcasts() {
    rowAction(14, 0);
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
    assertEquals("0:02", text(R.id.time_current));
    assertEquals("0:10", text(R.id.time_total));

    click(R.id.pause);
    assertTrue(player().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertTrue(player().isPlaying());
    click(R.id.next);
    assertEquals("Two", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("One", text(R.id.track_title));
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 5000, true);
    driver.run();
    assertEquals(5000, player().getPosition());
    assertEquals("0:05", text(R.id.time_current));
    menu(R.id.stop);
    assertTrue(player().isStopped());
    assertEquals("", text(R.id.track_title));
  }

  @Test
  public void shuffleAndRepeatFromButtonsAndMenuAreKeptAfterRecreation() {
    click(R.id.indicator_shuffle);
    click(R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, player().getRepeatMode());
    menu(R.id.repeat_mode_all);
    screen = driver.recreate();

    Menu options = shadowOf(screen).getOptionsMenu();
    screen.onPrepareOptionsMenu(options);
    assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());
  }

  @Test
  public void trackInfoOfTheStreamABundledTrackAndARemoteFileAndTheDialogKeptAcrossRecreation() {
    rowAction(6, 3);
    assertEquals("Live\n\nTest Song", dialogText(R.id.title_text));
    assertTrue(dialogText(R.id.shoutcast_text).contains("Bitrate: 128"));

    // Robolectric prepares a managed dialog only when it creates it, so each shows a new one.
    screen.removeDialog(2);
    rowAction(6, 0);
    assertEquals("One", dialogText(R.id.title_text));
    assertEquals("A bundled tone", dialogText(R.id.description_text));
    screen.removeDialog(2);
    rowAction(6, 2);
    assertEquals("Three", dialogText(R.id.title_text));

    screen = driver.recreate();
    // The system shows the saved dialog again after recreation; Robolectric leaves that out.
    screen.showDialog(2);
    assertEquals("Three", dialogText(R.id.title_text));
    assertEquals("A track to download", dialogText(R.id.description_text));
  }

  @Test
  public void streamWhoseInfoFailsOrIsCancelledIsNotFetchedAgain() {
    driver.pages.remove("/7.html");
    rowAction(6, 3);
    assertEquals("Live", dialogText(R.id.title_text));
    assertEquals(LIVE, screen.lastBadUrl);

    screen.lastBadUrl = null;
    driver.pages.put("/7.html", ScreenDriver.STATUS_PAGE.getBytes());
    // The fetch is still under way when the progress dialog is cancelled.
    ShadowPausedAsyncTask.overrideExecutor(task -> { });
    screen.onContextItemSelected(item(6, 3));
    ShadowDialog.getLatestDialog().cancel();
    driver.run();
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    assertEquals(LIVE, screen.lastBadUrl);

    screen = driver.recreate();
    screen.removeDialog(2);
    rowAction(6, 3);
    assertEquals("Live", dialogText(R.id.title_text));
  }

  @Test
  public void bundledTrackWhoseAssetCannotOpenGivesAToastInsteadOfTheDialog() {
    Audio540885_PlaylistManager.getLoadedPlaylist().folder = "missing";
    rowAction(6, 0);
    assertEquals("Listening to One", ShadowToast.getTextOfLatestToast());
    assertFalse(screen.showingTrackInfo);
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() throws Exception {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    ShadowAppOpsManager appOps = shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE));
    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
        AppOpsManager.MODE_ERRORED);
    rowAction(1, 0);
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    driver.run();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    appOps.setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(),
        AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(screen).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(1, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[] {PackageManager.PERMISSION_GRANTED});
    driver.run();
    rowAction(2, 1);
    rowAction(3, 0);

    assertEquals(3, driver.heard("RINGTONE_SET").size());
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM}) {
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
    }
  }

  @Test
  public void shareFromTheMenuAndFromARow() {
    rowAction(14, 0);
    menu(R.id.share);
    assertEquals("Listening to One", shared());
    row(2).performLongClick();
    ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    int share = 0;
    while (!screen.getString(R.string.audio_context_menu_share).equals(
        entries.getItemAtPosition(share).toString())) share++;
    entries.performItemClick(null, share, share);
    assertEquals("Listening to Three " + REMOTE, shared());
  }

  @Test
  public void downloadDeleteDownloadAndPlayAndCancelTheRemoteTrack() {
    AudioCacheService cache = driver.service(AudioCacheService.class);
    rowAction(12, 2);
    File file = new File(cache.getFilePath(REMOTE));
    assertTrue(file.exists());
    rowAction(19, 2);
    assertFalse(file.exists());

    rowAction(11, 2);
    assertTrue(player().isPlaying());
    assertEquals("Three", player().getCurrentItem().title);
    // Back on the screen, the cache sync started when it binds the cache again marks the track
    // as playing, as the player plays it from its downloaded file.
    driver.controller.pause().stop().restart().resume();
    driver.run();
    assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(REMOTE).state);

    // A cancel reaches the downloader while the entry is queued; the downloader's own tests
    // cover how it stops a running download.
    rowAction(19, 2);
    screen.onContextItemSelected(item(12, 2));
    screen.onContextItemSelected(item(13, 2));
    Intent cancel = shadowOf(screen.getApplication()).getAllStartedServices().get(1);
    assertEquals(ScreenDriver.P + "FileDownloader.action.CANCEL", cancel.getAction());
    assertEquals(REMOTE, cancel.getStringExtra(ScreenDriver.P + "extra.FROM_URI"));
  }

  @Test
  public void refreshExpandsTheListAgainAndTheSavedListIsLoadedOnTheNextStart() {
    menu(R.id.refresh);
    assertEquals(2, driver.heard("PLAYLIST_EXPANDED").size());
    assertEquals(2, driver.heard("PLAYLIST_SAVED").size());

    screen = driver.recreate();
    assertEquals(1, driver.heard("PLAYLIST_LOADED").size());
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }
}
