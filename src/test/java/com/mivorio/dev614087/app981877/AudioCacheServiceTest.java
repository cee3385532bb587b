/*
 * Exercises AudioCacheService and the FileDownloader and AudioCacheSaver services it starts,
 * against an HttpServer on the loopback address. Requests go in as service intents or as direct
 * calls. runUntil then plays the system's part: it pumps the main looper, hands each startService
 * intent to a live ServiceController, building one on first use, and destroys services that
 * stopped themselves for their latest start. The recorder collects cache and downloader broadcasts
 * into heard, which count and last search. Two latches let a test hold a /slow response after its
 * first 100 bytes until it releases it.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import com.mivorio.dev614087.app981877.CacheItem.CacheState;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowService;

/**
 * The cache jobs as the screens start them (service intents and calls), against a server on
 * 127.0.0.1. Started services are run the way the system would: each start goes to the running
 * instance, and an instance that stopped itself for its latest start is destroyed.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
  /**
   * Package prefix that every action, broadcast and extra name here begins with.
   */
  private static final String P = "com.mivorio.dev614087.app981877.";
  /**
   * Body served for non-HTML paths; setUp fills it with i mod 256, so byte 300 holds 44 and a
   * reordered or cut-short file fails the comparison.
   */
  private static final byte[] AUDIO = new byte[4096];

  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Live controllers keyed by class name; once runUntil destroys a service its name is gone, and
   * the next start builds a new instance.
   */
  private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * Start id per service class; it keeps climbing across instances and lets a stopSelf id be
   * matched to the latest start.
   */
  private final Map<String, Integer> lastStartId = new HashMap<>();
  private final List<Intent> heard = new ArrayList<>();
  /**
   * Opened by a test or by tearDown to let a held /slow response send the rest of its body.
   */
  private final CountDownLatch release = new CountDownLatch(1);
  /**
   * Counted down by the server once a /slow response has flushed its first 100 bytes.
   */
  private final CountDownLatch slowStarted = new CountDownLatch(1);
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      heard.add(intent);
    }
  };
  private HttpServer server;
  private String base;
  /**
   * Created in setUp and replaced by the restart in the index test.
   */
  private AudioCacheService service;

  @Before
  public void setUp() throws Exception {
    for (int i = 0; i < AUDIO.length; i++) AUDIO[i] = (byte) i;
    // Port 0 has the system pick a free port; base is built from the bound port below.
    server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
    server.createContext("/", exchange -> {
      String path = exchange.getRequestURI().getPath();
      // Paths ending in .html get an HTML body typed text/html; all others get AUDIO typed
      // audio/mpeg.
      byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
      exchange.getResponseHeaders().set("Content-Type",
          path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
      // The full length goes out with the headers, before any byte of a held /slow body.
      exchange.sendResponseHeaders(200, body.length);
      try (OutputStream out = exchange.getResponseBody()) {
        // The first 100 bytes are flushed on their own so a /slow path can pause after them,
        // waiting up to 10 seconds on release.
        out.write(body, 0, 100);
        out.flush();
        if (path.startsWith("/slow")) {
          slowStarted.countDown();
          release.await(10, TimeUnit.SECONDS);
        }
        out.write(body, 100, body.length - 100);
      } catch (InterruptedException e) {
        throw new RuntimeException(e);
      }
    });
    // A cached pool lets a held /slow response and further requests be served at the same time.
    server.setExecutor(Executors.newCachedThreadPool());
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";

    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED",
        "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
        "AudioCache.broadcast.ERROR",
        "FileDownloader.broadcast.PROGRESS", "FileDownloader.broadcast.CANCELLED",
        "FileDownloader.broadcast.ERROR"}) {
      filter.addAction(P + action);
    }
    // With the default category in the filter, broadcasts that carry that category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);
    // Created without a start intent; the tests call its methods directly as well as sending it
    // intents.
    service = startService();
  }

  @After
  public void tearDown() {
    // Opening release first keeps no handler thread blocked on the latch at shutdown.
    release.countDown();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    for (ServiceController<? extends Service> controller : running.values()) controller.destroy();
    // Clears the process-wide map registered for each file name used here, so the next test starts
    // without them.
    for (String name : new String[] {"audio_cache.dat", "Audio540881_cache.dat", "other.dat"}) {
      AudioCacheService.registerCache(name, null);
    }
    server.stop(0);
  }

  /**
   * Records the controller under the class name so deliver sends later intents to this same
   * instance instead of building another.
   */
  private AudioCacheService startService() {
    ServiceController<AudioCacheService> controller =
        Robolectric.buildService(AudioCacheService.class).create();
    running.put(AudioCacheService.class.getName(), controller);
    return controller.get();
  }

  /**
   * Hands one started intent to the running instance of its class, creating one if none is live,
   * and calls onStartCommand with a fresh id: the third start for a class gets id 3.
   */
  private void deliver(Intent intent) {
    String name = intent.getComponent().getClassName();
    ServiceController<? extends Service> controller = running.get(name);
    if (controller == null) {
      try {
        controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class)).create();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      running.put(name, controller);
    }
    int startId = lastStartId.merge(name, 1, Integer::sum);
    controller.withIntent(intent).startCommand(0, startId);
  }

  /** Runs the main looper and the started services until done holds. */
  private void runUntil(BooleanSupplier done) throws InterruptedException {
    // Gives up after 1000 rounds of at least 5 ms each, and the final assert then fails.
    for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idle();
      Intent next;
      while ((next = shadowOf(app).getNextStartedService()) != null) deliver(next);
      // Iterates over a copy because destroyed services are removed from running inside the loop.
      for (String name : new ArrayList<>(running.keySet())) {
        ShadowService shadow = shadowOf(running.get(name).get());
        // An instance goes when its stopSelf id is 0 or equals its latest start; with starts 1 and
        // 2 a stopSelf(1) leaves it running, as the system does.
        if (shadow.isStoppedBySelf()
            && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(name))) {
          running.remove(name).destroy();
        }
      }
      Thread.sleep(5);
    }
    // A last idle lets broadcasts posted in the final round reach heard before the check.
    shadowOf(Looper.getMainLooper()).idle();
    assertTrue(done.getAsBoolean());
  }

  /**
   * Counts heard broadcasts of one action; a null key counts all of them, otherwise only those
   * whose FROM_URI extra equals key.
   */
  private int count(String action, String key) {
    int count = 0;
    for (Intent intent : heard) {
      if (intent.getAction().equals(P + action)
          && (key == null || key.equals(intent.getStringExtra(P + "extra.FROM_URI")))) {
        count++;
      }
    }
    return count;
  }

  /**
   * Returns the most recent heard broadcast of the action, or null when none arrived.
   */
  private Intent last(String action) {
    Intent found = null;
    for (Intent intent : heard) {
      if (intent.getAction().equals(P + action)) found = intent;
    }
    return found;
  }

  private Intent request(String action, String key) {
    // Explicit intent to AudioCacheService carrying the action and the URL as FROM_URI.
    Intent intent = new Intent(P + "AudioCache.action." + action, null, app, AudioCacheService.class);
    return intent.putExtra(P + "extra.FROM_URI", key);
  }

  /**
   * Starts a download and returns once DOWNLOADED has been heard for that URL.
   */
  private void download(String key) throws InterruptedException {
    app.startService(request("DOWNLOAD", key));
    runUntil(() -> count("AudioCache.broadcast.DOWNLOADED", key) > 0);
  }

  @Test
  public void downloadStoresTheFileAutoplaysOnceAndLeavesForeground() throws Exception {
    String key = base + "track.mp3";
    // The autoplay target is a broadcast PendingIntent, so counting test.PLAY broadcasts below
    // shows how often it fired.
    PendingIntent play = PendingIntent.getBroadcast(app, 0, new Intent("test.PLAY"),
        PendingIntent.FLAG_IMMUTABLE);
    app.startService(request("DOWNLOAD", key).putExtra(P + "extra.AUTOPLAY", true)
        .putExtra(P + "extra.AUTOPLAY_INTENT", play));
    runUntil(() -> count("AudioCache.broadcast.DOWNLOADED", key) > 0);

    // The stored file must match all 4096 served bytes and lie under the cache directory.
    assertArrayEquals(AUDIO, Files.readAllBytes(new File(service.getFilePath(key)).toPath()));
    assertTrue(service.getFilePath(key).startsWith(service.getCacheDirectory()));
    assertTrue(service.isAvailable(key));
    assertEquals(CacheState.DOWNLOADED, service.getItem(key).state);
    // The last PROGRESS broadcast reports the full 4096 bytes.
    assertEquals(AUDIO.length, last("FileDownloader.broadcast.PROGRESS").getLongExtra(P + "extra.PROGRESS_BYTES", 0));
    long plays = shadowOf(app).getBroadcastIntents().stream()
        .filter(intent -> "test.PLAY".equals(intent.getAction())).count();
    assertEquals(1, plays);
    assertTrue(shadowOf(service).isForegroundStopped());

    // A second request finds the file in the cache and starts nothing.
    app.startService(request("DOWNLOAD", key));
    runUntil(() -> count("AudioCache.broadcast.ALREADY_IN_CACHE", key) == 1);
    // A cache hit leaves the entry READY rather than DOWNLOADED, and no second DOWNLOADED is sent.
    assertEquals(CacheState.READY, service.getItem(key).state);
    assertEquals(1, count("AudioCache.broadcast.DOWNLOADED", key));
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void noNetworkStartsNoDownload() throws Exception {
    ConnectivityManager manager =
        (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo online = manager.getActiveNetworkInfo();
    // With no active network the direct call returns false and queues no start; the earlier
    // network info is restored afterwards.
    shadowOf(manager).setActiveNetworkInfo(null);
    assertFalse(service.download(base + "offline.mp3"));
    assertEquals(null, shadowOf(app).getNextStartedService());
    shadowOf(manager).setActiveNetworkInfo(online);

    // The refused request holds no foreground slot.
    download(base + "online.mp3");
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void cancelStopsTheRunningDownloadOnlyAndOnce() throws Exception {
    String slow = base + "slow.mp3";
    String next = base + "next.mp3";
    // Both downloads are accepted; the wait ends once the server holds /slow after 100 bytes and
    // its entry is DOWNLOADING, so the cancel reaches a running transfer.
    assertTrue(service.download(slow));
    assertTrue(service.download(next));
    runUntil(() -> slowStarted.getCount() == 0
        && service.getItem(slow).state == CacheState.DOWNLOADING);

    service.cancelDownload(slow);
    // The cancel intent must be delivered before the slow body is released.
    runUntil(() -> shadowOf(app).peekNextStartedService() == null);
    release.countDown();
    // Ends once next is downloaded and the downloader has stopped for its latest start and been
    // destroyed.
    runUntil(() -> count("AudioCache.broadcast.DOWNLOADED", next) == 1
        && !running.containsKey(FileDownloader.class.getName()));

    assertEquals(1, count("FileDownloader.broadcast.CANCELLED", slow));
    assertEquals(0, count("FileDownloader.broadcast.ERROR", null));
    assertEquals(CacheState.CANCELLED, service.getItem(slow).state);
    assertFalse(service.isAvailable(slow));
    // Only next's file is left in the directory, so the cancelled transfer left no file behind.
    assertEquals(1, new File(service.getCacheDirectory()).list().length);
    assertTrue(new File(service.getFilePath(next)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void htmlIsRejectedAndLeavesNoFile() throws Exception {
    String key = base + "page.html";
    app.startService(request("DOWNLOAD", key));
    runUntil(() -> count("AudioCache.broadcast.ERROR", null) == 1);

    // The downloader's own error names the rejected content type, while the cache reports ERROR
    // for the entry.
    Intent error = last("FileDownloader.broadcast.ERROR");
    assertTrue(error.getStringExtra(P + "extra.ERROR_MESSAGE").contains("text/html"));
    assertEquals(CacheState.ERROR, service.getItem(key).state);
    assertEquals(0, new File(service.getCacheDirectory()).list().length);
    assertTrue(shadowOf(service).isForegroundStopped());
  }

  @Test
  public void deleteRemovesTheFileAndResetsTheEntry() throws Exception {
    String key = base + "gone.mp3";
    download(key);
    // Taken before the delete so the file can be checked after the entry is reset.
    String path = service.getFilePath(key);

    app.startService(request("DELETE", key));
    runUntil(() -> count("AudioCache.broadcast.DELETED", key) == 1);
    assertFalse(new File(path).exists());
    assertFalse(service.isAvailable(key));
    assertEquals(CacheState.READY, service.getItem(key).state);
  }

  @Test
  public void indexSurvivesARestartAndTakesInAScreensOwnFile() throws Exception {
    String key = base + "kept.mp3";
    // Makes audio_cache.dat the current index so the download is recorded there, and the wait
    // below lasts until that file exists.
    service.setCurrentFile("audio_cache.dat");
    download(key);
    File index = app.getFileStreamPath("audio_cache.dat");
    runUntil(index::exists);

    // A screen's own cache file from before, with one entry.
    AudioCacheMap old = new AudioCacheMap(4, null);
    old.setStatus(base + "old.mp3", CacheState.PAUSED);
    old.setSize(base + "old.mp3", 1234);
    old.save(app.getFileStreamPath("Audio540881_cache.dat"));

    // Restart: the old service saves what it has, then the process forgets its maps.
    running.remove(AudioCacheService.class.getName()).destroy();
    // Waits until every started intent is delivered and AudioCacheSaver has stopped and been
    // destroyed, so the save is finished before the maps are dropped.
    runUntil(() -> shadowOf(app).peekNextStartedService() == null
        && !running.containsKey(AudioCacheSaver.class.getName()));
    AudioCacheService.registerCache("audio_cache.dat", null);
    service = startService();
    service.setCurrentFile("audio_cache.dat");
    // The status set after the restart must hold and the earlier file must still be found, which
    // shows the index was read back from disk.
    service.setStatus(key, CacheState.PLAYING);
    runUntil(() -> service.isAvailable(key));
    assertEquals(CacheState.PLAYING, service.getItem(key).state);
    assertTrue(new File(service.getFilePath(key)).exists());

    // The old file's entry must arrive with its size 1234 and PAUSED state and the old file must
    // be deleted, while the existing entry stays available.
    service.mergeAndDelete("Audio540881_cache.dat");
    runUntil(() -> service.hasEntry(base + "old.mp3")
        && !app.getFileStreamPath("Audio540881_cache.dat").exists());
    assertEquals(1234, service.getItem(base + "old.mp3").size);
    assertEquals(CacheState.PAUSED, service.getItem(base + "old.mp3").state);
    assertTrue(service.isAvailable(key));
  }

  @Test
  public void downloadForAnotherCacheFileIsWrittenIntoThatFile() throws Exception {
    String key = base + "slow.mp3";
    // other.dat is current when the download starts; audio_cache.dat becomes current while the
    // server holds the body.
    service.setCurrentFile("other.dat");
    assertTrue(service.download(key));
    runUntil(() -> slowStarted.getCount() == 0);
    service.setCurrentFile("audio_cache.dat");
    release.countDown();
    runUntil(() -> count("AudioCache.broadcast.DOWNLOADED", key) == 1);

    // The finished entry lands in the map that was current at the start, both in memory and in the
    // saved other.dat, and not in audio_cache.dat.
    assertFalse(service.hasEntry(key));
    assertTrue(AudioCacheService.getCache("other.dat").isAvailable(key));
    AudioCacheMap saved = AudioCacheMap.load(app.getFileStreamPath("other.dat"));
    assertTrue(saved.isAvailable(key));
    assertTrue(new File(saved.getFilePath(key)).exists());
    assertTrue(shadowOf(service).isForegroundStopped());
  }
}
