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
 * What the Audio545719 screen does otherwise than Audio540883, whose jobs it runs: its own list
 * through its own Audio545719_PlaylistManager, from the launcher tap on.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio545719Test {

  private ScreenDriver<Audio545719> driver;
  private Audio545719 screen;

  @Before
  public void setUp() throws Exception {
    driver = new ScreenDriver<>(Audio545719.class);
    screen = driver.launch();
  }

  @After
  public void tearDown() throws Exception {
    driver.close();
  }

  private View row(int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(0, 0);
    list.layout(0, 0, 480, 1600);
    return list.getLayoutManager().findViewByPosition(position);
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  @Test
  public void ownListIsExpandedSavedAndLoadedAgainThroughItsManager() {
    // The driver hears only Audio545719_PlaylistManager's broadcasts.
    assertEquals(1, driver.heard("PLAYLIST_EXPANDED").size());
    assertEquals(1, driver.heard("PLAYLIST_SAVED").size());
    assertEquals(PlaylistStatus.SAVED, Audio545719_PlaylistManager.readStatus(screen));
    assertEquals(PlaylistStatus.UNKNOWN, Audio540883_PlaylistManager.readStatus(screen));
    assertTrue(screen.getFileStreamPath("Audio545719_playlist.json").exists());
    assertEquals("High", text(row(0), R.id.row_title));

    driver.controller.pause().stop().destroy();
    Audio545719_PlaylistManager.setSharedPlaylist(null);
    screen = driver.launch();
    assertEquals(1, driver.heard("PLAYLIST_LOADED").size());
    assertEquals("A track to download", text(row(2), R.id.row_description));
  }

  @Test
  public void downloadAndPlayLoadsTheListThroughItsManagerAndATapPlaysItsTrack() {
    // The player holds no list of this screen, so it has the screen's manager load it first.
    AudioService player = driver.service(AudioService.class);
    player.setPlaylist(null);
    RoboMenuItem downloadAndPlay = new RoboMenuItem(2);
    downloadAndPlay.setGroupId(11);
    screen.onContextItemSelected(downloadAndPlay);
    driver.run();
    assertEquals(1, driver.heard("PLAYLIST_LOADED").size());
    assertTrue(player.isPlaying());
    assertEquals("Download", player.getCurrentItem().title);

    row(0).performClick();
    driver.run();
    assertEquals("High", ((TextView) screen.findViewById(R.id.track_title)).getText().toString());
    assertEquals("High", player.getCurrentItem().title);
  }
}
