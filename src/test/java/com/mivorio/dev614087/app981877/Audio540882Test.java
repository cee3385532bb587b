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

/**
 * What the Audio540882 screen does otherwise than Audio540885, whose jobs it runs: its own
 * playlist through its own Audio540882_PlaylistManager, and a resolved stream that its helper
 * has played.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio540882Test {

  private ScreenDriver<Audio540882> driver;
  private Audio540882 screen;

  @Before
  public void setUp() throws Exception {
    driver = new ScreenDriver<>(Audio540882.class);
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
    assertEquals(PlaylistStatus.SAVED, Audio540882_PlaylistManager.readStatus(screen));

    driver.controller.pause().stop().destroy();
    Audio540882_PlaylistManager.setCurrentPlaylist(null);
    screen = driver.launch();
    assertEquals(1, driver.heard("PLAYLIST_LOADED").size());
    assertEquals(4, ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount());
    driver.row(1).performClick();
    driver.run();
    assertTrue(player().isPlaying());
    assertEquals("Evening", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
  }

  @Test
  public void aStreamWhoseStatusIsResolvedIsPlayedThroughItsHelper() {
    AudioItem station = Audio540882_PlaylistManager.getCurrentPlaylist().getItem(3);
    new FetchHtmlTask(new Audio540882$16(screen, station)).execute(station.uri);
    driver.run();
    assertTrue(player().isPlaying());
    assertEquals("Station", player().getCurrentItem().title);
  }
}
