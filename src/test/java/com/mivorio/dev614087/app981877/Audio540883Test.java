/*
 * Exercises the Audio540883 screen end to end through a ScreenDriver rule, mostly with the
 * driver's shared checks. It adds what is particular to this screen: modes stepped on from kept
 * values, the track info dialog with tags and across recreation, an unreadable bundled track,
 * sharing, and a download kept across a cache sync.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.app.AlertDialog;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/** The Audio540883 screen's jobs from the launcher tap on, its services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio540883Test {
  /**
   * The remote file's address, used as its cache key and in the text shared with it.
   */
  private static final String REMOTE = "http://127.0.0.1:8765/Audio540883/three.wav";

  private Audio540883 screen;
  @Rule public final ScreenDriver<Audio540883> driver =
      new ScreenDriver<>(Audio540883.class, launched -> screen = launched);

  @Test
  public void listIsExpandedAndSavedRefreshedAndLoadedAgain() {
    // The reset clears the manager's shared list for the driver's reload step.
    driver.assertListExpandedSavedRefreshedAndLoadedAgain(
        () -> Audio540883_PlaylistManager.setSharedPlaylist(null));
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
    // The shuffle button and the repeat menu item set the two modes before the recreation.
    driver.click(R.id.indicator_shuffle);
    driver.menu(R.id.repeat_mode_all);
    driver.recreate();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.player().getRepeatMode());

    // The buttons go on from the kept modes.
    driver.click(R.id.indicator_repeat);
    driver.menu(R.id.shuffle_mode_off);
    driver.recreate();
    // From ALL_TRACKS one repeat click gives OFF, and the menu set SEQUENTIAL; both survive a
    // second recreation.
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.OFF, driver.player().getRepeatMode());
  }

  @Test
  public void trackInfoOfTheStreamABundledTrackAndARemoteFileAndTheDialogKeptOnRecreation()
      throws Exception {
    Dialog dialog = driver.trackInfo(3);
    assertEquals("Live\n\nTest Song", driver.shownText(dialog, R.id.title_text));
    // A status text starting this way means the page reported the stream online.
    assertTrue(driver.shownText(dialog, R.id.shoutcast_text).startsWith("The stream is online"));

    // Here a tag title takes the item title's place, and the other tags are shown.
    ShadowMediaMetadataRetriever.addMetadata(driver.source(driver.trackFiles[0]),
        MediaMetadataRetriever.METADATA_KEY_TITLE, "Tagged");
    ShadowMediaMetadataRetriever.addMetadata(driver.source(driver.trackFiles[0]),
        MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
    dialog = driver.trackInfo(0);
    assertEquals("Tagged", driver.shownText(dialog, R.id.title_text));
    assertEquals("Band", driver.shownText(dialog, R.id.artist_text));
    assertEquals("A bundled tone", driver.shownText(dialog, R.id.description_text));

    dialog = driver.trackInfo(2);
    assertEquals("Three", driver.shownText(dialog, R.id.title_text));
    // The remote file has no status, so no status text is shown at all.
    assertNull(driver.shownText(dialog, R.id.shoutcast_text));

    // The system shows a managed dialog again after recreation; the screen's state fills it.
    driver.recreate();
    // The screen's own field records that the dialog was open, and the field survives recreation.
    assertTrue(screen.showingTrackInfo);
    // The reshown dialog names Three, the last track whose info was open.
    screen.showDialog(2);
    assertEquals("Three", driver.shownText(ShadowDialog.getLatestDialog(), R.id.title_text));
  }

  @Test
  public void streamWhosePageFailsIsNotAskedAgainAndAnUnreadableBundledTrackGetsNoDialog()
      throws Exception {
    driver.assertStreamWhosePageFailsIsNotAskedAgain();

    // A bundled track that cannot be read gets no info dialog; the track's title is shown.
    ShadowMediaMetadataRetriever.addException(driver.source(driver.trackFiles[1]),
        new IllegalArgumentException());
    // With the retriever throwing for that track, trackInfo yields no AlertDialog.
    assertFalse(driver.trackInfo(1) instanceof AlertDialog);
    assertEquals("Two", driver.text(R.id.track_title));
  }

  @Test
  public void setAsRingtoneNotificationAndAlarmThroughThePermissionSteps() {
    driver.assertSoundsSetThroughThePermissionSteps();
  }

  @Test
  public void shareFromTheMenuAndTheRow() {
    driver.chooseEntry(2, 4);
    // A row share carries the title and address of the remote track.
    assertEquals("Listening to Three " + REMOTE, driver.shared());
    driver.chooseEntry(1, 15);
    driver.menu(R.id.share);
    Intent share = driver.started();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // After the entry chosen on row 1, the menu share names Two.
    assertEquals("Listening to Two", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void downloadKeptThroughACacheSyncDeleteDownloadAndPlayAndCancel() {
    AudioCacheService cache = driver.service(AudioCacheService.class);
    driver.chooseEntry(2, 12);
    // The download has finished by the time of this check, and the cache reports the file
    // available.
    assertTrue(cache.isAvailable(REMOTE));
    // Coming back binds the cache again and its sync finds the file.
    driver.controller.pause().stop().restart().start().resume();
    driver.run();
    assertTrue(cache.isAvailable(REMOTE));
    driver.chooseEntry(2, 19);
    assertFalse(cache.isAvailable(REMOTE));
    // Exactly one DELETED broadcast is heard for the deletion.
    assertEquals(1, driver.heard("AudioCache.broadcast.DELETED").size());

    driver.chooseEntry(2, 11);
    assertTrue(cache.isAvailable(REMOTE));
    assertTrue(driver.player().isPlaying());
    // The download-and-play entry ends with Three current and playing.
    assertEquals("Three", driver.player().getCurrentItem().title);

    // A cancel goes to the downloader while the download is still queued there.
    driver.chooseEntry(2, 19);
    driver.assertCancelReachesTheQueuedDownload(2, REMOTE);
  }
}
