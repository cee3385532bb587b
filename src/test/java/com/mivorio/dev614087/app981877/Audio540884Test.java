/*
 * Checks the two behaviours in which the Audio540884 screen differs from Audio545720. Its list is
 * expanded, saved and loaded through Audio540884_PlaylistManager, and a row action makes a player
 * that holds no list load it through that manager before playing.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the Audio540884 screen does otherwise than Audio545720, whose jobs it runs: its own
 * playlist through its own Audio540884_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540884Test {
  /**
   * One driver per test, held as a JUnit rule; every step and assertion below goes through it.
   */
  @Rule public final ScreenDriver<Audio540884> driver = new ScreenDriver<>(Audio540884.class);

  @Test
  public void itsListIsExpandedSavedAndLoadedByItsManagerAndATapPlaysItsTrack() {
    // Passes the manager's status reader, a step that sets its current playlist to null, and row 0
    // with the title "Near" it must play.
    driver.assertOwnListSavedLoadedAndPlayed(Audio540884_PlaylistManager::readStatus,
        () -> Audio540884_PlaylistManager.setCurrentPlaylist(null), 0, "Near");
  }

  @Test
  public void downloadAndPlayHasThePlayerLoadTheListThroughItsManager() {
    // The player holds no list, so the play intent's load intent and prefix must be the manager's.
    driver.forgetPlayerList();
    // This one action on row 2 must both load the list and start playback, as the player state and
    // the "Far" title below show.
    driver.rowAction(11, 2);
    assertTrue(driver.player().isPlaying());
    assertEquals("Far", driver.player().getCurrentItem().title);
  }
}
