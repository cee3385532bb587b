/*
 * Checks that the manifest's launch activity is Launcher, that its list has one row for each entry
 * in launcher_screens, and that tapping a row starts the screen named by that entry, which then
 * sets up without error.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start of the app: the launcher's rows and the screens they open. */
@RunWith(RobolectricTestRunner.class)
public class LauncherTest {

  @Test
  public void launcherListsItsScreensAndATapOpensOne() {
    Context context = RuntimeEnvironment.getApplication();
    Intent start = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    assertEquals(Launcher.class.getName(), start.getComponent().getClassName());
    Launcher launcher = Robolectric.buildActivity(Launcher.class, start).setup().get();
    ListView list = (ListView) launcher.findViewById(R.id.list);
    // The array holds the class names of the screens, one for each row.
    String[] screens = launcher.getResources().getStringArray(R.array.launcher_screens);
    assertEquals(screens.length, list.getAdapter().getCount());
    // Finds the row whose entry is the Website745648 class name.
    int row = java.util.Arrays.asList(screens).indexOf(Website745648.class.getName());
    TextView view = (TextView) list.getAdapter().getView(row, null, list);
    // The row shows the screen's title string, not its class name.
    assertEquals(launcher.getString(R.string.Website745648_activity_title), view.getText().toString());

    // The row is passed as both position and id.
    list.performItemClick(view, row, row);
    Intent started = shadowOf(launcher).getNextStartedActivity();
    assertEquals(Website745648.class.getName(), started.getComponent().getClassName());
    // Running setup checks that the started screen builds without throwing.
    Robolectric.buildActivity(Website745648.class, started).setup();
  }
}
