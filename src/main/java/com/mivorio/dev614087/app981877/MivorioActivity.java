/*
 * Every screen extends this class and supplies its layout through setContentView(). onCreate then
 * finds the R.id.toolbar view, makes it the action bar, and shows Up only when isParentReachable()
 * says so. A handler posted in onCreate calls onDelayedAdLoad a second later unless onDestroy
 * removes it first, and onPostCreate reports the toolbar's colours to onToolbarSwatchReady. Up
 * leads to the first parent in getParentClassNamesArray that ParentChecker finds declared in the
 * manifest.
 */
package com.mivorio.dev614087.app981877;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The base of every screen: sets the screen's layout, installs its Toolbar as the action bar,
 * leads Up to the first reachable parent screen and calls the screen's hooks for the delayed ad
 * load and the toolbar colours.
 */
public abstract class MivorioActivity extends AppCompatActivity {
  /** Time after creation at which onDelayedAdLoad runs, so the ad does not slow the first frame. */
  private static final long AD_LOAD_DELAY_MS = 1000;

  private final Handler handler = new Handler(Looper.getMainLooper());
  private final Runnable delayedAdLoad = new Runnable() {
    @Override
    public void run() {
      onDelayedAdLoad();
    }
  };
  private Toolbar toolbar;

  /**
   * Decides whether a screen has a parent to go Up to: one of its getParentClassNamesArray()
   * classes that is an activity of this app other than the screen itself.
   */
  public static class ParentChecker {
    /**
     * style is the look of the Up arrow the screen asks for; every screen asks for "material",
     * the only one there is.
     */
    public boolean isReachable(MivorioActivity activity, String style) {
      return findParent(activity) != null;
    }

    /** The first reachable parent class name, or null when there is none. */
    static String findParent(MivorioActivity activity) {
      PackageManager packageManager = activity.getPackageManager();
      for (String className : activity.getParentClassNamesArray()) {
        // A screen that lists itself is skipped, so Up never restarts the same screen.
        if (className.equals(activity.getClass().getName())) {
          continue;
        }
        try {
          // getActivityInfo throws NameNotFoundException for a class the manifest does not
          // declare, which tests a name without starting it.
          packageManager.getActivityInfo(new ComponentName(activity, className), 0);
          return className;
        } catch (PackageManager.NameNotFoundException e) {
          // Not declared in the manifest, so try the next one
        }
      }
      return null;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before the toolbar lookup, or findViewById finds no toolbar.
    setContentView();
    if (isToolbarEnabled()) {
      toolbar = (Toolbar) findViewById(R.id.toolbar);
      setSupportActionBar(toolbar);
      // setSupportActionBar has just installed an action bar, so getSupportActionBar is not null
      // here; with the base isParentReachable the Up arrow stays hidden.
      getSupportActionBar().setDisplayHomeAsUpEnabled(isParentReachable());
    }
    // Posted on every creation, including recreation after rotation, so each instance calls
    // onDelayedAdLoad once.
    handler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MS);
  }

  @Override
  protected void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // Only now has the screen's own onCreate returned, so the views the swatch colours exist.
    if (toolbar != null) {
      // The title colour is read from the toolbar's own context, which carries any theme set on
      // the toolbar view rather than the activity's.
      onToolbarSwatchReady(ThemeUtils.getColorAttr(this, R.attr.colorPrimary),
          ThemeUtils.getColorAttr(toolbar.getContext(), android.R.attr.textColorPrimary));
    }
  }

  @Override
  protected void onDestroy() {
    // Removing the pending post keeps onDelayedAdLoad from running on a destroyed screen that
    // closes within the first second.
    handler.removeCallbacks(delayedAdLoad);
    super.onDestroy();
  }

  /** Sets the layout of the screen, which holds the R.id.toolbar Toolbar when it has one. */
  protected abstract void setContentView();

  protected void setToolbarTitle(int resId) {
    setTitle(resId);
  }

  /** Called once, a while after creation, to load the screen's ads. */
  public void onDelayedAdLoad() {
  }

  /**
   * Called after the screen's onCreate with the toolbar's background colour and the colour of its
   * title.
   */
  protected void onToolbarSwatchReady(int backgroundColor, int textColor) {
  }

  /** The base adds no menu items of its own, so addBaseItems has nothing to add. */
  protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean addBaseItems) {
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Both checks are needed: isParentReachable is what showed the arrow, and findParent can still
    // return null, in which case the base handling runs.
    if (item.getItemId() == android.R.id.home && isParentReachable()) {
      String parent = ParentChecker.findParent(this);
      if (parent != null) {
        Intent intent = new Intent().setClassName(this, parent);
        // CLEAR_TOP with SINGLE_TOP brings back a parent already in the task instead of stacking a
        // new one, and finish removes this screen.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
        return true;
      }
    }
    return super.onOptionsItemSelected(item);
  }

  /** Fully qualified class names of the screens Up may lead to, in order of preference. */
  public String[] getParentClassNamesArray() {
    // With no names findParent returns null, so a screen must override this and isParentReachable
    // for Up to work.
    return new String[0];
  }

  protected boolean isParentReachable() {
    return false;
  }

  protected boolean isDetailActivity() {
    return false;
  }

  protected boolean isToolbarEnabled() {
    return true;
  }

  /** Whether the screen colours its window itself; the base colours none. */
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /** The screen type for analytics; there is no analytics service, so nothing reads it. */
  protected String getActivityTypeForAnalytics() {
    return getClass().getSimpleName();
  }

  /** The screen title for analytics; there is no analytics service, so nothing reads it. */
  protected String getActivityTitleForAnalytics() {
    return String.valueOf(getTitle());
  }
}
