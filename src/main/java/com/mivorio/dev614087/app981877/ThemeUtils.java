/*
 * Resolves attributes against a context's theme or a given theme, with helpers for a control's
 * colour when it is on and when it is off.
 */
package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.TypedValue;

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
      // Each TypedArray is recycled in a finally block, so it goes back to the pool even when
      // reading throws.
      values.recycle();
    }
  }

  /** The resource id attr refers to in the theme of context, 0 when the theme has none. */
  public static int getThemeResId(Context context, int attr) {
    TypedValue value = new TypedValue();
    // Passing true resolves references, so value.resourceId is the final resource.
    if (!context.getTheme().resolveAttribute(attr, value, true)) {
      return 0;
    }
    return value.resourceId;
  }

  /** The theme of context with the style themeResId applied over it, as a view themed so sees it. */
  public static Resources.Theme getOverlaidTheme(Context context, int themeResId) {
    Resources.Theme theme = context.getResources().newTheme();
    // Copying into a new theme first leaves the context's own theme unchanged by applyStyle.
    theme.setTo(context.getTheme());
    // true lets the overlay's values replace those already set.
    theme.applyStyle(themeResId, true);
    return theme;
  }

  /** The colour of text and icons drawn on the theme's background: its primary text colour. */
  public static int getActiveColor(Resources.Theme theme) {
    TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.textColorPrimary});
    try {
      return values.getColor(0, 0);
    } finally {
      values.recycle();
    }
  }

  /** activeColor faded by the theme's alpha for disabled controls, which marks a mode that is off. */
  public static int getInactiveColor(Resources.Theme theme, int activeColor) {
    TypedArray values = theme.obtainStyledAttributes(new int[] {android.R.attr.disabledAlpha});
    try {
      float alpha = values.getFloat(0, 0.5f);
      // Only the alpha byte is scaled and the colour bits are kept: alpha 0xFF with 0.5 gives
      // round(127.5)=128, so 0xFF112233 becomes 0x80112233.
      return (Math.round((activeColor >>> 24) * alpha) << 24) | (activeColor & 0xffffff);
    } finally {
      values.recycle();
    }
  }
}
