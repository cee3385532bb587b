package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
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

  private ScreenDriver<Audio540186> driver;
  private Audio540186 screen;

  @Before
  public void setUp() throws Exception {
    driver = new ScreenDriver<>(Audio540186.class);
    screen = driver.launch();
  }

  @After
  public void tearDown() throws Exception {
    driver.close();
  }

  private AudioService player() {
    return driver.service(AudioService.class);
  }

  private String title() {
    return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
  }

  @Test
  public void itsListIsExpandedSavedAndLoadedByItsManagerAndATapPlaysItsTrack() {
    assertEquals(1, driver.heard("PLAYLIST_EXPANDED").size());
    assertEquals(1, driver.heard("PLAYLIST_SAVED").size());
    assertEquals(PlaylistStatus.SAVED, Audio540186_PlaylistManager.getStoredStatus(screen));

    driver.controller.pause().stop().destroy();
    Audio540186_PlaylistManager.setCurrentPlaylist(null);
    screen = driver.launch();
    assertEquals("Audio540186_playlist.json", driver.heard("PLAYLIST_LOADED").get(0)
        .getStringExtra("com.mivorio.dev614087.app981877.PlaylistManager.extra.FILENAME"));
    assertEquals("Station", ((TextView) driver.row(3).findViewById(R.id.row_title)).getText().toString());
    driver.row(0).performClick();
    driver.run();
    assertTrue(player().isPlaying());
    assertEquals("Upper", title());
  }

  @Test
  public void downloadAndPlayHasThePlayerLoadTheListThroughItsManager() {
    // The player holds no list, so the play intent's load intent and prefix must be the manager's.
    player().setPlaylist(null);
    AudioService.loadedPlaylist = null;
    driver.chooseContextItem(2, 11);
    assertTrue(player().isPlaying());
    assertEquals("Five", title());
  }
}
