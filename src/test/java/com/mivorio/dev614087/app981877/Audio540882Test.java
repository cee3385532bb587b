/*
 * Checks Audio540882 through the same ScreenDriver rule: the list handled by its own manager, and
 * a stream resolved through Audio540882TrackResolveCallback.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the Audio540882 screen does otherwise than Audio540885, whose jobs it runs: its own
 * playlist through its own Audio540882_PlaylistManager, and a resolved stream that its helper
 * has played.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540882Test {
  private Audio540882 screen;
  @Rule public final ScreenDriver<Audio540882> driver =
      new ScreenDriver<>(Audio540882.class, launched -> screen = launched);

  @Test
  public void itsListIsExpandedSavedAndLoadedByItsManagerAndATapPlaysItsTrack() {
    // The manager's status reader and a reset of its current list let the driver check saving,
    // loading on relaunch and a tap that plays Evening.
    driver.assertOwnListSavedLoadedAndPlayed(Audio540882_PlaylistManager::readStatus,
        () -> Audio540882_PlaylistManager.setCurrentPlaylist(null), 1, "Evening");
  }

  @Test
  public void aStreamWhoseStatusIsResolvedIsPlayedThroughItsHelper() {
    AudioItem station = Audio540882_PlaylistManager.getCurrentPlaylist().getItem(3);
    // Fetches the station's page with the screen's resolve callback; driver.run lets the task and
    // its callback finish before the player is checked.
    new FetchHtmlTask(new Audio540882TrackResolveCallback(screen, station)).execute(station.uri);
    driver.run();
    assertTrue(driver.player().isPlaying());
    assertEquals("Station", driver.player().getCurrentItem().title);
  }
}
