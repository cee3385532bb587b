package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/** A recycler view that releases its adapter when it is detached from the window. */
public class DetachingRecyclerView extends RecyclerView {

  public DetachingRecyclerView(Context context) {
    super(context);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  @Override
  public void onDetachedFromWindow() {
    super.onDetachedFromWindow();
    // Dropping the adapter unregisters this view from it, so a longer-lived adapter does not keep
    // it alive. A reattached view stays empty until an adapter is set again.
    swapAdapter(null, true);
  }
}
