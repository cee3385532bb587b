/*
 * Checks where the Audio545719 screen differs from Audio540883. Its list is saved by
 * Audio545719_PlaylistManager into Audio545719_playlist.json and loaded back by that manager on
 * relaunch. A row action with no list in the player has the same manager load it before playback,
 * and a tap then plays from that list.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the Audio545719 screen does otherwise than Audio540883, whose jobs it runs: its own list
 * through its own Audio545719_PlaylistManager, from the launcher tap on.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio545719Test {
  private Audio545719 screen;
  @Rule public final ScreenDriver<Audio545719> driver =
      new ScreenDriver<>(Audio545719.class, launched -> screen = launched);

  @Test
  public void ownListIsExpandedSavedAndLoadedAgainThroughItsManager() {
    // The driver hears only Audio545719_PlaylistManager's broadcasts.
    driver.assertSavedOnceBy(Audio545719_PlaylistManager::readStatus);
    // Audio540883's manager reporting UNKNOWN shows the save went through this screen's manager
    // alone.
    assertEquals(PlaylistStatus.UNKNOWN, Audio540883_PlaylistManager.readStatus(screen));
    assertTrue(screen.getFileStreamPath("Audio545719_playlist.json").exists());
    assertEquals("High", driver.text(driver.row(0), R.id.row_title));

    // With the manager's shared playlist cleared before relaunch, exactly one PLAYLIST_LOADED
    // broadcast must follow.
    driver.relaunch(() -> Audio545719_PlaylistManager.setSharedPlaylist(null));
    assertEquals(1, driver.heard("PLAYLIST_LOADED").size());
    assertEquals("A track to download", driver.text(driver.row(2), R.id.row_description));
  }

  @Test
  public void downloadAndPlayLoadsTheListThroughItsManagerAndATapPlaysItsTrack() {
    // The player holds no list of this screen, so it has the screen's manager load it first.
    AudioService player = driver.player();
    player.setPlaylist(null);
    driver.rowAction(11, 2);
    // A single PLAYLIST_LOADED before "Download" plays shows the manager loaded the list for the
    // player.
    assertEquals(1, driver.heard("PLAYLIST_LOADED").size());
    assertTrue(player.isPlaying());
    assertEquals("Download", player.getCurrentItem().title);

    // A tap afterwards plays from that same loaded list.
    driver.tap(0);
    assertEquals("High", driver.text(R.id.track_title));
    assertEquals("High", player.getCurrentItem().title);
  }
}
