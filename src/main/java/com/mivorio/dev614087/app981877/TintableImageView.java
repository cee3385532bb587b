package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.support.v7.content.res.AppCompatResources;
import android.support.v7.widget.TintTypedArray;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView implementation which can tint images.
 */
public class TintableImageView extends ImageView {
  private ColorStateList tintList;
  /**
   * SRC_IN is the default mode, so the tint color replaces the image's own colors inside its
   * opaque area.
   */
  private PorterDuff.Mode tintMode = PorterDuff.Mode.SRC_IN;

  public TintableImageView(Context context, AttributeSet attrs) {
    super(context, attrs);
    loadAttributes(context, attrs, 0);
  }

  public TintableImageView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    loadAttributes(context, attrs, defStyle);
  }

  private void applyTint() {
    if (tintList != null) {
      // Color 0 (transparent) is the fallback when no entry of the list matches the current
      // drawable state.
      final int color = tintList.getColorForState(getDrawableState(), 0);
      setColorFilter(color, tintMode);
    }
  }

  private void loadAttributes(Context context, AttributeSet attrs, int defStyle) {
    // With a null context no attributes are read, so tintList stays null and no tint is applied.
    if (context != null) {
      try {
        TintTypedArray a = TintTypedArray.obtainStyledAttributes(context, attrs,
            R.styleable.TintableImageView,
            defStyle, 0);

        // A resource reference goes through AppCompatResources, and any other value is read as a
        // literal color.
        final int attributeResourceId = a.getResourceId(R.styleable.TintableImageView_tint, 0);
        if (attributeResourceId != 0) {
          tintList = AppCompatResources.getColorStateList(context, attributeResourceId);
        } else {
          // This is null when the attribute is absent, which makes applyTint a no-op.
          tintList = a.getColorStateList(R.styleable.TintableImageView_tint);
        }
        a.recycle();
        applyTint();
      } catch (Resources.NotFoundException e) {
        // Ignore a missing tint resource
      }
    }
  }

  /**
   * Apply a tint color and mode to the image view.
   *
   * @param tintList
   *            The color to use for tinting.
   * @param tintMode
   *            The canvas color mode when drawing the tint.
   */
  public final void setTint(ColorStateList tintList, PorterDuff.Mode tintMode) {
    this.tintList = tintList;
    this.tintMode = tintMode;
    // A null list clears the filter but still stores the given mode for later tints.
    if (tintList != null) {
      final int color = tintList.getColorForState(getDrawableState(), 0);
      super.setColorFilter(color, tintMode);
      invalidate();
    } else {
      super.clearColorFilter();
    }
  }

  @Override
  protected void drawableStateChanged() {
    super.drawableStateChanged();
    // Only stateful lists are re-applied, because a non-stateful list returns the same color for
    // every state.
    if (tintList != null && tintList.isStateful()) {
      applyTint();
    }
  }
}
