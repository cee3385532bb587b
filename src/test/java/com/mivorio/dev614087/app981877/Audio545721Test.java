package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

/**
 * What the Audio545721 screen does otherwise than Audio545720, whose jobs it runs: its own
 * playlist through its own Audio545721_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio545721Test {

  private ScreenDriver<Audio545721> driver;
  private Audio545721 screen;

  @Before
  public void setUp() throws Exception {
    driver = new ScreenDriver<>(Audio545721.class);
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
    assertEquals(PlaylistStatus.SAVED, Audio545721_PlaylistManager.readStatus(screen));

    driver.controller.pause().stop().destroy();
    Audio545721_PlaylistManager.setLoadedPlaylist(null);
    screen = driver.launch();
    assertEquals(1, driver.heard("PLAYLIST_LOADED").size());
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    assertEquals(4, list.getAdapter().getItemCount());
    list.getLayoutManager().findViewByPosition(0).performClick();
    driver.run();
    assertTrue(player().isPlaying());
    assertEquals("High", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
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
    assertEquals("Four", player().getCurrentItem().title);
  }
}
