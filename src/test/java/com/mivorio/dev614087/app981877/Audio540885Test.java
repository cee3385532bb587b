package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import java.io.File;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The fifth audio screen's jobs, from the launcher tap on, with its services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio540885Test {
  /**
   * URL of the row-2 item "Three"; it is both the cache key for lookups and the tail of that row's
   * shared text.
   */
  private static final String REMOTE = "http://127.0.0.1:8765/Audio540885/three.wav";
  /**
   * Stream URL that the screen keeps in lastBadUrl once its info could not be fetched.
   */
  private static final String LIVE = "http://127.0.0.1:8765/live";

  /**
   * Set by the rule's callback, so after a recreate it holds the new activity.
   */
  private Audio540885 screen;
  @Rule public final ScreenDriver<Audio540885> driver =
      new ScreenDriver<>(Audio540885.class, launched -> screen = launched);

  @Test
  public void listShowsThePlaylistAndATapPlaysTheTrack() {
    // Four items before any tap; tapping position 1 must start "Two" in the player, show it as the
    // title and make the pause control visible.
    assertEquals(4, driver.itemCount());
    driver.tap(1);

    assertTrue(driver.player().isPlaying());
    assertEquals("Two", driver.player().getCurrentItem().title);
    assertEquals("Two", driver.text(R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
  }

  @Test
  public void controlsDriveThePlayerWhileTitleAndTimesFollowItsBroadcasts() {
    driver.rowAction(14, 0);
    // Two seconds of looper time move the current-time label to 0:02 while the total shows the
    // track's full 0:10.
    driver.idleFor(2000);
    assertEquals("0:02", driver.text(R.id.time_current));
    assertEquals("0:10", driver.text(R.id.time_total));

    driver.assertPausePlayNextAndPrev();
    // Seeking to 5000 ms must reach the player and redraw the label in m:ss, so 5000 ms reads
    // 0:05.
    driver.seek(5000);
    assertEquals(5000, driver.player().getPosition());
    assertEquals("0:05", driver.text(R.id.time_current));
    driver.menu(R.id.stop);
    assertTrue(driver.player().isStopped());
    // After stop the title label is cleared as well as the player stopped.
    assertEquals("", driver.text(R.id.track_title));
  }

  @Test
  public void aStopBeforeTheServicesConnectUnbindsThemAndTheNextStartBindsAgain() {
    driver.stopBeforeTheServicesConnect();
    driver.assertTapPlays(0, "One");
  }

  @Test
  public void shuffleAndRepeatFromButtonsAndMenuAreKeptAfterRecreation() {
    driver.click(R.id.indicator_shuffle);
    driver.click(R.id.indicator_repeat);
    // A single repeat click from the launch state gives ONE_TRACK; the menu then switches to
    // ALL_TRACKS before recreation.
    assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.player().getRepeatMode());
    driver.menu(R.id.repeat_mode_all);
    driver.recreate();

    // onPrepareOptionsMenu is called by hand so the checked items show what the recreated screen
    // reads back for both modes.
    Menu options = shadowOf(screen).getOptionsMenu();
    screen.onPrepareOptionsMenu(options);
    assertTrue(options.findItem(R.id.shuffle_mode_on).isChecked());
    assertTrue(options.findItem(R.id.repeat_mode_all).isChecked());
    assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.player().getRepeatMode());
  }

  @Test
  public void trackInfoOfTheStreamABundledTrackAndARemoteFileAndTheDialogKeptAcrossRecreation() {
    driver.rowAction(6, 3);
    // The stream dialog's title joins the item name and the current song with a blank line, and
    // the stream text carries the bitrate.
    assertEquals("Live\n\nTest Song", driver.dialogText(R.id.title_text));
    assertTrue(driver.dialogText(R.id.shoutcast_text).contains("Bitrate: 128"));

    // Robolectric prepares a managed dialog only when it creates it, so each shows a new one.
    screen.removeDialog(2);
    driver.rowAction(6, 0);
    assertEquals("One", driver.dialogText(R.id.title_text));
    assertEquals("A bundled tone", driver.dialogText(R.id.description_text));
    screen.removeDialog(2);
    driver.rowAction(6, 2);
    assertEquals("Three", driver.dialogText(R.id.title_text));

    driver.recreate();
    // The system shows the saved dialog again after recreation; Robolectric leaves that out.
    screen.showDialog(2);
    // The description line shows the dialog was rebuilt for the remote item, not only retitled.
    assertEquals("Three", driver.dialogText(R.id.title_text));
    assertEquals("A track to download", driver.dialogText(R.id.description_text));
  }

  @Test
  public void streamWhoseInfoFailsOrIsCancelledIsNotFetchedAgain() {
    // Without the page the stream info fetch fails, so the dialog falls back to the bare title and
    // the screen stores LIVE as its last bad URL.
    driver.pages.remove("/7.html");
    driver.rowAction(6, 3);
    assertEquals("Live", driver.dialogText(R.id.title_text));
    assertEquals(LIVE, screen.lastBadUrl);

    // Clearing lastBadUrl and restoring the page means a LIVE value after the cancelled fetch can
    // only come from the cancel.
    screen.lastBadUrl = null;
    driver.pages.put("/7.html", ScreenDriver.STATUS_PAGE.getBytes());
    // The fetch is still under way when the progress dialog is cancelled.
    ShadowPausedAsyncTask.overrideExecutor(task -> { });
    screen.onContextItemSelected(driver.rowItem(6, 3));
    ShadowDialog.getLatestDialog().cancel();
    driver.run();
    // The running executor is put back so later fetches in this test run at once.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    assertEquals(LIVE, screen.lastBadUrl);

    // After recreation the stream dialog still shows only "Live" although the page now exists, so
    // the bad URL is still honoured and no fetch is made.
    driver.recreate();
    screen.removeDialog(2);
    driver.rowAction(6, 3);
    assertEquals("Live", driver.dialogText(R.id.title_text));
  }

  @Test
  public void bundledTrackWhoseAssetCannotOpenGivesAToastInsteadOfTheDialog() {
    // An absent asset folder makes the bundled file fail to open; the screen then shows a
    // "Listening to One" toast and never sets showingTrackInfo.
    Audio540885_PlaylistManager.getLoadedPlaylist().folder = "missing";
    driver.rowAction(6, 0);
    assertEquals("Listening to One", ShadowToast.getTextOfLatestToast());
    assertFalse(screen.showingTrackInfo);
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
    driver.refuseWriteSettings();
    // The refused first check makes this action send the user to the write-settings screen; once
    // that is allowed, storage is the next permission requested.
    driver.rowAction(1, 0);
    Intent settings = driver.confirmWriteSettings();
    driver.allowWriteSettings(settings);
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, driver.requestedPermissions()[0]);
    driver.grantStorage();
    driver.rowAction(2, 1);
    driver.rowAction(3, 0);

    driver.assertRingtoneNotificationAndAlarmSet();
  }

  @Test
  public void shareFromTheMenuAndFromARow() {
    driver.rowAction(14, 0);
    driver.menu(R.id.share);
    assertEquals("Listening to One", driver.shared());
    driver.row(2).performLongClick();
    // The long press opens a list dialog, and the share entry is found by its label, so its
    // position in the list does not matter.
    ListView entries = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    int share = 0;
    while (!screen.getString(R.string.audio_context_menu_share).equals(
        entries.getItemAtPosition(share).toString())) share++;
    entries.performItemClick(null, share, share);
    // A remote row's shared text ends with its URL, unlike the bundled track shared from the menu
    // above.
    assertEquals("Listening to Three " + REMOTE, driver.shared());
  }

  @Test
  public void downloadDeleteDownloadAndPlayAndCancelTheRemoteTrack() {
    // The cache service the screen is bound to, so file paths and entry states are read straight
    // from it.
    AudioCacheService cache = driver.service(AudioCacheService.class);
    driver.rowAction(12, 2);
    File file = new File(cache.getFilePath(REMOTE));
    assertTrue(file.exists());
    // A delete on the same row must remove the downloaded file from disk.
    driver.rowAction(19, 2);
    assertFalse(file.exists());

    driver.rowAction(11, 2);
    assertTrue(driver.player().isPlaying());
    assertEquals("Three", driver.player().getCurrentItem().title);
    // Back on the screen, the cache sync started when it binds the cache again marks the track
    // as playing, as the player plays it from its downloaded file.
    driver.controller.pause().stop().restart().resume();
    driver.run();
    assertEquals(CacheItem.CacheState.PLAYING, cache.getItem(REMOTE).state);

    // A cancel reaches the downloader while the entry is queued; the downloader's own tests
    // cover how it stops a running download.
    driver.rowAction(19, 2);
    driver.assertCancelReachesTheQueuedDownload(2, REMOTE);
  }

  @Test
  public void refreshExpandsTheListAgainAndTheSavedListIsLoadedOnTheNextStart() {
    driver.menu(R.id.refresh);
    // Refresh from the menu must expand and save the list again; the recreated screen then loads
    // the saved list exactly once.
    driver.assertExpandedAndSaved(2);

    driver.recreate();
    driver.assertLoadedOnce();
  }
}
