package com.mivorio.dev614087.app981877;

/**
 * The styleables that AspectRatioImageView reads.
 */
final class ViewAttrs {

    private ViewAttrs() {
    }

    static final class Styleable {
        /** Indices: 0 flags, 1 height ratio, 2 ancestor id, 3 width ratio. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
