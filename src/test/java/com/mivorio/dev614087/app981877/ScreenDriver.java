/*
 * A JUnit rule that runs each test in a fixed order: start() prepares the environment, launch()
 * opens the screen through the launcher, the test runs, and close() always tears everything down
 * afterwards. start() registers the screen's tracks with ShadowMediaPlayer, serves their bytes and
 * the status page from a local HttpServer, records the app's local broadcasts and creates the
 * bound services ahead of time. run() stands in for the system's service handling: it idles the
 * main looper, hands each started-service intent to a single controller per class, and destroys an
 * unbound service once it has stopped itself for its latest start. The running, lastStartId, bound
 * and bindIntents maps hold that shared service state, and the user-action helpers call run()
 * after each step so that the screen settles before the test checks it.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;
import java.util.function.Function;
import org.junit.rules.TestRule;
import org.junit.runner.Description;
import org.junit.runners.model.Statement;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.util.DataSource;

/**
 * Runs one audio screen under Robolectric as the system would: the screen is started from its
 * launcher row; the services it binds (AudioService, AudioCacheService) are created once and
 * handed to its connections; every service it starts, directly or through a PendingIntent, gets
 * the intent in one running instance, and an instance that is not bound and stopped itself for its
 * latest start is destroyed. The screen's tracks (its
 * R.array.&lt;Screen&gt;_track_files) are registered with ShadowMediaPlayer, their network
 * addresses and the stream status page /7.html are served on 127.0.0.1:8765, AsyncTasks run at
 * once, and the app's local broadcasts are collected. As a test's rule it does this before each
 * test, hands the test each screen it launches, and closes after it; it also holds the steps and
 * checks that the screens' tests share.
 */
final class ScreenDriver<A extends Activity> implements TestRule, AutoCloseable {
  /**
   * The prefix is put in front of the broadcast actions, extra names and manager class names
   * below; for example, P + "broadcast.ERROR" is one of the actions heard.
   */
  static final String P = "com.mivorio.dev614087.app981877.";
  /** The port the screens' track arrays name. */
  static final int PORT = 8765;
  /** Each track's length in ms, as ShadowMediaPlayer gives it. */
  static final int DURATION = 10000;
  /** The status page served for the live streams, song title "Test Song". */
  static final String STATUS_PAGE = "<html><body>3,1,10,100,2,128,Test Song</body></html>";

  /**
   * Every service start and bind is read from this application's shadow, whichever context made
   * it.
   */
  final Application app = RuntimeEnvironment.getApplication();
  /**
   * The screen is found in the launcher's list by this class's full name, and it is built from the
   * same class again on a relaunch.
   */
  final Class<A> screenClass;
  /**
   * The simple name keys the per-screen resources: the "<name>_track_files" array, the
   * "<name>.PlaylistManager.broadcast.*" actions, the "<name>_cache.dat" cache and the
   * "<name>_PlaylistManager" class.
   */
  final String name;
  /** Bodies served by path; any other path answers 404. */
  final Map<String, byte[]> pages = new ConcurrentHashMap<>();
  /** The local broadcasts heard, oldest first. */
  final List<Intent> broadcasts = new ArrayList<>();
  /**
   * Each entry is either an http URL, which is served by the local server, or a path inside the
   * app's assets.
   */
  String[] trackFiles;
  /**
   * The controller is null until launch() runs, which is why close() checks it; relaunch and
   * stopBeforeTheServicesConnect replace it.
   */
  ActivityController<A> controller;
  A screen;
  /**
   * This callback is called with every new screen instance before run(), so a test holds the
   * current screen before its services settle.
   */
  private final Consumer<A> launched;

  /**
   * The map is keyed by class name and holds one controller per service class, so repeated starts
   * reach the same instance, as the system does, until run() destroys it.
   */
  private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
  /**
   * The per-class start id counts up on each start and is not reset when the service is destroyed;
   * for example, the third start of a class gets id 3, even if a new instance handles it.
   */
  private final Map<String, Integer> lastStartId = new HashMap<>();
  /**
   * Classes created by bindable() stay alive for the whole test, and run() never destroys them.
   */
  private final Set<String> bound = new HashSet<>();
  /**
   * FilterComparison ignores extras, so any start intent with the same action and component as a
   * bind intent is dropped by run().
   */
  private final Set<Intent.FilterComparison> bindIntents = new HashSet<>();
  /**
   * The map is read on server threads, which is why it is concurrent; a path must be held before
   * it is requested.
   */
  private final Map<String, CountDownLatch> held = new ConcurrentHashMap<>();
  /**
   * The server threads update this map while the test thread reads it.
   */
  private final Map<String, Integer> requests = new ConcurrentHashMap<>();
  private HttpServer server;
  private FileLock portLock;
  /**
   * A cached pool lets a request held by hold() wait without blocking other requests.
   */
  private final ExecutorService executor = Executors.newCachedThreadPool();
  /**
   * The receiver appends every matching local broadcast in the order it is delivered; the list is
   * never cleared within a test, so counts add up across relaunches.
   */
  private final BroadcastReceiver recorder = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      broadcasts.add(intent);
    }
  };

  /** A driver of the screen, for a test that reaches the screen through the driver alone. */
  ScreenDriver(Class<A> screenClass) {
    // The callback does nothing, so the screen is reached only through the screen field and the
    // return values.
    this(screenClass, launched -> { });
  }

  /** A driver of the screen that hands each screen it launches or recreates to launched. */
  ScreenDriver(Class<A> screenClass, Consumer<A> launched) {
    this.screenClass = screenClass;
    this.launched = launched;
    name = screenClass.getSimpleName();
  }

  @Override
  public Statement apply(Statement test, Description description) {
    // close() runs in finally, so the server, its port lock and the static state are released even
    // when launch() or the test throws.
    return new Statement() {
      @Override
      public void evaluate() throws Throwable {
        start();
        try {
          launch();
          test.evaluate();
        } finally {
          close();
        }
      }
    };
  }

  /** Registers the tracks, starts the server, hears the broadcasts and readies the bound services. */
  private void start() throws Exception {
    // AsyncTask background work runs at once on the calling thread, so its results are posted
    // before run() next idles the main looper.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    // If the array is missing, getIdentifier returns 0 and getStringArray throws, so every screen
    // needs the array.
    trackFiles = app.getResources().getStringArray(
        app.getResources().getIdentifier(name + "_track_files", "array", app.getPackageName()));
    // This stays null until the first bundled track has been read; only that one file is read.
    byte[] firstAsset = null;
    // An asset's data source is keyed by its offset alone, so the descriptor opened by source()
    // and the one the app opens for the same asset map to the same media info.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    for (String file : trackFiles) {
      // Each track reports DURATION with no prepare delay, so a prepare finishes when the looper
      // is next idled.
      ShadowMediaPlayer.addMediaInfo(source(file), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
      if (firstAsset == null && !file.startsWith("http")) {
        try (InputStream in = app.getAssets().open(file)) {
          firstAsset = in.readAllBytes();
        }
      }
    }
    // A network track is served as the first bundled track's file.
    for (String file : trackFiles) {
      if (file.startsWith("http") && firstAsset != null) pages.put(new URL(file).getPath(), firstAsset);
    }
    pages.put("/7.html", STATUS_PAGE.getBytes("UTF-8"));
    // serve() may block while another run holds the port lock.
    server = serve();

    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"broadcast.STATE_CHANGED", "broadcast.POSITION_CHANGED",
        "broadcast.NOW_PLAYING_TEXT_CHANGED", "broadcast.TRACK_CHANGED", "broadcast.ERROR",
        "SetRingtoneService.RINGTONE_SET", "SetRingtoneService.ERROR",
        "AudioCache.broadcast.STATUS_CHANGE", "AudioCache.broadcast.DOWNLOADED",
        "AudioCache.broadcast.ALREADY_IN_CACHE", "AudioCache.broadcast.DELETED",
        "AudioCache.broadcast.ERROR", "FileDownloader.broadcast.DOWNLOADING",
        "FileDownloader.broadcast.CANCELLED", "FileDownloader.broadcast.ERROR"}) {
      // The action is the shared prefix plus the service's action, for example P +
      // "AudioCache.broadcast.DOWNLOADED".
      filter.addAction(P + action);
    }
    for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
        "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      // These are the screen's own playlist manager's actions, for example P + name +
      // ".PlaylistManager.broadcast.PLAYLIST_SAVED".
      filter.addAction(P + name + ".PlaylistManager.broadcast." + action);
    }
    // A filter matches an intent only if it lists every category the intent carries, so this lets
    // broadcasts with CATEGORY_DEFAULT through; broadcasts with no category still match.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(recorder, filter);

    // AudioService is handed to connections that bind it with its start action.
    bindable(AudioService.class, P + "audio.action.START");
    // The cast passes an array with one null action; an uncast null would pass a null array, and
    // the loop in bindable() would throw.
    bindable(AudioCacheService.class, (String) null);
    // A downloaded track plays from its file in the cache.
    for (String file : trackFiles) {
      // A network track, once downloaded, is played from its path in the cache, so that path gets
      // the same media info as the URL.
      if (file.startsWith("http")) ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
          AudioCacheMap.EMPTY.createFilePath(file)), new ShadowMediaPlayer.MediaInfo(DURATION, 0));
    }
  }

  /** What ShadowMediaPlayer and ShadowMediaMetadataRetriever know a track file by. */
  DataSource source(String file) throws IOException {
    // A URL is known by the URL itself.
    if (file.startsWith("http")) return DataSource.toDataSource(file);
    // The descriptor is closed right away, because the key set up in start() depends only on the
    // asset's offset.
    try (AssetFileDescriptor fd = app.getAssets().openFd(file)) {
      return DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
    }
  }

  /**
   * Creates the service now and hands it to each connection that binds it with one of the
   * actions (null for none); such a bind is not a start.
   */
  void bindable(Class<? extends Service> type, String... actions) {
    // The service is created before the screen binds it, so the binder can be registered for the
    // bind.
    ServiceController<? extends Service> service = Robolectric.buildService(type).create();
    // Keeping the controller in running lets service() return this same instance and lets close()
    // destroy it.
    running.put(type.getName(), service);
    bound.add(type.getName());
    for (String action : actions) {
      // The bind intent is explicit and names the action; for the null action it is a bare
      // explicit intent.
      Intent intent = new Intent(action, null, app, type);
      bindIntents.add(new Intent.FilterComparison(intent));
      // onBind is called once per action here, and the shadow returns that binder to every
      // bindService with an equal intent.
      shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent,
          new ComponentName(app, type), service.get().onBind(intent));
    }
  }

  /** Starts the launcher, taps the screen's row, starts the screen it opens and runs it. */
  A launch() {
    // The screen is reached as a user would reach it, from the package's launch intent.
    Intent start = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    // setup() takes the launcher through create, start, resume and visible, so its list is
    // populated.
    Launcher launcher = Robolectric.buildActivity(Launcher.class, start).setup().get();
    ListView list = (ListView) launcher.findViewById(R.id.list);
    // The row is the index of the screen's class name in R.array.launcher_screens, or -1 if it is
    // missing, which fails the assert below.
    int row = Arrays.asList(launcher.getResources().getStringArray(R.array.launcher_screens))
        .indexOf(screenClass.getName());
    assertTrue(name + " is not in the launcher", row >= 0);
    // The adapter's view is passed with the row as both its position and its id.
    list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
    // The screen is built from the intent the launcher started, so whatever the launcher put on it
    // reaches the screen.
    Intent intent = shadowOf(launcher).getNextStartedActivity();
    assertEquals(screenClass.getName(), intent.getComponent().getClassName());
    controller = Robolectric.buildActivity(screenClass, intent).setup();
    screen = controller.get();
    // The callback runs before run(), so the test's hold on the screen is set before the services
    // settle.
    launched.accept(screen);
    run();
    return screen;
  }

  /** Recreates the screen, as on a rotation, and runs it. */
  A recreate() {
    // Recreating gives a new instance, so the screen field and the callback must be updated.
    controller.recreate();
    screen = controller.get();
    launched.accept(screen);
    run();
    return screen;
  }

  /**
   * Ends the screen, has forget drop the list its playlist manager holds, and launches the screen
   * again, as a new start of the process finds it.
   */
  A relaunch(Runnable forget) {
    // The old screen is fully ended before forget runs; the services in running live on into the
    // next launch.
    controller.pause().stop().destroy();
    forget.run();
    return launch();
  }

  /**
   * Ends the screen and starts it again, but stops it before its services connect: it lets go of
   * both bindings then, binds again on its next start and runs.
   */
  void stopBeforeTheServicesConnect() {
    // The intent is read before the old controller is discarded, so the new screen gets the same
    // extras.
    Intent intent = controller.getIntent();
    controller.pause().stop().destroy();
    // The screen is stopped before the looper is idled, so its bindings are released before any
    // onServiceConnected is delivered.
    controller = Robolectric.buildActivity(screenClass, intent).create().start().stop();
    assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    // postCreate is given no saved state, as for a first start.
    controller.restart().postCreate(null).resume().visible();
    // The screen field is set again to the instance just built.
    screen = controller.get();
    launched.accept(screen);
    run();
  }

  /**
   * Stops and starts the screen while the player is paused on its list: the current time stops
   * blinking, shown, while the screen is stopped, and blinks again once it has started.
   */
  void assertBlinkStopsWithTheScreen() {
    View time = screen.findViewById(R.id.time_current);
    controller.pause().stop();
    assertEquals(View.VISIBLE, time.getVisibility());
    // A full blink interval passes while the screen is stopped, and the view must stay shown
    // throughout.
    idleFor(600);
    assertEquals(View.VISIBLE, time.getVisibility());
    controller.restart().resume();
    run();
    // The visibility is read once after the restart, and after 500 ms it must be different, which
    // means the blinking has resumed.
    int shown = time.getVisibility();
    idleFor(500);
    assertNotEquals(shown, time.getVisibility());
  }

  /** The running instance of the service, created now if none runs. */
  <S extends Service> S service(Class<S> type) {
    // If no instance is running, a new one is created but not started.
    return type.cast(controller(type.getName()).get());
  }

  /**
   * This lazily builds a controller from the class name. A missing class fails the test as an
   * AssertionError, and the new controller is kept so later starts reach it.
   */
  private ServiceController<? extends Service> controller(String className) {
    ServiceController<? extends Service> controller = running.get(className);
    if (controller == null) {
      try {
        controller = Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create();
      } catch (ClassNotFoundException e) {
        throw new AssertionError(e);
      }
      running.put(className, controller);
    }
    return controller;
  }

  /**
   * Runs the main looper and the started services until nothing is left to do: no start waiting
   * and every started service that is not bound has stopped itself for its latest start, as an
   * IntentService does once its worker has handled everything.
   */
  void run() {
    // The condition never holds, so this returns only once the screen and services have settled,
    // or throws at the round limit.
    runUntil(() -> false);
  }

  /** Runs as run() does, but returns as soon as done holds. */
  void runUntil(BooleanSupplier done) {
    // The loop runs at most 2000 rounds with a 5 ms sleep each, about 10 s in all, before it gives
    // up.
    for (int round = 0; round < 2000; round++) {
      // Posted work runs first, so any starts it makes are picked up in the same round.
      shadowOf(Looper.getMainLooper()).idle();
      if (done.getAsBoolean()) {
        // A second idle runs what the last step posted before the caller checks anything.
        shadowOf(Looper.getMainLooper()).idle();
        return;
      }
      boolean busy = false;
      Intent next;
      // All waiting starts are drained this round; each one marks the round busy.
      while ((next = shadowOf(app).getNextStartedService()) != null) {
        if (bindIntents.contains(new Intent.FilterComparison(next))) continue;
        String className = next.getComponent().getClassName();
        // merge gives the next id for the class; for example, the first start gets 1 and the
        // second gets 2.
        controller(className).withIntent(next)
            .startCommand(0, lastStartId.merge(className, 1, Integer::sum));
        busy = true;
      }
      // The keys are copied because the loop removes entries.
      for (String className : new ArrayList<>(running.keySet())) {
        if (bound.contains(className)) continue;
        ShadowService shadow = shadowOf(running.get(className).get());
        if (shadow.isStoppedBySelf()
            && (shadow.getStopSelfId() == 0 || shadow.getStopSelfId() == lastStartId.get(className))) {
          running.remove(className).destroy();
        } else {
          // A service that never stops itself keeps every round busy until the limit throws.
          busy = true;
        }
      }
      // The run has settled only when no service is busy, the looper is idle and no start is
      // waiting.
      if (!busy && shadowOf(Looper.getMainLooper()).isIdle()
          && shadowOf(app).peekNextStartedService() == null) {
        return;
      }
      try {
        // The short sleep gives server and worker threads time to post their results before the
        // next round.
        Thread.sleep(5);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
    throw new AssertionError("The screen's services did not settle");
  }

  /**
   * Serves the path's first 100 bytes and holds the rest back until the returned latch is
   * counted down, so a download stays under way.
   */
  CountDownLatch hold(String path) {
    // The latch is registered under the path before any request for it arrives, so the server sees
    // it when it answers.
    CountDownLatch release = new CountDownLatch(1);
    held.put(path, release);
    return release;
  }

  /**
   * The context menu of the list's row at the position, as a long press builds it.
   */
  List<MenuItem> contextMenu(int position) {
    ContextMenu menu = newContextMenu();
    // The row builds the menu as a long press would, through its own context-menu listener.
    row(position).createContextMenu(menu);
    return items(menu);
  }

  /** The platform's own context menu, which View.createContextMenu needs. */
  private ContextMenu newContextMenu() {
    try {
      // The platform's menu builder is made by reflection, with the screen as its context.
      return (ContextMenu) Class.forName("com.android.internal.view.menu.ContextMenuBuilder")
          .getConstructor(Context.class).newInstance(screen);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  private static List<MenuItem> items(ContextMenu menu) {
    List<MenuItem> items = new ArrayList<>();
    for (int i = 0; i < menu.size(); i++) items.add(menu.getItem(i));
    return items;
  }

  /** The groups of the row's context menu entries, in order. */
  List<Integer> contextGroups(int position) {
    List<Integer> groups = new ArrayList<>();
    for (MenuItem item : contextMenu(position)) groups.add(item.getGroupId());
    return groups;
  }

  /** The row's context menu entry of the group. */
  MenuItem contextItem(int position, int group) {
    for (MenuItem item : contextMenu(position)) {
      if (item.getGroupId() == group) return item;
    }
    // A missing group fails the test here rather than returning null.
    throw new AssertionError("Row " + position + " has no entry of group " + group);
  }

  /** Chooses the row's context menu entry of the group, as the user does, and runs the screen. */
  void chooseContextItem(int position, int group) {
    screen.onContextItemSelected(contextItem(position, group));
    run();
  }

  /**
   * Chooses the row's entry of the group from the menu the screen builds for the row, and runs the
   * screen. An entry the menu lacks (on some screens the cache entries, groups 11 to 19) is chosen
   * as the screen reads it: rowItem(group, position).
   */
  void chooseEntry(int position, int group) {
    ContextMenu menu = newContextMenu();
    ((PlaylistAdapter.ItemContextMenuListener) screen).onCreateItemContextMenu(menu, position);
    // rowItem is used only when the built menu has no entry of the group; if several entries
    // match, the last one wins.
    MenuItem chosen = rowItem(group, position);
    for (MenuItem item : items(menu)) {
      if (item.getGroupId() == group) chosen = item;
    }
    screen.onContextItemSelected(chosen);
    run();
  }

  /** A row's context menu entry as the screens read it: the group is the action, the id the row. */
  MenuItem rowItem(int group, int position) {
    // The item's id is the row position, which is how the screens read which row was chosen.
    RoboMenuItem item = new RoboMenuItem(position);
    item.setGroupId(group);
    return item;
  }

  /** Chooses rowItem(group, position), as the screen's menu hands it over, and runs the screen. */
  void rowAction(int group, int position) {
    screen.onContextItemSelected(rowItem(group, position));
    run();
  }

  /** The info dialog of the row, as chooseEntry(position, 6) opens it. */
  Dialog trackInfo(int position) {
    // Robolectric prepares a managed dialog only when it first creates it.
    screen.removeDialog(2);
    // Group 6 is the entry that opens the info dialog.
    chooseEntry(position, 6);
    return ShadowDialog.getLatestDialog();
  }

  /** The dialog's text view's text, null while the view is not shown. */
  String shownText(Dialog dialog, int id) {
    View view = dialog.findViewById(id);
    // Any visibility other than VISIBLE, whether gone or invisible, gives null.
    return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
  }

  /** The text of the latest dialog's text view. */
  String dialogText(int id) {
    return ((TextView) ShadowDialog.getLatestDialog().findViewById(id)).getText().toString();
  }

  /** Chooses the options menu item, as the user does, and runs the screen. */
  void menu(int id) {
    shadowOf(screen).clickMenuItem(id);
    run();
  }

  /** Clicks the screen's view, as the user does, and runs the screen. */
  void click(int id) {
    screen.findViewById(id).performClick();
    run();
  }

  /** Taps the list's row, as the user does, and runs the screen. */
  void tap(int position) {
    row(position).performClick();
    run();
  }

  /** Drags the seek bar to the position in ms, as the user does, and runs the screen. */
  void seek(int position) {
    SeekBar bar = (SeekBar) screen.findViewById(R.id.seekbar);
    // The listener is called directly with fromUser true, and the progress is the position in ms.
    shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, position, true);
    run();
  }

  /** Lets the time pass on the main looper. */
  void idleFor(long ms) {
    // The main looper's clock moves on, and the delayed messages due in that time run.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
  }

  /** The screen's text view's text. */
  String text(int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  String text(View parent, int id) {
    return ((TextView) parent.findViewById(id)).getText().toString();
  }

  /** The list's row at the position, laid out. */
  View row(int position) {
    RecyclerView list = (RecyclerView) screen.findViewById(R.id.recycler);
    // The list is measured and laid out at a fixed 480 by 1600 so the layout manager creates row
    // views. A row that does not fit in that space gives null.
    list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY));
    list.layout(0, 0, 480, 1600);
    return list.getLayoutManager().findViewByPosition(position);
  }

  /** How many rows the list has. */
  int itemCount() {
    return ((RecyclerView) screen.findViewById(R.id.recycler)).getAdapter().getItemCount();
  }

  AudioService player() {
    return service(AudioService.class);
  }

  /** Takes the player's list and the list it loaded away, so that it has to load one. */
  void forgetPlayerList() {
    // Both the player's list and the static loaded list are cleared, so a relaunch has nothing to
    // reuse.
    player().setPlaylist(null);
    AudioService.loadedPlaylist = null;
  }

  /** The next activity the screen started. */
  Intent started() {
    return shadowOf(screen).getNextStartedActivity();
  }

  /** The text of the next activity the screen started, its share. */
  String shared() {
    return started().getStringExtra(Intent.EXTRA_TEXT);
  }

  /** Mounts the storage and has the system refuse the app the writing of settings. */
  void refuseWriteSettings() {
    // Storage is reported as mounted, so the refusal comes from the write-settings check alone.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    writeSettings(AppOpsManager.MODE_ERRORED);
  }

  /** Confirms the dialog that asks for the writing of settings; the settings screen it opened. */
  Intent confirmWriteSettings() {
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE)
        .performClick();
    run();
    // This returns the intent the screen started for a result; allowWriteSettings() later hands
    // the result back for it.
    return shadowOf(screen).getNextStartedActivityForResult().intent;
  }

  /** Allows the writing of settings and comes back from the settings screen. */
  void allowWriteSettings(Intent settings) {
    // The mode is changed before the result arrives, so the screen's check on return sees the
    // permission allowed.
    writeSettings(AppOpsManager.MODE_ALLOWED);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);
  }

  private void writeSettings(int mode) {
    // The mode is set for this process's uid and the screen's package.
    shadowOf((AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE)).setMode(
        AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), mode);
  }

  /** The permissions the screen asked for last. */
  String[] requestedPermissions() {
    return shadowOf(screen).getLastRequestedPermission().requestedPermissions;
  }

  /** Grants the storage permission the screen asked for, as the user does, and runs the screen. */
  void grantStorage() {
    String[] storage = {Manifest.permission.WRITE_EXTERNAL_STORAGE};
    // The shadow grants the permission first, so any later check by the screen agrees with the
    // callback below.
    shadowOf(app).grantPermissions(storage);
    // The callback is given request code 1 and one granted result, matching the single permission.
    screen.onRequestPermissionsResult(1, storage, new int[] {PackageManager.PERMISSION_GRANTED});
    run();
  }

  /** Three sounds were set, and the ringtone, notification and alarm each has one. */
  void assertRingtoneNotificationAndAlarmSet() {
    // The count covers the whole test, because the broadcasts are never cleared.
    assertEquals(3, heard("RINGTONE_SET").size());
    for (int type : new int[] {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
        RingtoneManager.TYPE_ALARM}) {
      assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(screen, type));
    }
  }

  /** The list was expanded and saved the times, each broadcast by the screen's manager. */
  void assertExpandedAndSaved(int times) {
    // The counts are cumulative across the test; for example, after one refresh each is 2.
    assertEquals(times, heard("PLAYLIST_EXPANDED").size());
    assertEquals(times, heard("PLAYLIST_SAVED").size());
  }

  /** The saved list was loaded once, and the screen shows its four tracks. */
  void assertLoadedOnce() {
    assertEquals(1, heard("PLAYLIST_LOADED").size());
    // The screen's list is expected to hold four rows after the load.
    assertEquals(4, itemCount());
  }

  /** A tap on the row plays its track, whose title the screen shows. */
  void assertTapPlays(int position, String title) {
    tap(position);
    assertTrue(player().isPlaying());
    assertEquals(title, text(R.id.track_title));
  }

  /**
   * The list was expanded and saved once, and status, the screen's own manager's stored status,
   * is SAVED.
   */
  void assertSavedOnceBy(Function<ContextWrapper, PlaylistStatus> status) {
    assertExpandedAndSaved(1);
    // status is given the screen as its ContextWrapper.
    assertEquals(PlaylistStatus.SAVED, status.apply(screen));
  }

  /**
   * The sequence of a screen that runs another's jobs on its own playlist manager: the manager
   * expanded and saved its list (assertSavedOnceBy(status)); a new start, once forget has dropped
   * the list the manager holds, loads the saved list; and a tap on the row plays its track of the
   * title.
   */
  void assertOwnListSavedLoadedAndPlayed(Function<ContextWrapper, PlaylistStatus> status,
      Runnable forget, int position, String title) {
    assertSavedOnceBy(status);
    // relaunch keeps the broadcasts, so the load count checked next covers every start in the
    // test.
    relaunch(forget);
    assertLoadedOnce();
    assertTapPlays(position, title);
  }

  /**
   * With the first track playing, pause and play drive the player and swap their buttons, and
   * next and prev move the title the screen shows.
   */
  void assertPausePlayNextAndPrev() {
    click(R.id.pause);
    assertTrue(player().isPaused());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    // The blink check needs the player paused, so it runs between pause and play.
    assertBlinkStopsWithTheScreen();
    click(R.id.play);
    assertTrue(player().isPlaying());
    click(R.id.next);
    // The first track is expected to be playing, so next moves to the second title and prev
    // returns to the first.
    assertEquals("Two", text(R.id.track_title));
    click(R.id.prev);
    assertEquals("One", text(R.id.track_title));
  }

  /**
   * Audio540883's and Audio545720's controls: a tap plays the first track and the controls drive
   * the player while the title and the times follow it.
   */
  void assertTapPlaysAndTheControlsDriveThePlayer() {
    assertTapPlays(0, "One");
    // DURATION of 10000 ms is shown as "0:10".
    assertEquals("0:10", text(R.id.time_total));
    // After 2100 ms of looper time the current time reads "0:02", so the shown time is whole
    // seconds.
    idleFor(2100);
    assertEquals("0:02", text(R.id.time_current));

    assertPausePlayNextAndPrev();
    seek(5000);
    // seek(5000) passes 5000 as the progress, and the player's position is expected to be at least
    // that.
    assertTrue(player().getPosition() >= 5000);
    assertEquals("0:05", text(R.id.time_current));

    menu(R.id.stop);
    assertTrue(player().isStopped());
    // After the stop, the shown time goes back to zero.
    assertEquals("0:00", text(R.id.time_current));
  }

  /**
   * Audio540883's and Audio545720's list: expanded and saved, expanded and saved again on a
   * refresh, and loaded on a new start once forget has dropped the list the manager holds.
   */
  void assertListExpandedSavedRefreshedAndLoadedAgain(Runnable forget) {
    assertEquals(4, itemCount());
    assertExpandedAndSaved(1);
    menu(R.id.refresh);
    // The refresh adds one more expand and one more save to the counts.
    assertExpandedAndSaved(2);
    relaunch(forget);
    assertLoadedOnce();
  }

  /**
   * Audio540883's and Audio545720's stream info: a stream whose status page fails is shown by its
   * title alone, and its page is not asked for again.
   */
  void assertStreamWhosePageFailsIsNotAskedAgain() {
    // With the page removed, its request answers 404.
    pages.remove("/7.html");
    assertEquals("Live", shownText(trackInfo(3), R.id.title_text));
    // The page is served again, so only a cached failure can keep the second dialog showing just
    // the title.
    pages.put("/7.html", STATUS_PAGE.getBytes());
    Dialog dialog = trackInfo(3);
    assertEquals("Live", shownText(dialog, R.id.title_text));
    // The status line's view is expected to be hidden, so shownText gives null.
    assertNull(shownText(dialog, R.id.shoutcast_text));
  }

  /**
   * Audio540883's and Audio545720's sounds: the ringtone, notification and alarm entries set the
   * sounds once the user has allowed the writing of settings and granted the storage permission.
   */
  void assertSoundsSetThroughThePermissionSteps() {
    refuseWriteSettings();
    // The first sound entry, asked while write-settings is refused, should bring up the dialog
    // that asks for it.
    chooseEntry(0, 1);
    Intent settings = confirmWriteSettings();
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
    allowWriteSettings(settings);
    // After settings are allowed, the storage permission is expected to be the one asked for next.
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, requestedPermissions()[0]);
    grantStorage();

    chooseEntry(0, 2);
    // The second and third entries, each on a row, add to the set asked for before, three in all.
    chooseEntry(1, 3);
    assertEquals(3, heard("RINGTONE_SET").size());
  }

  /**
   * Starts the row's download and cancels it at once: the cancel goes to the downloader while the
   * download is still queued there.
   */
  void assertCancelReachesTheQueuedDownload(int position, String uri) {
    // Groups 12 and 13 are chosen one after the other with no run(), so both start intents are
    // still waiting in the shadow.
    screen.onContextItemSelected(rowItem(12, position));
    screen.onContextItemSelected(rowItem(13, position));
    // The first waiting intent, the download's start, is discarded.
    shadowOf(app).getNextStartedService();
    Intent cancel = shadowOf(app).getNextStartedService();
    assertEquals(FileDownloader.ACTION_CANCEL, cancel.getAction());
    assertEquals(uri, cancel.getStringExtra(P + "extra.FROM_URI"));
  }

  /** How many requests the server had for the path. */
  int requests(String path) {
    // Requests are counted for every path asked for, including those that answered 404.
    return requests.getOrDefault(path, 0);
  }

  /** The broadcasts heard whose action ends with the suffix, such as "STATE_CHANGED". */
  List<Intent> heard(String suffix) {
    List<Intent> found = new ArrayList<>();
    for (Intent intent : broadcasts) {
      // Matching is by suffix, so a suffix shared by two actions matches both; "ERROR", for
      // example, matches every error action heard.
      if (intent.getAction().endsWith(suffix)) found.add(intent);
    }
    return found;
  }

  private HttpServer serve() throws Exception {
    // Test runs in other checkouts on this machine take the port in turn, under a file lock.
    File lockFile = new File(System.getProperty("java.io.tmpdir"), "app981877-port-" + PORT + ".lock");
    // lock() blocks until any other holder releases the lock, and the lock is kept until close().
    portLock = FileChannel.open(lockFile.toPath(), StandardOpenOption.CREATE, StandardOpenOption.WRITE)
        .lock();
    // There are up to 601 bind attempts, 200 ms apart, about two minutes in all.
    for (int attempt = 0; ; attempt++) {
      try {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        // The one context at "/" answers every path from the pages map.
        server.createContext("/", exchange -> {
          String path = exchange.getRequestURI().getPath();
          byte[] body = pages.get(path);
          // Each request is counted before its response, whether the path is found or not.
          requests.merge(path, 1, Integer::sum);
          exchange.getResponseHeaders().set("Content-Type",
              path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/wav");
          // For a 404 a length of -1 means no body is sent; otherwise the exact length is
          // declared.
          exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
          CountDownLatch release = held.get(path);
          try (OutputStream out = exchange.getResponseBody()) {
            // A held path sends its first 100 bytes and flushes them, then waits for the latch for
            // at most 10 s before sending the rest.
            if (body != null && release != null) {
              out.write(body, 0, 100);
              out.flush();
              release.await(10, TimeUnit.SECONDS);
              out.write(body, 100, body.length - 100);
            } else if (body != null) {
              out.write(body);
            }
          } catch (IOException | InterruptedException e) {
            // The client went away, as a cancelled download does.
          }
        });
        // The handler runs on the cached pool, so a held response does not block other requests.
        server.setExecutor(executor);
        server.start();
        return server;
      } catch (BindException e) {
        // A run that does not take the lock may hold the port between its tests.
        if (attempt == 600) {
          portLock.channel().close();
          throw e;
        }
        Thread.sleep(200);
      }
    }
  }

  /**
   * Ends the screen and the services, stops the server and clears what the process keeps between
   * tests: the registered cache maps and the playlists the managers and the player hold.
   */
  @Override
  public void close() throws Exception {
    // Releasing every held latch first lets server threads blocked in await finish before the
    // server stops.
    for (CountDownLatch release : held.values()) release.countDown();
    // The controller is null if launch() never ran.
    if (controller != null) controller.pause().stop().destroy();
    // Bound services are destroyed here too, because run() never destroys them.
    for (ServiceController<? extends Service> service : running.values()) service.destroy();
    LocalBroadcastManager.getInstance(app).unregisterReceiver(recorder);
    // A delay of 0 stops the server at once, without waiting for open exchanges.
    server.stop(0);
    executor.shutdownNow();
    portLock.channel().close();
    // The reset also drops the descriptor transform set in start().
    DataSource.reset();
    // Both the shared cache and the screen's own cache are registered as null, so the next test
    // starts without either.
    AudioCacheService.registerCache("audio_cache.dat", null);
    AudioCacheService.registerCache(name + "_cache.dat", null);
    AudioService.loadedPlaylist = null;
    AudioService.expandedPlaylist = null;
    // Every static Playlist field of the screen's manager class is cleared by reflection;
    // setAccessible lets this reach private fields too.
    for (Field field : Class.forName(P + name + "_PlaylistManager").getDeclaredFields()) {
      if (Modifier.isStatic(field.getModifiers()) && field.getType() == Playlist.class) {
        field.setAccessible(true);
        field.set(null, null);
      }
    }
  }
}
