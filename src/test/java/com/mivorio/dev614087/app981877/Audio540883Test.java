package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The Audio540883 screen's jobs from the launcher tap on, its services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio540883Test {
  private static final String REMOTE = "http://127.0.0.1:8765/Audio540883/three.wav";

  private ScreenDriver<Audio540883> driver;
  private Audio540883 screen;

  @Before
  public void setUp() throws Exception {
    driver = new ScreenDriver<>(Audio540883.class);
    screen = driver.launch();
  }

  @After
  public void tearDown() throws Exception {
    driver.close();
  }

  private String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  private AudioService player() {
    return driver.service(AudioService.class);
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    driver.run();
  }

  private void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    driver.run();
  }

  /**
   * Chooses the row's context menu entry of the group. The cache entries, groups 11 to 19, are
   * not in this screen's menu and are chosen as the screen reads them: position and group.
   */
  private void choose(int position, int group) {
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    screen.onCreateItemContextMenu(menu, position);
    MenuItem chosen = item(position, group);
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) chosen = menu.getItem(i);
    }
    screen.onContextItemSelected(chosen);
    driver.run();
  }

  private static MenuItem item(int position, int group) {
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    return item;
  }

  /** The track info dialog for the row, as its context menu entry opens it. */
  private Dialog trackInfo(int position) {
    // Robolectric prepares a managed dialog only when it first creates it.
    screen.removeDialog(2);
    choose(position, 6);
    return ShadowDialog.getLatestDialog();
  }

  private static String text(Dialog dialog, int id) {
    View view = dialog.findViewById(id);
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }

  @Test
  public void listIsExpandedAndSavedRefreshedAndLoadedAgain() throws Exception {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals(1, driver.heard("PLAYLIST_EXPANDED").size());
    assertEquals(1, driver.heard("PLAYLIST_SAVED").size());

    menu(R.id.refresh);
    assertEquals(2, driver.heard("PLAYLIST_EXPANDED").size());
    assertEquals(2, driver.heard("PLAYLIST_SAVED").size());

    // A new start finds no list in memory and loads the saved one.
    driver.controller.pause().stop().destroy();
    Audio540883_PlaylistManager.setSharedPlaylist(null);
    screen = driver.launch();
    assertEquals(1, driver.heard("PLAYLIST_LOADED").size());
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
  }

  @Test
  public void tapPlaysAndTheControlsDriveThePlayerWhileTitleAndTimesFollow() {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(0, 0);
    list.layout(0, 0, 480, 1600);
    list.getLayoutManager().findViewByPosition(0).performClick();
    driver.run();
    assertTrue(player().isPlaying());
    assertEquals("One", text(R.id.track_title));
    assertEquals("0:10", text(R.id.time_total));
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
    assertEquals("0:02", text(R.id.time_current));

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
    assertTrue(player().getPosition() >= 5000);
    assertEquals("0:05", text(R.id.time_current));

    menu(R.id.stop);
    assertTrue(player().isStopped());
    assertEquals("0:00", text(R.id.time_current));
  }

  @Test
  public void shuffleAndRepeatFromButtonsAndMenuAreKeptAfterRecreation() {
    click(R.id.indicator_shuffle);
    menu(R.id.repeat_mode_all);
    screen = driver.recreate();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, player().getRepeatMode());

    // The buttons go on from the kept modes.
    click(R.id.indicator_repeat);
    menu(R.id.shuffle_mode_off);
    screen = driver.recreate();
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.OFF, player().getRepeatMode());
  }

  @Test
  public void trackInfoOfTheStreamABundledTrackAndARemoteFileAndTheDialogKeptOnRecreation()
      throws Exception {
    Dialog dialog = trackInfo(3);
    assertEquals("Live\n\nTest Song", text(dialog, R.id.title_text));
    assertTrue(text(dialog, R.id.shoutcast_text).startsWith("The stream is online"));

    // Here a tag title takes the item title's place, and the other tags are shown.
    ShadowMediaMetadataRetriever.addMetadata(driver.source(driver.trackFiles[0]),
        MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
    ShadowMediaMetadataRetriever.addMetadata(driver.source(driver.trackFiles[0]),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    dialog = trackInfo(0);
    assertEquals("Tagged", text(dialog, R.id.title_text));
    assertEquals("Band", text(dialog, R.id.artist_text));
    assertEquals("A bundled tone", text(dialog, R.id.description_text));

    dialog = trackInfo(2);
    assertEquals("Three", text(dialog, R.id.title_text));
    assertEquals(null, text(dialog, R.id.shoutcast_text));

    // The system shows a managed dialog again after recreation; the screen's state fills it.
    screen = driver.recreate();
    assertTrue(screen.showingTrackInfo);
    screen.showDialog(2);
    assertEquals("Three", text(ShadowDialog.getLatestDialog(), R.id.title_text));
  }

  @Test
  public void streamWhosePageFailsIsNotAskedAgainAndAnUnreadableBundledTrackGetsNoDialog()
      throws Exception {
    driver.pages.remove("/7.html");
    assertEquals("Live", text(trackInfo(3), R.id.title_text));
    driver.pages.put("/7.html", ScreenDriver.STATUS_PAGE.getBytes());
    Dialog dialog = trackInfo(3);
    assertEquals("Live", text(dialog, R.id.title_text));
    assertEquals(null, text(dialog, R.id.shoutcast_text));

    // A bundled track that cannot be read gets no info dialog; the track's title is shown.
    ShadowMediaMetadataRetriever.addException(driver.source(driver.trackFiles[1]),
        new IllegalArgumentException());
    assertFalse(trackInfo(1) instanceof AlertDialog);
    assertEquals("Two", text(R.id.track_title));
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    writeSettings(AppOpsManager.MODE_ERRORED);
    choose(0, 1);
    AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
    ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    driver.run();
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    assertEquals(storage[0], shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(driver.app).grantPermissions(storage);
    screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
    driver.run();

    choose(0, 2);
    choose(1, 3);
    assertEquals(3, driver.heard("RINGTONE_SET").size());
  }

  private void writeSettings(int mode) {
    shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
  }

  @Test
  public void shareFromTheMenuAndTheRow() {
    choose(2, 4);
    assertEquals("Listening to Three " + REMOTE,
        shadowOf(screen).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    choose(1, 15);
    menu(R.id.share);
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Two", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void downloadKeptThroughACacheSyncDeleteDownloadAndPlayAndCancel() {
    AudioCacheService cache = driver.service(AudioCacheService.class);
    choose(2, 12);
    assertTrue(cache.isAvailable(REMOTE));
    // Coming back binds the cache again and its sync finds the file.
    driver.controller.pause().stop().restart().start().resume();
    driver.run();
    assertTrue(cache.isAvailable(REMOTE));
    choose(2, 19);
    assertFalse(cache.isAvailable(REMOTE));
    assertEquals(1, driver.heard("AudioCache.broadcast.DELETED").size());

    choose(2, 11);
    assertTrue(cache.isAvailable(REMOTE));
    assertTrue(player().isPlaying());
    assertEquals("Three", player().getCurrentItem().title);

    // A cancel goes to the downloader while the download is still queued there.
    choose(2, 19);
    screen.onContextItemSelected(item(2, 12));
    screen.onContextItemSelected(item(2, 13));
    shadowOf(driver.app).getNextStartedService();
    Intent cancel = shadowOf(driver.app).getNextStartedService();
    assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
    assertEquals(REMOTE, cancel.getStringExtra(ScreenDriver.P + "extra.FROM_URI"));
  }
}
