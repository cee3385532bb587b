package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;

import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The first audio screen's jobs, from the launcher tap on, with its services run as the system would. */
@RunWith(RobolectricTestRunner.class)
public class Audio540881Test {

  private ScreenDriver<Audio540881> driver;
  private Audio540881 screen;

  @Before
  public void setUp() throws Exception {
    driver = new ScreenDriver<>(Audio540881.class);
    screen = driver.launch();
  }

  @After
  public void tearDown() throws Exception {
    driver.close();
  }

  private View row(int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    return list.getLayoutManager().findViewByPosition(position);
  }

  private static String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  @Test
  public void listShowsThePlaylistExpandedAndSaved() {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    assertEquals(4, list.getAdapter().getItemCount());
    assertEquals("Three", text(row(2), R.id.row_title));
    assertEquals("A live stream", text(row(3), R.id.row_description));
    assertEquals(1, driver.heard("PLAYLIST_EXPANDED").size());
    assertEquals(1, driver.heard("PLAYLIST_SAVED").size());
  }
}
