/*
 * Static helpers that judge a Uri by its scheme and shorten or reshape links for display and
 * dialling.
 */
package com.mivorio.dev614087.app981877;

import android.net.Uri;
import android.telephony.PhoneNumberUtils;

/**
 * Tells kinds of links apart and writes them for the user to read.
 */
public final class UrlUtils {
  /** Longest text formatForDisplay keeps; longer text is cut and ends in an ellipsis. */
  private static final int MAX_DISPLAY_LENGTH = 60;

  private UrlUtils() {
  }

  /** Whether uri is an Android intent link, such as intent://host/#Intent;scheme=...;end. */
  public static boolean isIntentUri(Uri uri) {
    return "intent".equalsIgnoreCase(uri.getScheme());
  }

  /** Whether a WebView can show uri itself. */
  public static boolean isLoadableInWebView(Uri uri) {
    String scheme = uri.getScheme();
    return "http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)
        || "file".equalsIgnoreCase(scheme) || "about".equalsIgnoreCase(scheme);
  }

  /** uri with its escapes decoded. */
  public static String toDisplayString(Uri uri) {
    // Decoding turns %20 into a space, so the text may no longer parse as the same uri.
    return Uri.decode(uri.toString());
  }

  /** text cut to MAX_DISPLAY_LENGTH characters. */
  public static String formatForDisplay(String text) {
    if (text.length() <= MAX_DISPLAY_LENGTH) {
      return text;
    }
    // Keeps 59 characters and adds one ellipsis character, so a 100-character text shows as
    // exactly 60.
    return text.substring(0, MAX_DISPLAY_LENGTH - 1) + "\u2026";
  }

  /** A tel: uri with the number alone, without the separators a page may write into it. */
  public static Uri toDialUri(Uri telUri) {
    // Rebuilds the uri from the scheme-specific part, so tel:555-0100 becomes tel:5550100.
    return Uri.fromParts("tel", PhoneNumberUtils.stripSeparators(telUri.getSchemeSpecificPart()), null);
  }
}
