/*
 * Streams one HTTP response into a sibling ".part" file and renames it onto the target only when
 * every byte has arrived and the listener did not cancel. download checks the status and MIME type
 * before reading and announces the length. It then reads fixed-size chunks, reporting the running
 * total after each one, and the listener's answer decides whether reading goes on.
 */
package com.mivorio.dev614087.app981877;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/**
 * HTTP download of one URL into a file, with progress reports that can cancel it.
 */
final class DownloadUtils {

  /** Told the size of a download and its progress. */
  interface ProgressListener {
    /** The length the server announced, 0 when unknown. */
    void setTotalBytes(long totalBytes);

    /** Bytes read between two progress reports. */
    int getBufferSize();

    /** Returns <code>true</code> to stop the download. */
    boolean onProgress(long bytesSoFar);
  }

  private DownloadUtils() {
  }

  /** Downloads fromUri into toFile. The data goes to a ".part" file first and is renamed only when
   * complete, so a cancelled or failed download leaves no file at toFile.
   *
   * @throws IOException on a connection error, a response other than 2xx, or a response whose
   *         MIME type is in unacceptableMimeTypes. */
  static void download(
      String fromUri, File toFile, String acceptHeader,
      Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
    File partFile = new File(toFile.getPath() + ".part");
    try {
      if (acceptHeader != null) {
        connection.setRequestProperty("Accept", acceptHeader);
      }
      int code = connection.getResponseCode();
      // Any 2xx passes: 204 gives 204/100 = 2, while 304 gives 3 and throws before anything is
      // read.
      if (code / 100 != 2) {
        throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
      }
      String contentType = connection.getContentType();
      if (contentType != null && unacceptableMimeTypes != null) {
        // Parameters after ';' are dropped and case is folded, so "Text/HTML; charset=UTF-8" is
        // looked up as "text/html".
        String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
        if (unacceptableMimeTypes.contains(mimeType)) {
          throw new IOException("Unacceptable content type " + mimeType + ": " + fromUri);
        }
      }
      // An unknown length (-1) is reported as 0.
      listener.setTotalBytes(Math.max(connection.getContentLengthLong(), 0));
      byte[] buffer = new byte[listener.getBufferSize()];
      long bytesSoFar = 0;
      boolean cancelled;
      InputStream in = connection.getInputStream();
      OutputStream out = new FileOutputStream(partFile);
      try {
        int filled;
        // A chunk shorter than the buffer means the stream ended, so the loop stops. With a buffer
        // of 8192 and 20000 bytes the listener sees 8192, 16384 and 20000. When the length is an
        // exact multiple of the buffer, one last empty chunk repeats the final total.
        do {
          // Fill the whole buffer, or up to the end of the data, before reporting.
          filled = 0;
          int count;
          while (filled < buffer.length
              && (count = in.read(buffer, filled, buffer.length - filled)) >= 0) {
            filled += count;
          }
          out.write(buffer, 0, filled);
          bytesSoFar += filled;
          cancelled = listener.onProgress(bytesSoFar);
        } while (filled == buffer.length && !cancelled);
      } finally {
        out.close();
        in.close();
      }
      // A cancelled download returns normally, without an exception, and leaves toFile untouched.
      if (!cancelled && !partFile.renameTo(toFile)) {
        throw new IOException("Unable to write " + toFile);
      }
    } finally {
      // After a successful rename the part file no longer exists; on any other path this removes
      // the partial data.
      partFile.delete();
      connection.disconnect();
    }
  }
}
