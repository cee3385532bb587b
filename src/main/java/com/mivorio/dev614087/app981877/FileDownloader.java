package com.mivorio.dev614087.app981877;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

/**
 * Downloads run one at a time on the IntentService worker thread. Cancel requests arrive through
 * onStartCommand on the main thread, so the fields they share are volatile.
 */
public class FileDownloader extends IntentService {

  public FileDownloader() {
    super("FileDownloader");
  }

  /** Downloads a file.
   *
   * @param fromUri url from which to download the file.
   * @param toPath path to which the file should be downloaded. If this is a directory, the file
   *               name will be determined from the url.
   * @param acceptHeader optional "Accept" header to be sent.
   * @param unacceptableMimeTypes MIME types that should not be accepted; may be null.
   * @param overwrite if <code>false</code> and the file already exists, it is returned without
   *                  downloading.
   * @param originalIntent intent whose extras are copied into the broadcasts.
   * @return the downloaded file, or <code>null</code> if the parameters were missing or the
   *         download failed. */
  private File downloadFile(
      final String fromUri, String toPath, String acceptHeader,
      Collection<String> unacceptableMimeTypes, boolean overwrite, Intent originalIntent) {
    if (fromUri != null && toPath != null) {
      File toFile = new File(toPath);
      if (toFile.isDirectory()) {
        // The name is guessed from the URL alone; no content disposition or MIME type is passed.
        String filename = URLUtil.guessFileName(fromUri, null, null);
        if (filename == null) {
          throw new IllegalArgumentException(
              getString(R.string.unable_to_determine_filename));
        } else {
          toFile = new File(toFile, filename);
        }
      }
      // An existing file is returned without any DOWNLOADING broadcast being sent.
      if (!overwrite && toFile.exists()) {
        return toFile;
      }
      WifiManager.WifiLock wifiLock =
          ((WifiManager)getApplicationContext().getSystemService(Context.WIFI_SERVICE))
              .createWifiLock(WifiManager.WIFI_MODE_FULL, "AppMaker-FileDownloader");
      try {
        if (wifiLock != null) {
          // Because the lock is not reference counted, one release frees it however often it was
          // acquired.
          wifiLock.setReferenceCounted(false);
          try {
            // If acquiring fails, the error is logged and the download continues without the lock.
            wifiLock.acquire();
          } catch (UnsupportedOperationException e) {
            e.printStackTrace();
          }
        }
        String targetPath = toFile.getAbsolutePath();
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_DOWNLOADING);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
          // The original extras go in first, so FROM_URI and TO_PATH override any keys with the
          // same names.
          broadcastIntent.putExtras(originalIntent.getExtras());
        }
        broadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastIntent.putExtra(EXTRA_TO_PATH, targetPath);
        broadcastManager.sendBroadcast(broadcastIntent);
        progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
        DownloadUtils.download(
            fromUri, toFile, acceptHeader, unacceptableMimeTypes, progressListener);
        // The file is returned only when the download finished without an IOException. An
        // IllegalArgumentException for an unguessable name propagates to the caller.
        return toFile;
      } catch (IOException e) {
        e.printStackTrace();
        // On an IOException, an ERROR broadcast is sent and null is returned.
        sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
      } finally {
        // The isHeld check skips the release when the acquire failed.
        if (wifiLock != null && wifiLock.isHeld()) {
          wifiLock.release();
        }
      }
    }
    return null;
  }

  /** Sent from {@link FileDownloader} when progress is being made.
   *
   * <p><b>Parameters:</b>
   *
   * <p><code>fromUri</code> string identifying the URI being downloaded.
   *
   * <p><code>progressBytes</code> long indicating the progress in bytes.
   *
   * <p><code>totalBytes</code> long indicating the total number of bytes to be downloaded.
   *
   * <p>All parameters are delivered in the broadcast intent. */
  public static final String BROADCAST_PROGRESS =
      "com.mivorio.dev614087.app981877.FileDownloader.broadcast.PROGRESS";

  /** Sent from {@link FileDownloader} upon downloading file. String extra
   * {@link FileDownloader#EXTRA_TO_PATH} will be present.
   *
   * <p>All parameters are delivered in the broadcast intent. */
  public static final String BROADCAST_DOWNLOADED =
      "com.mivorio.dev614087.app981877.FileDownloader.broadcast.DOWNLOADED";

  /** Sent from {@link FileDownloader} when starting to download file.
   *
   * <p>All parameters are delivered in the broadcast intent. */
  public static final String BROADCAST_DOWNLOADING =
      "com.mivorio.dev614087.app981877.FileDownloader.broadcast.DOWNLOADING";

  /** Sent from {@link FileDownloader} when a download is cancelled.
   *
   * <p>All parameters are delivered in the broadcast intent. */
  public static final String BROADCAST_CANCELLED =
      "com.mivorio.dev614087.app981877.FileDownloader.broadcast.CANCELLED";

  /** Sent from {@link FileDownloader} when downloading file fails.
   *
   * <p>String extra {@link FileDownloader#EXTRA_ERROR_MESSAGE} describes the error. */
  public static final String BROADCAST_ERROR =
      "com.mivorio.dev614087.app981877.FileDownloader.broadcast.ERROR";

  /** Put this in an intent sent to {@link FileDownloader} to cancel the download of the URI. */
  public static final String ACTION_CANCEL =
      "com.mivorio.dev614087.app981877.FileDownloader.action.CANCEL";

  /** Long extra; cancel requests with a timestamp older than the current download's are ignored. */
  public static final String EXTRA_TIMESTAMP =
      "com.mivorio.dev614087.app981877.extra.TIMESTAMP";

  /** String extra containing the URI of the file being downloaded.
   *
   * <p>This will be present in all {@link #BROADCAST_DOWNLOADING DOWNLOADING},
   * {@link #BROADCAST_PROGRESS PROGRESS}, {@link #BROADCAST_DOWNLOADED DOWNLOADED},
   * {@link #BROADCAST_CANCELLED CANCELLED} and {@link #BROADCAST_ERROR ERROR} broadcasts. */
  public static final String EXTRA_FROM_URI =
      "com.mivorio.dev614087.app981877.extra.FROM_URI";

  /** String extra containing the path where the file is being downloaded.
   *
   * <p>This will be present in {@link #BROADCAST_DOWNLOADING DOWNLOADING} and
   * {@link #BROADCAST_DOWNLOADED DOWNLOADED} broadcasts. */
  public static final String EXTRA_TO_PATH = "com.mivorio.dev614087.app981877.extra.TO_PATH";

  public static final String EXTRA_ACCEPT_HEADER =
      "com.mivorio.dev614087.app981877.extra.ACCEPT_HEADER";

  public static final String EXTRA_UNACCEPTABLE_MIME_TYPES =
      "com.mivorio.dev614087.app981877.extra.UNACCEPTABLE_MIME_TYPES";

  public static final String EXTRA_OVERWRITE = "com.mivorio.dev614087.app981877.extra.OVERWRITE";

  public static final String EXTRA_PROGRESS_BYTES =
      "com.mivorio.dev614087.app981877.extra.PROGRESS_BYTES";

  public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev614087.app981877.extra.TOTAL_BYTES";

  /** String extra containing the error message describing the cause of the error.
   *
   * <p>This will be present in {@link #BROADCAST_ERROR ERROR} broadcasts. */
  public static final String EXTRA_ERROR_MESSAGE =
      "com.mivorio.dev614087.app981877.extra.ERROR_MESSAGE";

  LocalBroadcastManager broadcastManager;

  private volatile boolean cancelled;

  private volatile String fromUri;

  private volatile long timestamp;

  volatile DownloadProgressListener progressListener;

  private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_CANCELLED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      intent.putExtras(originalIntent.getExtras());
    }
    intent.putExtra(FileDownloader.EXTRA_FROM_URI, fromUri);
    broadcastManager.sendBroadcast(intent);
  }

  private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
    Intent errorBroadcastIntent = new Intent();
    errorBroadcastIntent.setAction(BROADCAST_ERROR);
    errorBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
    if (originalIntent != null) {
      errorBroadcastIntent.putExtras(originalIntent.getExtras());
    }
    errorBroadcastIntent.putExtra(EXTRA_FROM_URI, fromUri);
    errorBroadcastIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
    broadcastManager.sendBroadcast(errorBroadcastIntent);
  }

  /** Broadcasts download progress and reports whether the download was cancelled. */
  final class DownloadProgressListener implements DownloadUtils.ProgressListener {

    private String fromUri;

    private long totalBytes;

    volatile boolean cancelled;

    private Intent originalIntent;

    DownloadProgressListener(String fromUri, Intent originalIntent) {
      this.fromUri = fromUri;
      this.originalIntent = originalIntent;
    }

    @Override
    public final void setTotalBytes(long totalBytes) {
      this.totalBytes = totalBytes;
    }

    @Override
    public final int getBufferSize() {
      // Five percent of the total size, but never less than 2 MiB. For example, 100,000,000 bytes
      // gives 5,000,000, while 10,000,000 bytes or an unknown total of 0 gives 2,097,152.
      return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
    }

    @Override
    public final boolean onProgress(long progress) {
      if (!cancelled) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
          intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(
            EXTRA_PROGRESS_BYTES, progress);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        broadcastManager.sendBroadcast(intent);
      }
      // Once cancelled, no more progress broadcasts are sent, and every call reports the flag.
      return cancelled;
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      if (action != null && action.equals(ACTION_CANCEL)) {
        String toCancel = intent.getStringExtra(EXTRA_FROM_URI);
        long intentTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        // A timestamp of 0 on either side means unstamped and always passes. Otherwise a cancel
        // stamped 999 is ignored while the current download is stamped 1000.
        boolean timestampOK = intentTimestamp == 0 || timestamp == 0 || intentTimestamp >= timestamp;
        // A missing URI cancels whatever is running. An empty one cancels nothing, and any other
        // URI must equal the current download's.
        if (toCancel == null || (toCancel.length() > 0 && toCancel.equals(fromUri) && timestampOK)) {
          // The service flag is read by onHandleIntent after the download returns. The listener
          // flag is what stops the download while it is still running.
          cancelled = true;
          if (progressListener != null) {
            progressListener.cancelled = true;
          }
        }
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  public void onCreate() {
    super.onCreate();
    // All broadcasts stay inside this app's process.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    cancelled = true;
    if (progressListener != null) {
      progressListener.cancelled = true;
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    // A cancel request has done its work in onStartCommand; the download it cancelled sends the
    // one CANCELLED broadcast.
    if (ACTION_CANCEL.equals(intent.getAction())) {
      return;
    }
    cancelled = false;
    // These fields are stored so that onStartCommand can match cancel requests against the
    // download in progress.
    this.fromUri = intent.getStringExtra(EXTRA_FROM_URI);
    this.timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
    String toPath = intent.getStringExtra(EXTRA_TO_PATH);
    String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
    ArrayList<String> unacceptableMimeTypes =
        intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
    // If the extra is absent, an existing file is replaced.
    boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);
    if (fromUri == null || toPath == null) {
      sendErrorBroadcast(fromUri, getString(R.string.error_invalid_parameters), intent);
      return;
    }
    File toFile =
        downloadFile(
            fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
    // Cancellation is checked first, so a cancelled download reports CANCELLED rather than
    // DOWNLOADED, even when a file was returned.
    if (cancelled) {
      sendCancelledBroadcast(fromUri, intent);
      return;
    }
    if (toFile != null) {
      String normalisedToPath = toFile.getAbsolutePath();
      Intent downloadedIntent = new Intent();
      downloadedIntent.setAction(BROADCAST_DOWNLOADED);
      downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
      if (intent != null) {
        downloadedIntent.putExtras(intent.getExtras());
      }
      downloadedIntent.putExtra(EXTRA_FROM_URI, fromUri);
      downloadedIntent.putExtra(EXTRA_TO_PATH, normalisedToPath);
      broadcastManager.sendBroadcast(downloadedIntent);
    }
  }
}
