/*
 * Tests the audio player services under Robolectric: a service is built, given a two-track
 * playlist, sent action intents through onStartCommand, and the main looper's clock is advanced so
 * the shadow media player prepares, plays and completes. setUp registers media info for the
 * bundled file so the shadow player knows its duration, and registers a local receiver that
 * collects every player and ringtone broadcast into one shared list. The helpers send, play and
 * elapse use the controller and service that create stores, so create must come first in each
 * test. states() empties that list, so each check on states sees only what happened since the
 * previous call.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The player services driven by the intents the screens send, on a playlist of two bundled
 * tracks (both Audio540881/one.wav), with their broadcasts collected.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

  /**
   * The package prefix that every action, broadcast and extra name in these tests is built on.
   */
  static final String P = "com.mivorio.dev614087.app981877.";
  static final String SOUNDBOARD = P + "soundboard.action.";

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Filled by the receiver registered in setUp; states() reads and clears it, while last() only
   * reads it.
   */
  private final List<Intent> broadcasts = new ArrayList<>();
  private ServiceController<? extends AudioService> controller;
  private AudioService service;
  private Playlist playlist;
  /**
   * Raised by send before each command, so every startCommand gets a new start id, as separate
   * starts would.
   */
  private int startId;

  @Before
  public void setUp() throws Exception {
    // Each openFd gives a new descriptor, so bundled tracks are told apart by where they start.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // The transform keys media info by "asset@" plus the start offset, so the service's own
    // opening of this asset must give the same offset for the shadow player to find the info
    // registered below.
    AssetFileDescriptor file = app.getAssets().openFd("Audio540881/one.wav");
    // MediaInfo(1000, 0) gives a 1000 ms duration and no preparation delay, so a track ends after
    // elapse(1000) and reaches Playing within a single idle.
    ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getFileDescriptor(),
        file.getStartOffset(), file.getLength()), new ShadowMediaPlayer.MediaInfo(1000, 0));
    file.close();
    // Both items name the same file, so they share the registered media info; only their titles
    // tell the tests which track is playing.
    playlist = new Playlist(Arrays.asList(
        new AudioItem("one.wav", "First", null, AudioItem.Type.ASSET),
        new AudioItem("one.wav", "Second", null, AudioItem.Type.ASSET)));
    // The tests expect the service to reach the asset opened above from this folder and each
    // item's file name. The id is what a PLAYLIST_ID extra is compared with.
    playlist.id = "Audio540881";
    playlist.folder = "Audio540881";
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"STATE_CHANGED", "POSITION_CHANGED",
        "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
      filter.addAction(P + "broadcast." + action);
    }
    filter.addAction(P + "SetRingtoneService.RINGTONE_SET");
    filter.addAction(P + "SetRingtoneService.ERROR");
    // Broadcasts that carry the default category still match this filter; intents with no category
    // would match either way.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  @After
  public void tearDown() {
    DataSource.reset();
  }

  /**
   * The service receives whatever playlist holds at this moment, so a test that replaces playlist
   * must do it before calling create.
   */
  private void create(Class<? extends AudioService> type) {
    controller = Robolectric.buildService(type).create();
    service = controller.get();
    service.setPlaylist(playlist);
  }

  /** Sends the action as the screens do, with the track index when it is not -1. */
  private void send(String action, int trackIndex) {
    // An explicit intent to the service's own class, so a SoundboardService subclass gets the
    // command itself.
    Intent intent = new Intent(action, null, service, service.getClass());
    if (trackIndex != -1)
      intent.putExtra(P + "extra.TRACK_INDEX", trackIndex);
    controller.withIntent(intent).startCommand(0, ++startId);
    // Idling runs what the command posted, such as preparation and its broadcasts, without
    // advancing the clock.
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void play(int trackIndex) {
    send(service.getPlayAction(), trackIndex);
  }

  private void elapse(int millis) {
    // Advancing the clock moves the shadow player's position forward and fires completion once the
    // 1000 ms duration has passed.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
  }

  /** The states broadcast so far, and clears the broadcasts. */
  private List<String> states() {
    List<String> states = new ArrayList<>();
    for (Intent intent : broadcasts) {
      if (intent.getAction().endsWith("STATE_CHANGED"))
        states.add(intent.getStringExtra(P + "extra.STATE"));
    }
    broadcasts.clear();
    return states;
  }

  private Intent last(String action) {
    // Null when no broadcast with this action has arrived, so a check on its extra then fails with
    // a NullPointerException.
    Intent found = null;
    for (Intent intent : broadcasts) {
      if (intent.getAction().equals(action))
        found = intent;
    }
    return found;
  }

  @Test
  public void playStartsTheChosenTrackBroadcastingPreparingThenPlayingWithItsTitle() {
    create(AudioService.class);
    play(1);

    // Index 1 of the playlist is the item titled "Second".
    assertEquals("Second", last(P + "broadcast.NOW_PLAYING_TEXT_CHANGED")
        .getStringExtra(P + "extra.NOW_PLAYING_TEXT"));
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
    assertEquals(1, playlist.getCurrentIndex());
    assertEquals("Second", service.getCurrentItem().title);
    assertTrue(service.isPlaying());
    // This is the duration registered for the bundled file in setUp.
    assertEquals(1000, service.getDuration());
    assertNotNull(shadowOf(service).getLastForegroundNotification());
  }

  @Test
  public void pauseHoldsThePositionForPlayToResumeAndStopReleasesTheTrack() {
    create(AudioService.class);
    play(0);
    elapse(300);
    send(service.getPauseAction(), -1);
    elapse(300);
    // The second elapse(300) ran while paused, so the position stayed at 300 ms.
    assertEquals(Arrays.asList("Preparing", "Playing", "Paused"), states());
    assertEquals(300, service.getPosition());

    play(0);
    // Only Playing is broadcast, with no Preparing, so play resumed the paused track instead of
    // loading it again.
    assertEquals(Arrays.asList("Playing"), states());
    assertEquals(300, service.getPosition());

    send(service.getStopAction(), -1);
    assertEquals(Arrays.asList("Stopped"), states());
    // The service reports a position of -1 once it has stopped.
    assertEquals(-1, service.getPosition());
    assertTrue(service.isStopped());
  }

  @Test
  public void endOfTrackMovesOnByRepeatModeAndStopsAtTheEndWithRepeatOff() {
    create(AudioService.class);
    play(0);
    // With repeat OFF, the end of the first track at 1000 ms moves on to the second, and the end
    // of the second stops playback.
    elapse(1000);
    assertEquals("Second", service.getTrackTitle());
    elapse(1000);
    assertTrue(service.isStopped());

    service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
    play(1);
    elapse(1000);
    assertEquals("Second", service.getTrackTitle());
    assertTrue(service.isPlaying());
    // Under ONE_TRACK, only the end of a track repeats it; a manual next wraps past the last track
    // to First.
    send(service.getNextAction(), -1);
    assertEquals("First", service.getTrackTitle());

    service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
    play(1);
    // Under ALL_TRACKS, the end of the last track wraps to the first.
    elapse(1000);
    assertEquals("First", service.getTrackTitle());
    assertTrue(service.isPlaying());
  }

  @Test
  public void skipAndEndOfTrackFollowTheShuffledOrder() {
    create(AudioService.class);
    // The shuffled order starts from the current track, so index 1 comes first and index 0 is the
    // only track left after it.
    playlist.setCurrentIndex(1);
    playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
    playlist.shuffle();
    play(1);
    send(service.getNextAction(), -1);
    assertEquals("First", service.getTrackTitle());
    // After First there is nothing left in the shuffled order, so with repeat OFF the end of the
    // track stops playback.
    elapse(1000);
    assertTrue(service.isStopped());
  }

  @Test
  public void rewindGoesBackToTheStartOfTheTrack() {
    create(AudioService.class);
    play(0);
    elapse(400);
    // Cleared so that last() sees only what the rewind broadcast.
    broadcasts.clear();
    send(service.getRewindAction(), -1);

    assertEquals(0, service.getPosition());
    // A default of -1 makes the check fail if the extra is missing.
    assertEquals(0, last(P + "broadcast.POSITION_CHANGED").getIntExtra(P + "extra.SEEK_POSITION", -1));
    assertTrue(service.isPlaying());
  }

  @Test
  public void aTransientFocusLossPausesUntilFocusComesBack() {
    create(AudioService.class);
    play(0);
    // The focus helper is called directly; no audio manager takes part in this test.
    service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
    assertTrue(service.isPaused());
    service.audioFocusHelper.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
    assertTrue(service.isPlaying());
  }

  @Test
  public void aMissingBundledTrackStopsWithAnError() {
    // Replaced before create so the service receives it. gone.wav was never registered, so
    // preparing it fails.
    playlist = new Playlist(Arrays.asList(new AudioItem("gone.wav", "Gone", null, AudioItem.Type.ASSET)));
    create(AudioService.class);
    play(0);

    assertEquals("Cannot play Gone", last(P + "broadcast.ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
    // Preparing is followed by Stopped, and Playing never appears.
    assertEquals(Arrays.asList("Preparing", "Stopped"), states());
  }

  @Test
  public void playWithAnotherPlaylistIdTakesTheListAManagerLoaded() {
    Playlist loaded = playlist;
    playlist = new Playlist(Arrays.asList(new AudioItem("x.wav", "X", null, AudioItem.Type.ASSET)));
    // The loaded list is handed over through the static hook, while the service itself is created
    // with the single-track list.
    AudioService.onPlaylistLoaded(loaded);
    create(AudioService.class);
    Intent intent = new Intent(service.getPlayAction(), null, service, AudioService.class);
    intent.putExtra(P + "extra.TRACK_INDEX", 1);
    intent.putExtra(P + "extra.PLAYLIST_ID", "Audio540881");
    // Started by hand rather than through send in order to add the PLAYLIST_ID extra.
    controller.withIntent(intent).startCommand(0, 1);
    shadowOf(Looper.getMainLooper()).idle();

    // Same instance, so the id in the intent made the service take the loaded list instead of its
    // own.
    assertSame(loaded, service.getPlaylist());
    assertEquals("Second", service.getTrackTitle());
    assertTrue(service.isPlaying());
  }

  @Test
  public void soundboardPlayWhilePlayingStartsTheTrackAgainFromTheStart() {
    create(SoundboardService.class);
    // Soundboard actions use their own prefix rather than getPlayAction.
    send(SOUNDBOARD + "PLAY", 0);
    elapse(500);
    send(SOUNDBOARD + "PLAY", 0);

    assertEquals(0, service.getPosition());
    // The second PLAY set the position back to 0 without a second Preparing.
    assertEquals(Arrays.asList("Preparing", "Playing"), states());
  }

  @Test
  public void soundboardPausesWhenOutputBecomesNoisy() {
    create(SoundboardService.class);
    send(SOUNDBOARD + "PLAY", 0);
    // A global broadcast rather than a local one; idling the looper then delivers it to the
    // service's receiver.
    app.sendBroadcast(new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(service.isPaused());
  }

  @Test
  public void ringtoneOfABundledTrackBecomesTheDefaultAndALiveStreamGivesAnError() throws Exception {
    ServiceController<SetRingtoneService> ringtone = Robolectric.buildService(SetRingtoneService.class).create();
    // IntentService handles its intents on a private worker looper, reached here by reflection so
    // the test can run it.
    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
    looper.setAccessible(true);
    Intent intent = new Intent(app, SetRingtoneService.class);
    intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM", playlist.getItem(0));
    intent.putExtra(P + "SetRingtoneService.AUDIO_FOLDER", "Audio540881");
    intent.putExtra(P + "SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_NOTIFICATION);
    ringtone.withIntent(intent).startCommand(0, 1);
    // A copy keeps the folder and type extras and replaces only the item, here with a live stream.
    intent = new Intent(intent);
    intent.putExtra(P + "SetRingtoneService.AUDIO_ITEM",
        new AudioItem("stream", "Live", null, AudioItem.Type.LIVE_STREAM));
    ringtone.withIntent(intent).startCommand(0, 2);
    // Runs both queued intents on the worker, in start order; idling the main looper then delivers
    // their broadcasts.
    shadowOf((Looper) looper.get(ringtone.get())).idle();
    shadowOf(Looper.getMainLooper()).idle();

    Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
    try (InputStream in = app.getContentResolver().openInputStream(sound)) {
      // The new default notification URI opens to content of the expected length.
      assertEquals(2044, in.readAllBytes().length);
    }
    // The worker handles one intent at a time, so the broadcasts arrive in start order: success
    // first, then the error.
    assertEquals(P + "SetRingtoneService.RINGTONE_SET", broadcasts.get(0).getAction());
    assertEquals(P + "SetRingtoneService.ERROR", broadcasts.get(1).getAction());
    assertNotNull(broadcasts.get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
  }
}
