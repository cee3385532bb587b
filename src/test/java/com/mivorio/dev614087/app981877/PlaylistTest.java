/*
 * Checks the playlist model without any service: moving through tracks under each repeat mode, a
 * shuffle that deals every track once, building tracks from resource arrays and rejecting bad
 * ones, telling tracks and playlists apart by their content, and a round trip through a saved
 * file. Every list comes from the four Audio540881 tracks, where index 0 is a bundled asset, index
 * 2 a cacheable network track and index 3 a live stream.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Parcel;
import java.io.OutputStream;
import java.util.HashSet;
import java.util.Set;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The playlist model's rules: the cursor, shuffle, expansion, identity and the saved file. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {

  private final Context context = RuntimeEnvironment.getApplication();

  private Playlist.PlaylistExpander tracks() {
    return new Playlist.PlaylistExpander("list", "Songs").addTracks(context,
        R.array.Audio540881_track_files, R.array.Audio540881_track_titles,
        R.array.Audio540881_track_descriptions, R.array.Audio540881_track_types);
  }

  @Test
  public void nextAndPreviousFollowTheRepeatMode() {
    Playlist playlist = tracks().build();
    // Next on a freshly built list lands on index 0.
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());

    // OFF stops at either end.
    assertFalse(playlist.previous());
    playlist.setCurrentIndex(3);
    assertFalse(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(3, playlist.getCurrentIndex());

    // ALL_TRACKS and, for a manual skip, ONE_TRACK wrap round.
    playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    // From the last index, 3, ALL_TRACKS wraps forward to 0.
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());
    playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
    // ONE_TRACK wraps backward too: previous from 0 goes to 3.
    assertTrue(playlist.previous());
    assertEquals(3, playlist.getCurrentIndex());
    assertTrue(playlist.next(Playlist.AdvanceReason.MANUAL));
    assertEquals(0, playlist.getCurrentIndex());

    // An index outside the list leaves no current track.
    playlist.setCurrentIndex(4);
    assertEquals(-1, playlist.getCurrentIndex());
    assertNull(playlist.getCurrentItem());
  }

  @Test
  public void shuffleDealsEveryTrackOnceStartingFromTheCurrent() {
    Playlist playlist = tracks().build();
    Playlist copy = tracks().build();
    // Set before shuffling, since the shuffled order starts from the current track.
    playlist.setCurrentIndex(1);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    Set<Integer> played = new HashSet<>();
    played.add(playlist.getCurrentIndex());
    while (playlist.next(Playlist.AdvanceReason.MANUAL)) {
      // add returns false on a repeat, so each track must come up only once before next returns
      // false.
      assertTrue(played.add(playlist.getCurrentIndex()));
    }
    assertEquals(4, played.size());
    assertTrue(playlist.sharesShuffleWith(playlist));
    // The copy was built separately and never shuffled, so it shares no order with playlist.
    assertFalse(copy.sharesShuffleWith(playlist));
  }

  @Test
  public void expanderBuildsTracksFromTheArraysAndRefusesBadOnes() {
    Playlist.PlaylistExpander expander = tracks();
    // The path becomes the playlist's folder.
    expander.path = "Audio540881/playlist_1";
    expander.author = "Ann";
    Playlist playlist = expander.build();
    assertEquals(4, playlist.size());
    AudioItem remote = playlist.getItem(2);
    // The network track's file entry expands to a full URL.
    assertEquals("http://127.0.0.1:8765/Audio540881/three.wav", remote.uri);
    assertEquals("Three", remote.title);
    assertEquals("A track to download", remote.description);
    assertTrue(remote.isCacheable() && !remote.type.isLiveStream());
    // A bundled asset is not cacheable.
    assertTrue(playlist.getItem(0).isAsset() && !playlist.getItem(0).isCacheable());
    assertTrue(playlist.getItem(3).type.isLiveStream());
    assertEquals("Audio540881/playlist_1", playlist.folder);
    assertEquals("Ann", playlist.author);

    String[] two = {"a", "b"};
    // Four arrays of unequal length give no playlist.
    assertNull(new Playlist.PlaylistExpander("x", null)
        .expand(two, two, two, new String[] {"ASSET"}).build());
    // An unknown type name gives no playlist.
    assertNull(new Playlist.PlaylistExpander("x", null)
        .expand(two, two, two, new String[] {"ASSET", "VIDEO"}).build());
    Playlist.PlaylistExpander cancelled = new Playlist.PlaylistExpander("x", null);
    cancelled.cancel();
    // An expander cancelled beforehand gives no playlist even for valid input.
    assertNull(cancelled.expand(two, two, two, new String[] {"ASSET", "REMOTE"}).build());

    // A list with a network track goes to a manager to be expanded; one of unknown types not.
    assertTrue(Playlist.isExpandable(context, R.array.Audio540881_track_types,
        R.array.Audio540881_track_files));
    // Passing the titles array as the types means none of its entries is a known type.
    assertFalse(Playlist.isExpandable(context, R.array.Audio540881_track_titles,
        R.array.Audio540881_track_files));
  }

  @Test
  public void sameTrackAndSamePlaylistAreToldByContent() {
    Playlist playlist = tracks().build();
    Playlist reloaded = tracks().build();
    AudioItem item = reloaded.getItem(3);
    // An item from a separately built list is found at the same index, since items are matched by
    // content.
    assertEquals(3, playlist.indexOf(item));
    assertEquals(2, playlist.indexOf("http://127.0.0.1:8765/Audio540881/three.wav"));
    assertEquals(-1, playlist.indexOf(AudioItem.empty()));
    assertTrue(AudioItem.areSame(null, null));
    assertFalse(AudioItem.areSame(null, item));
    assertFalse(AudioItem.areSame(item, null));
    // Two empty items never count as the same.
    assertFalse(AudioItem.areSame(AudioItem.empty(), AudioItem.empty()));

    Parcel parcel = Parcel.obtain();
    item.writeToParcel(parcel, 0);
    parcel.setDataPosition(0);
    // A parcel round trip gives back an item that counts as the same.
    assertTrue(item.isSameItem(AudioItem.CREATOR.createFromParcel(parcel)));
    parcel.recycle();

    assertTrue(playlist.isSamePlaylist(reloaded));
    assertFalse(playlist.isSamePlaylist(null));
    assertTrue(playlist.matches(reloaded));
    reloaded.setCurrentIndex(1);
    // matches also compares the current track, so moving reloaded to index 1 breaks it.
    assertFalse(playlist.matches(reloaded));
  }

  @Test
  public void savedFileReadsBackEqualAndJunkFails() throws Exception {
    Playlist.PlaylistExpander expander = tracks();
    expander.path = "music";
    expander.imageUrl = "http://localhost/art.png";
    expander.copyright = "(c)";
    expander.absoluteUrls = true;
    expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
    expander.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
    expander.currentTrack = 2;
    Playlist saved = expander.build();
    saved.getItem(1).year = "1999";
    // Taken before saving so the stored timestamp can be bounded on both sides.
    long before = System.currentTimeMillis();
    new Playlist.PlaylistLoader(saved).save(context, "list.json");

    Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
    loader.load(context, "list.json");
    assertFalse(loader.hasFailed());
    assertTrue(loader.timestamp >= before && loader.timestamp <= System.currentTimeMillis());
    Playlist read = loader.createPlaylist(context);
    assertTrue(read.matches(saved) && read.size() == 4);
    assertEquals("1999", read.getItem(1).year);
    assertEquals("Songs music http://localhost/art.png (c) true AUTOMATIC ALL_TRACKS",
        read.title + " " + read.folder + " " + read.imageUrl + " " + read.copyright + " "
            + read.absoluteUrls + " " + read.expandMode + " " + read.repeatMode);

    try (OutputStream out = context.openFileOutput("junk.json", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes("UTF-8"));
    }
    loader = new Playlist.PlaylistLoader();
    loader.load(context, "junk.json");
    // Content that is not a playlist makes the load fail instead of throwing.
    assertTrue(loader.hasFailed());
  }
}
