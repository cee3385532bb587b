/*
 * Runs the app's track-info tasks against a real HTTP server on a free local port, which answers
 * each request from the pages map by path, and against Robolectric's metadata retriever shadow
 * primed with tags. Each test first sets pages or tags, then executes tasks, then idles the main
 * looper so their results reach the shared Reports recorder, and finally checks what it recorded,
 * in order. Background work runs inside execute, so a page changed between two execute calls is
 * seen only by the later task.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import com.sun.net.httpserver.HttpServer;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;

/**
 * The track info fetch tasks: the live-stream status task against a status page served on
 * 127.0.0.1, and the tag tasks on a bundled track and on the same track by URL.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTasksTest {

  /** Records what a task reports, in order. */
  static class Reports implements FetchHtmlTask.TrackCallback, AbsFetchMetadataTaskCallback {
    /**
     * One list serves both callback interfaces, so its entries have mixed types: metadata objects,
     * an error line, description text or the word failed. Tests cast or compare them by position.
     */
    final List<Object> reports = new ArrayList<>();

    @Override public void onResolved(StreamMetadata metadata) { reports.add(metadata); }
    /**
     * Joins url and code with one space, so an empty status page for base plus /empty is recorded
     * as that url followed by -3.
     */
    @Override public void onError(String url, int errorCode) { reports.add(url + " " + errorCode); }
    @Override public void onMetadataFetched(AudioMetadata metadata) { reports.add(metadata); }
    @Override public void onDescriptionFetched(String text) { reports.add(text); }
    @Override public void onFetchFailed() { reports.add("failed"); }
  }

  /**
   * Maps a request path to its response body; a path with no entry gets a 404, and tests may
   * change entries between task runs.
   */
  private final Map<String, byte[]> pages = new HashMap<>();
  private final Reports callback = new Reports();
  private HttpServer server;
  private String base;

  @Before
  public void startServer() throws IOException {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    server.createContext("/", exchange -> {
      byte[] body = pages.get(exchange.getRequestURI().getPath());
      // A length of -1 tells the server that no body follows, which covers 404s and empty pages;
      // passing 0 for an empty page would mean chunked encoding instead.
      exchange.sendResponseHeaders(body == null ? 404 : 200, body == null || body.length == 0 ? -1 : body.length);
      // Closing the response stream finishes the exchange; without it the task's request would not
      // complete.
      try (OutputStream out = exchange.getResponseBody()) {
        if (body != null) out.write(body);
      }
    });
    server.start();
    // Built from the port actually bound, which differs on every run.
    base = "http://127.0.0.1:" + server.getAddress().getPort();
    // The tasks run their background step at once; their results wait for the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  private void page(String path, String body) {
    pages.put(path, body.getBytes());
  }

  @Test
  public void statusTaskReadsTheStreamsStatusPageIntoItsFields() {
    // Only /7.html is served while the task is given the stream URL, so the status page is fetched
    // from the stream's host and not from its path.
    page("/7.html", "<html><body>5,1,12,100,4,128,Artist - Song, Live</body></html>");
    new FetchHtmlTask(callback).execute(base + "/;stream.mp3");
    shadowOf(Looper.getMainLooper()).idle();

    StreamMetadata metadata = (StreamMetadata) callback.reports.get(0);
    assertEquals("Artist - Song, Live", metadata.getSongTitle());
    // The six leading numbers land in these fields in order, and all text after the sixth comma,
    // commas included, becomes the song title, with the surrounding HTML dropped.
    assertArrayEquals(new int[] {5, 1, 12, 100, 4, 128}, new int[] {metadata.currentListeners,
        metadata.streamStatus, metadata.peakListeners, metadata.maxListeners,
        metadata.uniqueListeners, metadata.bitrate});
  }

  @Test
  public void statusPageThatFailsReportsTheStreamUrlWithTheCodeTheHelpersRemember() {
    // An empty page reports -3, while a page with no numbers and a missing page both report -1;
    // each report names the stream URL given to execute, not the status page.
    page("/7.html", "");
    new FetchHtmlTask(callback).execute(base + "/empty");
    page("/7.html", "<html><body>Server offline</body></html>");
    new FetchHtmlTask(callback).execute(base + "/unreadable");
    pages.remove("/7.html");
    new FetchHtmlTask(callback).execute(base + "/missing");
    shadowOf(Looper.getMainLooper()).idle();

    // Reports come in execute order because each background step ran at once and its result was
    // queued behind the one before.
    assertEquals(List.of(base + "/empty -3", base + "/unreadable -1", base + "/missing -1"),
        callback.reports);
  }

  /** Registers the tags of a bundled track as a device reads them. */
  private static void registerTags(DataSource source) {
    // The shadow gives these values only to a retriever whose data source equals this one, so each
    // way a task may open the track needs its own registration.
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Tone");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Test Signal");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Samples");
    ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
  }

  @Test
  public void tagTasksReadTheTagsOfABundledTrackAndOfTheSameTrackByUrl() throws IOException {
    AssetFileDescriptor file = RuntimeEnvironment.getApplication().getAssets().openFd("Audio540881/one.wav");
    // Keyed by descriptor, start offset and length, the three values that locate the asset inside
    // the packaged file.
    registerTags(DataSource.toDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength()));
    try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open("Audio540881/one.wav")) {
      // The same bytes are served over HTTP so the URL task gets a real body; its tags still come
      // from the URL registration below.
      pages.put("/one.wav", in.readAllBytes());
    }
    registerTags(DataSource.toDataSource(base + "/one.wav"));

    new FetchStreamInfoTask(callback).execute(file);
    new FetchShoutcastTask(callback).execute(base + "/one.wav");
    shadowOf(Looper.getMainLooper()).idle();

    // Two reports means each task reported its tags once and neither reported a failure.
    assertEquals(2, callback.reports.size());
    for (Object report : callback.reports) {
      AudioMetadata metadata = (AudioMetadata) report;
      assertArrayEquals(new String[] {"Tone", "Test Signal", "Samples", "2024"},
          new String[] {metadata.title, metadata.artist, metadata.album, metadata.year});
    }
  }

  @Test
  public void tagTaskReportsFailureForATrackItCannotRead() {
    String url = base + "/one.wav";
    // The retriever throws for this URL, so the task sends only onFetchFailed; no page needs
    // serving.
    ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url), new IllegalArgumentException());
    new FetchShoutcastTask(callback).execute(url);
    shadowOf(Looper.getMainLooper()).idle();

    assertEquals(List.of("failed"), callback.reports);
  }

  @Test
  public void cancelledTaskReportsNothing() {
    page("/7.html", "5,1,12,100,4,128,Song");
    FetchHtmlTask task = new FetchHtmlTask(callback);
    task.execute(base + "/");
    // The background step already ran inside execute, so cancelling now only affects the queued
    // result: a cancelled AsyncTask hands it to onCancelled instead of onPostExecute, and the
    // callback hears nothing.
    task.cancel(true);
    shadowOf(Looper.getMainLooper()).idle();

    assertTrue(callback.reports.isEmpty());
  }
}
