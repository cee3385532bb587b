/*
 * Exercises the Audio540881 screen end to end through a ScreenDriver rule that launches it, runs
 * its services and serves pages and files on the local address. Each test drives rows, buttons,
 * menus and context items as a user would. It then checks the player, the shown text, dialogs,
 * broadcasts and the AudioCacheService. recreate and relaunch show what survives when the screen
 * is rebuilt.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.view.View;
import com.mivorio.dev614087.app981877.CacheItem.CacheState;
import java.io.File;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/**
 * The first audio screen's jobs, from the launcher tap on, with its services run as the system
 * would. Its list: One and Two (bundled), Three (a file on 127.0.0.1:8765), Live (a stream whose
 * status page is served there).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540881Test {
  /**
   * The remote track's address, used both as its cache key and in shared text.
   */
  private static final String THREE = "http://127.0.0.1:8765/Audio540881/three.wav";

  private Audio540881 screen;
  @Rule public final ScreenDriver<Audio540881> driver =
      new ScreenDriver<>(Audio540881.class, launched -> screen = launched);

  /**
   * Takes the last started activity intent, requires it to be a send, and returns its text.
   */
  private String sharedText() {
    Intent share = driver.started();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    return share.getStringExtra(Intent.EXTRA_TEXT);
  }

  @Test
  public void listShowsThePlaylistExpandedAndSaved() {
    // Four rows, matching the four items of the list.
    assertEquals(4, driver.itemCount());
    assertEquals("Three", driver.text(driver.row(2), R.id.row_title));
    assertEquals("A live stream", driver.text(driver.row(3), R.id.row_description));
    driver.assertExpandedAndSaved(1);
  }

  @Test
  public void tapPlaysAndTheControlsDriveThePlayerWhileTheTitleAndTimesFollowIt() {
    driver.tap(0);
    assertEquals(AudioService.PlayerState.Playing, driver.player().getPlayerState());
    assertEquals("One", driver.text(R.id.track_title));
    // TimeFormat drops partial seconds, so 0:10 means One lasts from 10000 up to 10999 ms.
    assertEquals("0:10", driver.text(R.id.time_total));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    driver.click(R.id.pause);
    assertEquals(AudioService.PlayerState.Paused, driver.player().getPlayerState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    driver.assertBlinkStopsWithTheScreen();
    driver.click(R.id.play);
    assertEquals(AudioService.PlayerState.Playing, driver.player().getPlayerState());

    driver.click(R.id.next);
    assertEquals("Two", driver.text(R.id.track_title));
    driver.click(R.id.prev);
    assertEquals("One", driver.player().getNowPlayingText());
    assertEquals("One", driver.text(R.id.track_title));

    driver.seek(4000);
    assertEquals(4000, driver.player().getPosition());
    // 4000 ms is 4 whole seconds, shown as 0:04.
    assertEquals("0:04", driver.text(R.id.time_current));

    driver.menu(R.id.stop);
    assertEquals(AudioService.PlayerState.Stopped, driver.player().getPlayerState());
    assertEquals("", driver.text(R.id.track_title));
    assertEquals("0:00", driver.text(R.id.time_current));
  }

  @Test
  public void aStopBeforeTheServicesConnectUnbindsThemAndTheNextStartBindsAgain() {
    // A stop made before the connection arrives must still leave a later tap able to bind and
    // play.
    driver.stopBeforeTheServicesConnect();
    driver.assertTapPlays(0, "One");
  }

  @Test
  public void shuffleAndRepeatFromTheButtonsAndTheMenuOutliveRecreation() {
    driver.click(R.id.indicator_shuffle);
    driver.click(R.id.indicator_repeat);
    // One click on the repeat button moves the mode to ONE_TRACK; the menu then sets ALL_TRACKS.
    assertEquals(Playlist.RepeatMode.ONE_TRACK, driver.player().getRepeatMode());
    driver.menu(R.id.repeat_mode_all);

    // Both modes are read from the player, so they must hold after the screen is rebuilt.
    driver.recreate();
    assertEquals(Playlist.ShuffleMode.SHUFFLE, driver.player().getShuffleMode());
    assertEquals(Playlist.RepeatMode.ALL_TRACKS, driver.player().getRepeatMode());
    driver.menu(R.id.shuffle_mode_off);
    assertEquals(Playlist.ShuffleMode.SEQUENTIAL, driver.player().getShuffleMode());
  }

  private String dialogText(int id) {
    Dialog dialog = ShadowDialog.getLatestDialog();
    // The dialog must still be showing, not just created, before its text is read.
    assertTrue(dialog.isShowing());
    return driver.dialogText(id);
  }

  @Test
  public void trackInfoOfTheStreamComesFromItsStatusPageAndOutlivesRecreation() {
    driver.chooseContextItem(3, 6);
    // The title line joins the item's title and the page's song title with a blank line between
    // them.
    assertEquals("Live\n\nTest Song", dialogText(R.id.title_text));
    assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 3 (2 unique)"));

    driver.recreate();
    assertEquals("Live\n\nTest Song", dialogText(R.id.title_text));
    assertEquals("A live stream", dialogText(R.id.description_text));
  }

  @Test
  public void aStreamWhosePageFailsIsRememberedAndShownWithoutStatus() {
    // With the status page no longer served, the request for it fails.
    driver.pages.remove("/7.html");
    driver.chooseContextItem(3, 6);
    assertEquals(screen.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
    assertEquals(1, driver.requests("/7.html"));

    driver.recreate();
    driver.chooseContextItem(3, 6);
    // Still one request after recreation: the failure is remembered and the page is not asked for
    // again.
    assertEquals(1, driver.requests("/7.html"));
    assertEquals("Live", dialogText(R.id.title_text));
    // Without status, the title is the item's alone and the status view is hidden.
    assertEquals(View.GONE, ShadowDialog.getLatestDialog().findViewById(R.id.shoutcast_text).getVisibility());
  }

  @Test
  public void trackInfoOfABundledTrackAndOfARemoteFileComesFromTheirTags() throws Exception {
    for (String file : new String[] {"Audio540881/one.wav", THREE}) {
      // Each source gets the same tags, so the asset path and the remote address both give Tone
      // and Test Signal.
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
    driver.refuseWriteSettings();
    driver.chooseContextItem(0, 1);
    // Write settings were refused, so choosing the item leads to a confirm step that opens the
    // system's write settings screen.
    Intent settings = driver.confirmWriteSettings();
    assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

    driver.allowWriteSettings(settings);
    // Once write settings are allowed, only the storage permission is asked for next.
    assertEquals(Arrays.asList(Manifest.permission.WRITE_EXTERNAL_STORAGE),
        Arrays.asList(driver.requestedPermissions()));
    driver.grantStorage();
    driver.chooseContextItem(1, 2);
    driver.chooseContextItem(2, 3);

    driver.assertRingtoneNotificationAndAlarmSet();
  }

  @Test
  public void shareFromTheMenuAndFromARow() {
    driver.menu(R.id.share);
    // With nothing playing, the menu share names only the app.
    assertEquals("Listening to " + screen.getString(R.string.app_name), sharedText());
    driver.chooseContextItem(2, 4);
    // A row share adds the track's title and address.
    assertEquals("Listening to Three " + THREE, sharedText());
    driver.tap(1);
    driver.menu(R.id.share);
    // After a tap, the menu share names the playing track, with no address after it here.
    assertEquals("Listening to Two", sharedText());
  }

  @Test
  public void theFileIsDownloadedCancelledDownloadedAndPlayedAndDeleted() {
    // The remote row's context groups, in the order the menu offers them.
    assertEquals(Arrays.asList(6, 1, 2, 3, 4, 14, 11, 12), driver.contextGroups(2));
    // Holding the file's request keeps the download in DOWNLOADING until release is counted down.
    CountDownLatch release = driver.hold("/Audio540881/three.wav");
    screen.onContextItemSelected(driver.contextItem(2, 12));
    AudioCacheService cache = driver.service(AudioCacheService.class);
    driver.runUntil(() -> cache.getItem(THREE).state == CacheState.DOWNLOADING);
    assertEquals(screen.getString(R.string.audio_cache_state_downloading),
        driver.text(driver.row(2), R.id.row_cache_state));
    screen.onContextItemSelected(driver.contextItem(2, 13));
    // Runs until every service start queued by the cancel has been handed out.
    driver.runUntil(() -> shadowOf(screen.getApplication()).peekNextStartedService() == null);
    // Only now does the held request finish, and the state must stay CANCELLED afterwards.
    release.countDown();
    driver.run();
    assertEquals(CacheState.CANCELLED, cache.getItem(THREE).state);

    driver.chooseContextItem(2, 11);
    assertTrue(cache.isAvailable(THREE));
    assertEquals(AudioService.PlayerState.Playing, driver.player().getPlayerState());
    assertEquals("Three", driver.text(R.id.track_title));
    // Once the file is cached, the row offers a further group.
    assertTrue(driver.contextGroups(2).contains(19));

    // The path is taken before the delete so the file itself can be checked afterwards.
    File file = new File(cache.getFilePath(THREE));
    driver.chooseContextItem(2, 19);
    assertTrue(!file.exists() && !cache.isAvailable(THREE));
    driver.chooseContextItem(2, 12);
    assertTrue(cache.isAvailable(THREE));
  }

  @Test
  public void refreshReExpandsTheListWhichIsSavedAndLoadedAgain() {
    driver.menu(R.id.refresh);
    driver.assertExpandedAndSaved(2);

    driver.recreate();
    // After recreation the list is loaded once, from what was saved.
    driver.assertLoadedOnce();
  }
}
