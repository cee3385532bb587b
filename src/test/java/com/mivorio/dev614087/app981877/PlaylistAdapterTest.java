/*
 * Builds a PlaylistAdapter over the four Audio540881 tracks inside a RecyclerView that is measured
 * and laid out by hand, then checks the row texts, that only the current row shows the player's
 * state, and that a tap and a long press reach the two callbacks with the row's position.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rows of an audio screen's list: what they show and where taps and long presses go. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistAdapterTest {

  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test
  public void rowsShowTheTracksAndPassTapsAndLongPressesWithTheirPosition() {
    // A null title is allowed here; the rows use only the tracks.
    Playlist playlist = new Playlist.PlaylistExpander("Audio540881", null).addTracks(activity,
        R.array.Audio540881_track_files, R.array.Audio540881_track_titles,
        R.array.Audio540881_track_descriptions, R.array.Audio540881_track_types).build();
    playlist.setCurrentIndex(1);
    // With track 1 current and the player Paused, row 1 is the only row that should show a state.
    playlist.playerState = AudioService.PlayerState.Paused;
    final List<String> calls = new ArrayList<>();
    PlaylistAdapter adapter = new PlaylistAdapter(activity,
        position -> calls.add("click " + position),
        (menu, position) -> {
          calls.add("menu " + position);
          // Adds an item to the context menu so the long press has something to show.
          menu.add(6, position, 0, "Info");
        },
        playlist, R.layout.audio_list_row_audio540881);
    RecyclerView recycler = new RecyclerView(activity);
    recycler.setLayoutManager(new LinearLayoutManager(activity));
    recycler.setAdapter(adapter);
    activity.setContentView(recycler);
    // Measuring and laying out by hand makes the RecyclerView create its rows; 1600 px is enough
    // height for all four to be laid out.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 1600);

    assertEquals(4, recycler.getChildCount());
    View row = recycler.getChildAt(1);
    assertEquals("Two", ((TextView) row.findViewById(R.id.row_title)).getText().toString());
    assertEquals("A higher bundled tone",
        ((TextView) row.findViewById(R.id.row_description)).getText().toString());
    // Only the current row shows the player's state.
    assertEquals(View.VISIBLE, row.findViewById(R.id.row_play_state).getVisibility());
    assertEquals(View.INVISIBLE,
        recycler.getChildAt(0).findViewById(R.id.row_play_state).getVisibility());

    row.performClick();
    // The long press reports itself handled and reaches the menu callback after the earlier tap.
    assertTrue(row.performLongClick());
    assertEquals(Arrays.asList("click 1", "menu 1"), calls);
  }
}
