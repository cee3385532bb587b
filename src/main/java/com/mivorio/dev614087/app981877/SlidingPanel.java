/*
 * Provides a LinearLayout panel that reads a fade duration from its XML attributes and loads a
 * fade animation when it is built. SavedState carries the panel's visibility through a Parcel next
 * to the superclass state. The shared listener sets the panel to GONE once an animation it is
 * attached to ends.
 */
package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

public class SlidingPanel extends LinearLayout {

    public SlidingPanel(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        // Attributes come only from the layout XML, with no default style or style resource.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SlidingPanel, 0, 0);
        // Defaults to 300 when the attribute is unset.
        duration = a.getInt(R.styleable.SlidingPanel_panelFadeDuration, 300);
        a.recycle();

        // Loaded per instance, so each panel has its own Animation object.
        fadeAnimation = AnimationUtils.loadAnimation(context, R.anim.fade);
    }

    static class SavedState extends BaseSavedState
    {
        int visibility;

        /**
         * Reads the superclass state first, then visibility, which is the same order writeToParcel
         * writes them. Changing one order without the other would mix up the fields.
         */
        private SavedState(Parcel in)
        {
            super(in);
            visibility = in.readInt();
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeInt(visibility);
        }

        /**
         * Parcelable needs this static CREATOR to rebuild SavedState and its arrays from a Parcel.
         */
        public static final Parcelable.Creator<SavedState> CREATOR =
                new Parcelable.Creator<SavedState>() {
                    @Override
                    public SavedState createFromParcel(Parcel parcel) {
                        return new SavedState(parcel);
                    }

                    @Override
                    public SavedState[] newArray(int size) {
                        return new SavedState[size];
                    }
                };
    }

    /**
     * Java runs these initializers right after super() and before the rest of the constructor, so
     * the constructor's later assignments to duration and fadeAnimation replace these values.
     */
    private int duration = 300;
    private boolean animating = false;
    private Animation fadeAnimation = null;

    Animation.AnimationListener animationListener = new Animation.AnimationListener() {
        @Override
        public final void onAnimationStart(Animation animation) { }

        @Override
        public final void onAnimationEnd(Animation animation) {
            setVisibility(View.GONE);
        }

        @Override
        public final void onAnimationRepeat(Animation animation) { }
    };
}
