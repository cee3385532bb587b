package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * What the Audio540884 screen does otherwise than Audio545720, whose jobs it runs: its own
 * playlist through its own Audio540884_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540884Test {

  private ScreenDriver<Audio540884> driver;
  private Audio540884 screen;

  @Before
  public void setUp() throws Exception {
    driver = new ScreenDriver<>(Audio540884.class);
    screen = driver.launch();
  }

  @After
  public void tearDown() throws Exception {
    driver.close();
  }

  private AudioService player() {
    return driver.service(AudioService.class);
  }

  @Test
  public void itsListIsExpandedSavedAndLoadedByItsManagerAndATapPlaysItsTrack() throws Exception {
    assertEquals(1, driver.heard("PLAYLIST_EXPANDED").size());
    assertEquals(1, driver.heard("PLAYLIST_SAVED").size());
    assertEquals(PlaylistStatus.SAVED, Audio540884_PlaylistManager.readStatus(screen));

    driver.controller.pause().stop().destroy();
    Audio540884_PlaylistManager.setCurrentPlaylist(null);
    screen = driver.launch();
    assertEquals(1, driver.heard("PLAYLIST_LOADED").size());
    driver.row(0).performClick();
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    driver.run();
    assertTrue(player().isPlaying());
    assertEquals("Near", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
  }

  @Test
  public void downloadAndPlayHasThePlayerLoadTheListThroughItsManager() {
    // The player holds no list, so the play intent's load intent and prefix must be the manager's.
    player().setPlaylist(null);
    AudioService.loadedPlaylist = null;
    RoboMenuItem downloadAndPlay = new RoboMenuItem(2);
    downloadAndPlay.setGroupId(11);
    screen.onContextItemSelected(downloadAndPlay);
    driver.run();
    assertTrue(player().isPlaying());
    assertEquals("Far", player().getCurrentItem().title);
  }
}
