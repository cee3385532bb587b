/*
 * Builds the app's custom views directly from Robolectric attribute sets, as layout inflation
 * would, then attaches, measures or lays them out as each rule needs. Each test then checks the
 * resulting size, adapter, item offsets or color filter. A fresh, fully set-up activity supplies
 * the context, the resources and a window to attach views to.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The rules of the app's own views, each built from layout attributes as an inflater would. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {

  /**
   * JUnit makes a new test instance for every test, so each test gets its own activity, already
   * created, started and resumed.
   */
  private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

  @Test
  public void aspectRatioImageViewKeepsItsDrawableRatioWithinItsLimits() {
    AttributeSet attrs = Robolectric.buildAttributeSet()
        .addAttribute(R.attr.aspectMode, "keepWidthRatio|keepHeightRatio").build();
    AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
    view.setImageDrawable(new BitmapDrawable(activity.getResources(),
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    // The 200 by 100 drawable has a ratio of 2, so the width takes the full 400 and the height
    // follows as 400 / 2 = 200, which fits under the 300 limit.
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
    assertEquals(400, view.getMeasuredWidth());
    assertEquals(200, view.getMeasuredHeight());

    attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.aspectMode, "keepWidthRatio")
        .addAttribute(R.attr.limitAncestor, "@android:id/content")
        .addAttribute(R.attr.widthRatio, "0.5").build();
    view = new AspectRatioImageView(activity, attrs);
    view.setImageDrawable(new BitmapDrawable(activity.getResources(),
        Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888)));
    // The ancestor is never measured, so its 300 by 300 comes only from its layout params, and the
    // view can reach it by id only because addView gives it this parent.
    FrameLayout ancestor = new FrameLayout(activity);
    ancestor.setId(android.R.id.content);
    ancestor.setLayoutParams(new ViewGroup.LayoutParams(300, 300));
    ancestor.addView(view);
    view.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.AT_MOST),
        View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.AT_MOST));
    // 75 matches half of the ancestor's 300 width, which is 150, divided by the drawable's ratio
    // of 2.
    assertEquals(75, view.getMeasuredHeight());
  }

  @Test
  public void detachingRecyclerViewLetsGoOfItsAdapter() {
    FrameLayout root = new FrameLayout(activity);
    activity.setContentView(root);
    DetachingRecyclerView recycler = new DetachingRecyclerView(activity, null);
    RecyclerView.Adapter<?> adapter = new CountAdapter(3);
    recycler.setAdapter(adapter);
    // Root is already the content view, so adding the recycler attaches it to the window and
    // removing it detaches it, and the detach is when the adapter is dropped.
    root.addView(recycler);
    assertSame(adapter, recycler.getAdapter());
    root.removeView(recycler);
    assertNull(recycler.getAdapter());
  }

  @Test(expected = IllegalArgumentException.class)
  public void selectiveDividerRefusesAnotherOrientation() {
    // 7 matches neither LinearLayoutManager orientation: 0 is horizontal and 1 is vertical.
    new SelectiveDividerItemDecoration(activity, null, 7);
  }

  @Test
  public void selectiveDividerSpacesTheFirstItemAfterTheHeaderAndTheLast() {
    RecyclerView recycler = new RecyclerView(activity);
    recycler.setLayoutManager(new LinearLayoutManager(activity));
    recycler.setAdapter(new CountAdapter(4));
    SelectiveDividerItemDecoration decoration =
        new SelectiveDividerItemDecoration(activity, null, LinearLayoutManager.VERTICAL);
    recycler.addItemDecoration(decoration);
    activity.setContentView(recycler);
    // Measuring and laying out at 480 by 800 creates all four 40-pixel rows, so child 3 exists
    // below.
    recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
    recycler.layout(0, 0, 480, 800);
    int spacing = activity.getResources().getDimensionPixelOffset(R.dimen.material_padding);
    Rect offsets = new Rect();
    decoration.getItemOffsets(offsets, recycler.getChildAt(0), recycler, null);
    // Child 0 is the header and gets no spacing; child 2 is not checked.
    assertEquals(new Rect(0, 0, 0, 0), offsets);
    decoration.getItemOffsets(offsets, recycler.getChildAt(1), recycler, null);
    assertEquals(new Rect(0, spacing, 0, 0), offsets);
    // The same Rect is reused, and each call sets all four sides, as the top going back to 0 after
    // the second call shows.
    decoration.getItemOffsets(offsets, recycler.getChildAt(3), recycler, null);
    assertEquals(new Rect(0, 0, 0, spacing), offsets);
  }

  @Test
  public void tintableImageViewTintsFromItsAttributeAndItsState() {
    AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.tint, "#ff0000").build();
    TintableImageView view = new TintableImageView(activity, attrs);
    // The tint attribute alone yields a SRC_IN filter in that color.
    assertEquals(new PorterDuffColorFilter(Color.RED, PorterDuff.Mode.SRC_IN), view.getColorFilter());

    ColorStateList states = new ColorStateList(
        new int[][] {{android.R.attr.state_pressed}, {}}, new int[] {Color.BLUE, Color.GREEN});
    view.setTint(states, PorterDuff.Mode.SRC_IN);
    // With no pressed state the state list falls to its default entry, green. Pressing the view
    // switches the filter to blue, so the filter follows the drawable state.
    assertEquals(new PorterDuffColorFilter(Color.GREEN, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    view.setPressed(true);
    assertEquals(new PorterDuffColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN), view.getColorFilter());
    view.setTint(null, PorterDuff.Mode.SRC_IN);
    // A null tint removes the filter entirely.
    assertNull(view.getColorFilter());
  }

  /** Rows of plain views, as many as asked for. */
  private static final class CountAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private final int count;

    CountAdapter(int count) {
      this.count = count;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
      View row = new View(parent.getContext());
      row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 40));
      return new RecyclerView.ViewHolder(row) { };
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
      return count;
    }
  }
}
