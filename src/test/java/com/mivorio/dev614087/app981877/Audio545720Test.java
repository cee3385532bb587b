/*
 * Runs every job of the Audio545720 screen from launch, with its services run as the system would.
 * Several checks are handed whole to ScreenDriver helpers; the rest open row entries by index
 * through chooseEntry and trackInfo and read dialog views with shownText. Each test starts from
 * the screen the rule launched, and recreate keeps the player's modes and any showing dialog.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The Audio545720 screen's jobs from the launcher tap on, its services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio545720Test {
  /**
   * URL of the remote item "Three"; cache lookups and the text shared from row 2 use it.
   */
  private static final String REMOTE = "http://127.0.0.1:8765/Audio545720/three.wav";

  @Rule public final ScreenDriver<Audio545720> driver = new ScreenDriver<>(Audio545720.class);

  @Test
  public void listIsExpandedAndSavedRefreshedAndLoadedAgain() {
    // Gives the driver a step that sets the manager's loaded playlist to null, so the later load
    // cannot reuse the list held in memory.
    driver.assertListExpandedSavedRefreshedAndLoadedAgain(
        () -> Audio545720_PlaylistManager.setLoadedPlaylist(null));
  }

  @Test
  public void tapPlaysAndTheControlsDriveThePlayerWhileTitleAndTimesFollow() {
    driver.assertTapPlaysAndTheControlsDriveThePlayer();
  }

  @Test
  public void aStopBeforeTheServicesConnectUnbindsThemAndTheNextStartBindsAgain() {
    driver.stopBeforeTheServicesConnect();
    driver.assertTapPlays(0, "One");
  }

  @Test
  public void shuffleAndRepeatFromButtonsAndMenuAreKeptAfterRecreation() {
    driver.click(R.id.indicator_shuffle);
    // Shuffle comes from the button and single-track repeat from the menu; both must be on the
    // player after recreation.
    driver.menu(R.id.repeat_mode_single);
    driver.recreate();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.player().getRepeatMode());

    // The buttons go on from the kept modes.
    driver.click(R.id.indicator_repeat);
    // From ONE_TRACK one repeat click gives ALL_TRACKS; the shuffle click is followed by the
    // menu's shuffle-on, so SHUFFLE is expected whatever the click did.
    driver.click(R.id.indicator_shuffle);
    driver.menu(R.id.shuffle_mode_on);
    driver.recreate();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.player().getRepeatMode());
  }

  @Test
  public void trackInfoOfTheStreamABundledTrackAndARemoteFileAndTheDialogKeptOnRecreation()
      throws Exception {
    Dialog dialog = driver.trackInfo(3);
    // The stream item's title joins its name and the current song with a blank line; the stream
    // text opens with the online notice.
    assertEquals("Live\n\nTest Song", driver.shownText(dialog, R.id.title_text));
    assertTrue(driver.shownText(dialog, R.id.shoutcast_text).startsWith("The stream is online"));

    // Tags are read but not shown: artist, album and year stay hidden.
    ShadowMediaMetadataRetriever.addMetadata(driver.source(driver.trackFiles[0]),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    dialog = driver.trackInfo(0);
    assertEquals("One", driver.shownText(dialog, R.id.title_text));
    // The artist view yields null although the retriever holds an artist tag for this file.
    assertNull(driver.shownText(dialog, R.id.artist_text));
    assertEquals("A bundled tone", driver.shownText(dialog, R.id.description_text));

    dialog = driver.trackInfo(2);
    assertEquals("Three", driver.shownText(dialog, R.id.title_text));
    // A remote file's dialog has no stream text.
    assertNull(driver.shownText(dialog, R.id.shoutcast_text));

    driver.recreate();
    // Unlike Audio540885, the recreated screen already shows the dialog without a manual
    // showDialog.
    dialog = ShadowDialog.getLatestDialog();
    assertTrue(dialog.isShowing());
    assertEquals("Three", driver.shownText(dialog, R.id.title_text));
  }

  @Test
  public void streamWhosePageFailsIsNotAskedAgainAndAnUnreadableTrackStillGetsItsDialog() {
    driver.assertStreamWhosePageFailsIsNotAskedAgain();

    // A bundled file that cannot be opened shows the item, where Audio540881 shows a toast.
    Audio545720_PlaylistManager.getLoadedPlaylist().getItem(1).uri = "missing.wav";
    // Even with uri pointing at missing.wav, the dialog opens and shows the item's title.
    assertEquals("Two", driver.shownText(driver.trackInfo(1), R.id.title_text));
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
    driver.assertSoundsSetThroughThePermissionSteps();
  }

  @Test
  public void shareFromTheMenuAndTheRow() {
    // Entry 4 on row 2 shares the remote item, and its text ends with the item's URL.
    driver.chooseEntry(2, 4);
    assertEquals("Listening to Three " + REMOTE, driver.shared());
    driver.tap(1);
    driver.menu(R.id.share);
    // The menu share is read from the started intent itself, so the ACTION_SEND action and the
    // text extra are both checked; a bundled track's text has no URL.
    Intent share = driver.started();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    assertEquals("Listening to Two", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void downloadDeleteDownloadAndPlayAndCancelTheDownloadableItem() {
    AudioCacheService cache = driver.service(AudioCacheService.class);
    // Download, then delete, must flip isAvailable each way and send exactly one DELETED
    // broadcast.
    driver.chooseEntry(2, 12);
    assertTrue(cache.isAvailable(REMOTE));
    driver.chooseEntry(2, 19);
    assertFalse(cache.isAvailable(REMOTE));
    assertEquals(1, driver.heard("AudioCache.broadcast.DELETED").size());

    // Download-and-play makes the item available again and starts it in the player.
    driver.chooseEntry(2, 11);
    assertTrue(cache.isAvailable(REMOTE));
    assertTrue(driver.player().isPlaying());
    assertEquals("Three", driver.player().getCurrentItem().title);

    // A cancel goes to the downloader while the download is still queued there.
    driver.chooseEntry(2, 19);
    driver.assertCancelReachesTheQueuedDownload(2, REMOTE);
  }
}
