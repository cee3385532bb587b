/*
 * Runs the same load, expand, save and cancel sequence against each of nine playlist managers,
 * each paired with its screen name and the static setter through which a screen hands it a
 * playlist. Every manager expands the Audio540881 track arrays, so the same item checks hold for
 * all of them. Results are read from the broadcasts, from the STATUS value the manager stores in
 * its preferences, and from the static playlists on AudioService.
 */
package com.mivorio.dev614087.app981877;

import static com.mivorio.dev614087.app981877.ManagerDriver.EXTRA;
import static org.junit.Assert.assertEquals;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.function.Consumer;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.ParameterizedRobolectricTestRunner.Parameters;

/** Each PlaylistManager's LOAD, EXPAND, SAVE and CANCEL, sent as its screen sends them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {

  /**
   * One day in milliseconds, long enough for a file saved moments earlier to count as fresh.
   */
  private static final long DAY = 86400000L;

  /**
   * Each case is named after its screen name, the second column.
   */
  @Parameters(name = "{1}")
  public static Collection<Object[]> managers() {
    return Arrays.asList(new Object[][] {
        {Audio540186_PlaylistManager.class, "Audio540186",
            (Consumer<Playlist>) Audio540186_PlaylistManager::setCurrentPlaylist},
        {Audio540881_PlaylistManager.class, "Audio540881",
            (Consumer<Playlist>) Audio540881_PlaylistManager::setSharedPlaylist},
        {Audio540882_PlaylistManager.class, "Audio540882",
            (Consumer<Playlist>) Audio540882_PlaylistManager::setCurrentPlaylist},
        {Audio540883_PlaylistManager.class, "Audio540883",
            (Consumer<Playlist>) Audio540883_PlaylistManager::setSharedPlaylist},
        {Audio540884_PlaylistManager.class, "Audio540884",
            (Consumer<Playlist>) Audio540884_PlaylistManager::setCurrentPlaylist},
        {Audio540885_PlaylistManager.class, "Audio540885",
            (Consumer<Playlist>) Audio540885_PlaylistManager::setLoadedPlaylist},
        {Audio545719_PlaylistManager.class, "Audio545719",
            (Consumer<Playlist>) Audio545719_PlaylistManager::setSharedPlaylist},
        {Audio545720_PlaylistManager.class, "Audio545720",
            (Consumer<Playlist>) Audio545720_PlaylistManager::setLoadedPlaylist},
        {Audio545721_PlaylistManager.class, "Audio545721",
            (Consumer<Playlist>) Audio545721_PlaylistManager::setLoadedPlaylist},
    });
  }

  private final Class<? extends IntentService> manager;
  private final String name;
  private final Consumer<Playlist> setPlaylist;

  public PlaylistManagersTest(Class<? extends IntentService> manager, String name,
      Consumer<Playlist> setPlaylist) {
    this.manager = manager;
    this.name = name;
    this.setPlaylist = setPlaylist;
  }

  @Test
  public void loadsExpandsSavesAndCancelsThroughItsIntents() throws Exception {
    ManagerDriver m = new ManagerDriver(manager, name);
    String file = name + "_playlist.json";
    Intent load = m.intent("LOAD").putExtra(EXTRA + "FILENAME", file);

    m.send(load);
    assertEquals("PLAYLIST_NOT_LOADED", m.lastAction());
    assertEquals("NOT_FOUND", m.last().getStringExtra(EXTRA + "STATUS"));

    // The screen hands over a template without tracks, then asks for it to be expanded and saved.
    Playlist template = new Playlist.PlaylistExpander(name, "Songs").build();
    // Set before EXPAND, since the expansion works on the playlist handed over here.
    setPlaylist.accept(template);
    m.send(m.intent("EXPAND")
        .putExtra(EXTRA + "FILES_RES_ID", R.array.Audio540881_track_files)
        .putExtra(EXTRA + "TITLES_RES_ID", R.array.Audio540881_track_titles)
        .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Audio540881_track_descriptions)
        .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Audio540881_track_types)
        .putExtra(EXTRA + "FILENAME", file)
        .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
    // SAVE_AFTER_EXPANDING makes a save broadcast follow the expand, so the expand broadcast is
    // second from last.
    Intent expanded = m.broadcasts.get(m.broadcasts.size() - 2);
    assertEquals(m.prefix + "broadcast.PLAYLIST_EXPANDED", expanded.getAction());
    assertEquals(name, expanded.getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("PLAYLIST_SAVED", m.lastAction());
    assertEquals("SAVED", m.storedStatus());
    // The expanded list is published on AudioService; its second track points at the bundled file.
    assertEquals("Audio540881/two.wav", AudioService.expandedPlaylist.getItem(1).uri);

    // putExtra changes load itself, so every later send of load carries the most recent max age.
    m.send(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));
    assertEquals("PLAYLIST_LOADED", m.lastAction());
    assertEquals(name, m.last().getStringExtra(EXTRA + "PLAYLIST_ID"));
    assertEquals("FRESH", m.storedStatus());
    assertEquals("Audio540881/two.wav", AudioService.loadedPlaylist.getItem(1).uri);

    // After 20 ms the file is older than the 10 ms max age, so the load reports it STALE rather
    // than loading it.
    Thread.sleep(20);
    m.send(load.putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
    assertEquals("PLAYLIST_NOT_LOADED", m.lastAction());
    assertEquals("STALE", m.last().getStringExtra(EXTRA + "STATUS"));

    // Hands the loaded list back so SAVE has a playlist to write to another file.
    setPlaylist.accept(AudioService.loadedPlaylist);
    m.send(m.intent("SAVE").putExtra(EXTRA + "FILENAME", "copy.json"));
    assertEquals("PLAYLIST_SAVED", m.lastAction());
    assertEquals("SAVED", m.storedStatus());

    // A CANCEL reaches a LOAD waiting for the worker, which then reports it cancelled.
    m.pauseWorker();
    m.start(m.intent("LOAD").putExtra(EXTRA + "FILENAME", "copy.json"));
    m.start(m.intent("CANCEL"));
    m.resumeWorker();
    // CANCEL was handled by onStartCommand before the worker reached the LOAD, so the LOAD ends in
    // an ERROR broadcast.
    m.finish();
    assertEquals("ERROR", m.lastAction());
    assertEquals("CANCELLED_LOADING", m.last().getStringExtra(EXTRA + "STATUS"));
    assertEquals("CANCELLED_LOADING", m.storedStatus());
  }

  @Test
  public void aFileWithoutAPlaylistIsALoadErrorAndAnEarlyCancelEndsAnExpandOnce()
      throws Exception {
    ManagerDriver m = new ManagerDriver(manager, name);
    // The file exists but is not a playlist, which gives ERROR_LOADING rather than NOT_FOUND.
    try (OutputStream out = m.context().openFileOutput("bad.json", Context.MODE_PRIVATE)) {
      out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
    }
    m.send(m.intent("LOAD").putExtra(EXTRA + "FILENAME", "bad.json"));
    assertEquals("PLAYLIST_NOT_LOADED", m.lastAction());
    assertEquals("ERROR_LOADING", m.last().getStringExtra(EXTRA + "STATUS"));
    assertEquals("ERROR_LOADING", m.storedStatus());

    // A CANCEL that reaches an EXPAND waiting for the worker ends it with one error.
    setPlaylist.accept(new Playlist.PlaylistExpander(name, "Songs").build());
    m.broadcasts.clear();
    m.pauseWorker();
    // EXPAND is sent without any resource extras; only how the cancel ends it is checked.
    m.start(m.intent("EXPAND"));
    m.start(m.intent("CANCEL"));
    m.resumeWorker();
    m.finish();
    // Exactly one broadcast, so the cancelled EXPAND reports once and sends no expanded or saved
    // result.
    assertEquals(1, m.broadcasts.size());
    assertEquals("CANCELLED_EXPANDING", m.last().getStringExtra(EXTRA + "STATUS"));
    assertEquals("CANCELLED_EXPANDING", m.storedStatus());
  }
}
