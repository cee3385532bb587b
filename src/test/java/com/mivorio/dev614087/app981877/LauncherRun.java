/*
 * Starts the launcher through the package's own launch intent, then prints the launched class, the
 * action bar title and each list row to standard output; it asserts nothing.
 */
package com.mivorio.dev614087.app981877;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app at its launcher, as a home screen would, and prints what the launcher shows.
 * Not part of the test suite; run it with mvn -q test -Dtest=LauncherRun.
 */
@RunWith(RobolectricTestRunner.class)
public class LauncherRun {

  @Test
  public void run() {
    Context context = RuntimeEnvironment.getApplication();
    // The intent is resolved from the manifest, so the printed class is whichever activity the app
    // declares as its entry point.
    Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    Launcher launcher = Robolectric.buildActivity(Launcher.class, start).setup().get();
    System.out.println("Started " + start.getComponent().getClassName());
    System.out.println("[" + launcher.getSupportActionBar().getTitle() + "]");
    ListView list = (ListView) launcher.findViewById(R.id.list);
    for (int i = 0; i < list.getAdapter().getCount(); i++) {
      // Each row is printed through its adapter item's toString.
      System.out.println("  " + list.getAdapter().getItem(i));
    }
  }
}
