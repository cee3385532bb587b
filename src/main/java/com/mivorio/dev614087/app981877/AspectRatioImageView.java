package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

/*
 * ImageView which sizes itself to the drawable's aspect ratio, optionally limited to a fraction
 * of the size of an ancestor with a given id.
 */
public class AspectRatioImageView extends ImageView {

    /**
     * Bit 1 of the aspectMode flags attribute; when both bits are set, the image is fitted inside
     * both the width and the height limits.
     */
    private final boolean keepWidthRatio;
    private final boolean keepHeightRatio;
    private final int parentId;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs){
        this(context, attrs, 0);
    }//end constructor

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        keepWidthRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 1) == 1;
        keepHeightRatio = (a.getInt(R.styleable.AspectRatioImageView_aspectMode, 0) & 2) == 2;
        // View.NO_ID means no ancestor is looked up.
        parentId = a.getResourceId(R.styleable.AspectRatioImageView_limitAncestor, View.NO_ID);
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec){
        // Get modes and specs
        int widthModeSpec = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightModeSpec = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSpec = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSpec = View.MeasureSpec.getSize(heightMeasureSpec);

        // Make final but adjust for padding
        final int widthPadding = this.getPaddingLeft() + this.getPaddingRight();
        final int heightPadding = this.getPaddingTop() + this.getPaddingBottom();
        double width = View.MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double height =  View.MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // Find ancestor with matching id (optional)
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            // Walks up the parents until one has parentId; getParent() at the root is not a View,
            // so the loop ends there if no match is found.
            ViewParent parent = getParent();
            // The top of the hierarchy has a parent which is not a View
            while (parent instanceof View) {
                View ancestor = (View)parent;
                if (ancestor.getId() == parentId) {
                    // Limit width to expected width of ancestor
                    ViewGroup.LayoutParams parentParams = ancestor.getLayoutParams();
                    if (parentParams != null) {
                        // A LayoutParams size above 0 is a fixed pixel size. MATCH_PARENT and
                        // WRAP_CONTENT are negative, so the ancestor's last measured size is used
                        // instead, which is 0 before its first layout.
                        double parentWidth = parentParams.width > 0 ? parentParams.width : ancestor.getMeasuredWidth();
                        // Example: an ancestor 1000 px wide with widthRatio 0.5 and 20 px of
                        // padding gives a maxWidth of 480.
                        double maxWidth = parentWidth * widthRatio - widthPadding;
                        double maxHeight = parentParams.height > 0 ? parentParams.height * heightRatio - heightPadding : ancestor.getMeasuredHeight() * heightRatio - heightPadding;

                        // A limit of 0 or below, such as one from an ancestor not yet measured, is
                        // ignored rather than shrinking the view to nothing.
                        if (maxWidth > 0 && width > maxWidth)
                            width = maxWidth;
                        if (maxHeight > 0 && height > maxHeight)
                            height = maxHeight;
                    }
                    break;
                } else {
                    parent = ancestor.getParent();
                }//end else we are not at the ancestor
            }//end loop through ancestor hierarchy
        }//end if we need to find an ancestor by id

        // Find maximum scaled width and height taking into consideration view limits and aspect ratio
        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (keepWidthRatio && keepHeightRatio){
                // getIntrinsicWidth/Height return -1 when the drawable has no intrinsic size, so
                // such drawables fall through to the default measure.
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0.0d && drawableHeight > 0.0d){
                    // Calculate scale based on required extra size to match view limits
                    double widthRatio = Math.abs(width / drawableWidth);
                    double heightRatio = Math.abs(height / drawableHeight);
                    // The smaller ratio makes the image fit both limits. Example: a 400x300 space
                    // and a 200x100 drawable give ratios 2 and 3, so the scale is 2 and the result
                    // is 400x200.
                    double scale = Math.min(widthRatio, heightRatio);

                    // Scale required dimensions
                    widthSpec = (int)(drawableWidth * scale + 0.5d);
                    heightSpec = (int)(drawableHeight * scale + 0.5d);

                    // Store dimensions with padding
                    widthSpec += widthPadding;
                    heightSpec += heightPadding;

                    // Append mode
                    widthSpec = View.MeasureSpec.makeMeasureSpec(widthSpec, View.MeasureSpec.EXACTLY);
                    heightSpec = View.MeasureSpec.makeMeasureSpec(heightSpec, View.MeasureSpec.EXACTLY);

                    // Store height and width
                    super.onMeasure(widthSpec, heightSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (keepWidthRatio) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0d){
                    double drawableHeight = drawable.getIntrinsicHeight();

                    // Scale required dimensions
                    heightSpec = (int)(width * drawableHeight / drawableWidth + 0.5d);

                    // Store dimensions with padding
                    heightSpec += heightPadding;

                    // Append mode
                    heightSpec = View.MeasureSpec.makeMeasureSpec(heightSpec, View.MeasureSpec.EXACTLY);

                    // Store height and width
                    super.onMeasure(widthMeasureSpec, heightSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else if (keepHeightRatio) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0d){
                    double drawableWidth = drawable.getIntrinsicWidth();

                    // Scale required dimensions
                    widthSpec = (int)(height * drawableWidth / drawableHeight + 0.5d);

                    // Store dimensions with padding
                    widthSpec += widthPadding;

                    // Append mode
                    widthSpec = View.MeasureSpec.makeMeasureSpec(widthSpec, View.MeasureSpec.EXACTLY);

                    // Store height and width
                    super.onMeasure(widthSpec, heightMeasureSpec);
                } else
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            } else
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }//end onMeasure

}//end class AspectRatioImageView
