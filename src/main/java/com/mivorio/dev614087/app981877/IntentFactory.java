/*
 * Holds two stateless static helpers: buildUri returns its argument, and resolveUri checks for a
 * scheme and lower-cases it.
 */
package com.mivorio.dev614087.app981877;

import android.net.Uri;

/**
 * Makes the URIs that links are handed on with.
 */
public final class IntentFactory {
  private IntentFactory() {
  }

  /**
   * The uri to hand on for a link of the given kind. No kind changes the link, so uri comes back
   * as it is.
   */
  public static Uri buildUri(Uri uri, int kind) {
    return uri;
  }

  /**
   * uri with its scheme in lower case, as apps' intent filters expect it.
   *
   * @throws IllegalArgumentException when uri has no scheme, so no app could take it
   */
  public static Uri resolveUri(Uri uri) {
    if (uri.getScheme() == null) {
      throw new IllegalArgumentException("No scheme: " + uri);
    }
    return uri.normalizeScheme();
  }
}
