/*
 * Finds the app's name from its application info, either through a resource id or as the loaded
 * label.
 */
package com.mivorio.dev614087.app981877;

import android.content.Context;

/**
 * App-wide values the screens fall back on.
 */
public final class ThemeHelper {
  private ThemeHelper() {
  }

  /** The string resource id of the app's name, 0 when the app has none. */
  public static int getAppNameId(Context context) {
    return context.getApplicationInfo().labelRes;
  }

  /** The app's name: the string nameId, or the app's label when nameId is 0. */
  public static String getDisplayName(Context context, int nameId) {
    if (nameId == 0) {
      // Without an id, loadLabel also covers a label written as plain text in the manifest.
      return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
    return context.getString(nameId);
  }
}
