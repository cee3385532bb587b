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
}
