package com.mivorio.dev614087.app981877;

/**
 * The styleables that TintableImageView reads.
 */
final class ViewAttributes {

  private ViewAttributes() {
  }

  static final class Styleable {
    /** Index 0: the tint, a colour or a ColorStateList reference. */
    static final int[] TintableImageView = R.styleable.TintableImageView;

    private Styleable() {
    }
  }
}
