/*
 * Drives the Audio540186 screen through a ScreenDriver rule that launches it and stores the
 * launched screen. The two tests cover its list's life cycle and playing a remote file when the
 * player holds no list.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What the Audio540186 screen does otherwise than Audio540881, whose jobs it runs: its own
 * playlist through its own Audio540186_PlaylistManager. Its list: Upper and Lower (bundled), Five
 * (a file on 127.0.0.1:8765), Station (a stream).
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540186Test {
  private Audio540186 screen;
  @Rule public final ScreenDriver<Audio540186> driver =
      new ScreenDriver<>(Audio540186.class, launched -> screen = launched);

  @Test
  public void itsListIsExpandedSavedAndLoadedByItsManagerAndATapPlaysItsTrack() {
    driver.assertSavedOnceBy(Audio540186_PlaylistManager::getStoredStatus);

    // Clearing the manager's current list before the relaunch makes the screen load the saved
    // file.
    driver.relaunch(() -> Audio540186_PlaylistManager.setCurrentPlaylist(null));
    assertEquals("Audio540186_playlist.json", driver.heard("PLAYLIST_LOADED").get(0)
        .getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME"));
    // Station on row 3 shows that the loaded list keeps the saved order.
    assertEquals("Station", driver.text(driver.row(3), R.id.row_title));
    driver.assertTapPlays(0, "Upper");
  }

  @Test
  public void downloadAndPlayHasThePlayerLoadTheListThroughItsManager() {
    // The player holds no list, so the play intent's load intent and prefix must be the manager's.
    driver.forgetPlayerList();
    // Choosing this entry on Five's row ends with Five playing.
    driver.chooseContextItem(2, 11);
    assertTrue(driver.player().isPlaying());
    assertEquals("Five", driver.text(R.id.track_title));
  }
}
