package com.mivorio.dev614087.app981877;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: there is no ad network here, so the ad layouts stay empty.
 */
public final class AdHelper {
  private AdHelper() {
  }

  /** Would load an ad of the given placement into layout. */
  public static void loadAd(Activity activity, LinearLayout layout, AdTypes.AdPlacement placement) {
  }

  /** Would load the content ad into layout. */
  public static void loadContentAd(Activity activity, LinearLayout layout) {
    loadAd(activity, layout, AdTypes.AdPlacement.CONTENT);
  }

  /** Would load fresh ads where they are shown. */
  public static void refresh() {
  }
}
