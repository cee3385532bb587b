/*
 * Checks the two behaviours in which the Audio545721 screen differs from Audio545720. Its list is
 * expanded, saved and loaded through Audio545721_PlaylistManager, and a row action makes a player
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
 * What the Audio545721 screen does otherwise than Audio545720, whose jobs it runs: its own
 * playlist through its own Audio545721_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio545721Test {
  /**
   * One driver per test, held as a JUnit rule; every step and assertion below goes through it.
   */
  @Rule public final ScreenDriver<Audio545721> driver = new ScreenDriver<>(Audio545721.class);

  @Test
  public void itsListIsExpandedSavedAndLoadedByItsManagerAndATapPlaysItsTrack() {
    // Passes the manager's status reader, a step that sets its loaded playlist to null, and row 0
    // with the title "High" it must play.
    driver.assertOwnListSavedLoadedAndPlayed(Audio545721_PlaylistManager::readStatus,
        () -> Audio545721_PlaylistManager.setLoadedPlaylist(null), 0, "High");
  }

  @Test
  public void downloadAndPlayHasThePlayerLoadTheListThroughItsManager() {
    // The player holds no list, so the play intent's load intent and prefix must be the manager's.
    driver.forgetPlayerList();
    // This one action on row 2 must both load the list and start playback, as the player state and
    // the "Four" title below show.
    driver.rowAction(11, 2);
    assertTrue(driver.player().isPlaying());
    assertEquals("Four", driver.player().getCurrentItem().title);
  }
}
