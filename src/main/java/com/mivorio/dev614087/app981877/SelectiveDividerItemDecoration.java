/*
 * Lays out a linear RecyclerView (vertical or horizontal) so that a themed divider line appears
 * only before items that ask for one. getItemOffsets reserves the space and onDraw paints into it,
 * and both ask shouldDrawDivider whether a given child wants a divider. The first item after the
 * header also gets a leading gap, and the last item gets a trailing gap. The divider drawable
 * comes from the theme's listDivider attribute, and the gap sizes come from the material_padding
 * dimension.
 */
package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

public class SelectiveDividerItemDecoration extends RecyclerView.ItemDecoration {

    public interface DividerAware {
        boolean showsDivider();
    }

    private Drawable divider;
    private boolean showDividerByDefault;
    private int orientation;
    private boolean hasHeader;
    private int padding;
    private int spacing;

    public SelectiveDividerItemDecoration(Context context, AttributeSet attrs, int orientation) {
        // Reads only the theme's listDivider drawable, which both offset and draw code use as the
        // line's thickness and look.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.listDivider});
        divider = a.getDrawable(0);
        a.recycle();

        // Orientation is checked after the drawable is read, so a bad value still fails the
        // constructor before any state is stored.
        if (orientation != LinearLayoutManager.VERTICAL && orientation != LinearLayoutManager.HORIZONTAL) {
            throw new IllegalArgumentException("invalid orientation");
        }
        this.orientation = orientation;
        // With a header, position 0 gets no leading gap and position 1 is treated as the first
        // real item.
        this.hasHeader = true;

        padding = context.getResources().getDimensionPixelOffset(R.dimen.material_padding);
        // Both the gap before a divider and the list-edge spacing use the same pixel size.
        spacing = padding;
    }

    /**
     * A holder that implements DividerAware decides for itself; any other holder falls back to
     * showDividerByDefault, which starts false.
     */
    private boolean shouldDrawDivider(View child, RecyclerView parent) {

        RecyclerView.ViewHolder vh = parent.getChildViewHolder(child);
        if (vh instanceof DividerAware) {
            return ((DividerAware) vh).showsDivider();
        } else {
            return showDividerByDefault;
        }
    }


    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {

        int position = parent.getChildLayoutPosition(view);
        int itemCount = parent.getAdapter().getItemCount();

        // top and bottom hold the leading and trailing spacing in either orientation
        int top = 0;
        int bottom = 0;

        // Example with a header and 5 items: position 1 gets top = spacing and position 4 gets
        // bottom = spacing. With only 2 items, position 1 is both first and last, but the else-if
        // gives it only the leading gap.
        if (position == (hasHeader ? 1 : 0)) {
            top = spacing;
        } else if (position == (parent.getAdapter().getItemCount() - 1)) {
            bottom = spacing;
        }

        // Position 0 never gets a divider, even if its holder asks for one.
        if (position > 0 && shouldDrawDivider(view, parent)) {
            if (orientation == LinearLayoutManager.VERTICAL) {
                outRect.set(0, divider.getIntrinsicHeight(), 0, 0);
                // Leading offset is the edge gap plus padding plus the divider's thickness. With
                // padding 16 and a 2px divider, position 1 gets 16 + 16 + 2 = 34 on top.
                outRect.set(0, top + padding + divider.getIntrinsicHeight(), 0, bottom);
            } else {
                outRect.set(divider.getIntrinsicWidth(), 0, 0, 0);
                outRect.set(top + padding + divider.getIntrinsicWidth(), 0, bottom, 0);
            }

        } else {
            if (orientation == LinearLayoutManager.VERTICAL) {
                // No divider here, so only the edge gaps, which are zero for middle items.
                outRect.set(0, top, 0, bottom);
            } else {
                outRect.set(top, 0, bottom, 0);
            }
        }
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        if (orientation == LinearLayoutManager.VERTICAL) {
            final int left = parent.getPaddingLeft();
            final int right = parent.getWidth() - parent.getPaddingRight();

            final int childCount = parent.getChildCount();
            final int dividerHeight = divider.getIntrinsicHeight();
            // Starts at child index 1, so the first visible child never draws a divider, whatever
            // its adapter position.
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // Aligns the line with the child's top edge less its margin, plus its rounded
                    // Y translation, so the line moves with item animations. For example, a
                    // translation of 2.6 gives 3.
                    final int top = child.getTop() - params.topMargin + (int) (child.getTranslationY() + 0.5f);
                    divider.setBounds(left, top, right, top + dividerHeight);
                    divider.draw(c);
                }
            }
        } else {
            final int top = parent.getPaddingTop();
            final int bottom = parent.getHeight() - parent.getPaddingBottom();

            final int childCount = parent.getChildCount();
            final int dividerWidth = divider.getIntrinsicWidth();
            for (int i = 1; i < childCount; i++) {
                final View child = parent.getChildAt(i);
                if (shouldDrawDivider(child, parent)) {
                    final RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();
                    // The horizontal counterpart uses the left edge, the left margin and the X
                    // translation.
                    final int left = child.getLeft() - params.leftMargin + (int) (child.getTranslationX() + 0.5f);
                    divider.setBounds(left, top, left + dividerWidth, bottom);
                    divider.draw(c);
                }
            }
        }
    }
}
