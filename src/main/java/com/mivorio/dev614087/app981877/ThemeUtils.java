package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads values from the theme of a context.
 */
public final class ThemeUtils {
  private ThemeUtils() {
  }

  /**
   * The colour the theme of context gives attr. A colour state list gives its default colour, and
   * a missing attr gives 0.
   */
  public static int getColorAttr(Context context, int attr) {
    TypedArray values = context.obtainStyledAttributes(new int[] {attr});
    try {
      return values.getColor(0, 0);
    } finally {
      values.recycle();
    }
  }
}
