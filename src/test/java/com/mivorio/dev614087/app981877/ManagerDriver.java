/*
 * Runs one playlist manager IntentService the way a screen would: action intents go in through
 * onStartCommand, the service's private worker looper is run until idle, and the manager's local
 * broadcasts are collected in order. start and finish are split apart, and the worker can be
 * paused, so a test can queue several intents, such as a CANCEL behind a LOAD, before any of them
 * runs. Action, broadcast and preferences names are all built from the one prefix.
 */
package com.mivorio.dev614087.app981877;

import static org.robolectric.Shadows.shadowOf;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;

/**
 * Drives one PlaylistManager as a screen does: its action intents go through onStartCommand, its
 * worker thread is run until idle, and its local broadcasts are collected.
 */
final class ManagerDriver {

  static final String EXTRA = "com.mivorio.dev614087.app981877.PlaylistManager.extra.";

  /**
   * Ends with a dot, for example "com.mivorio.dev614087.app981877.Audio540881.PlaylistManager.";
   * action and broadcast names append to it.
   */
  final String prefix;
  final List<Intent> broadcasts = new ArrayList<>();
  private final ServiceController<? extends IntentService> controller;
  private final Looper worker;
  private int startId;

  /** @param name the screen's name, such as "Audio540881" */
  ManagerDriver(Class<? extends IntentService> manager, String name) throws Exception {
    prefix = "com.mivorio.dev614087.app981877." + name + ".PlaylistManager.";
    controller = Robolectric.buildService(manager).create();
    // IntentService keeps its worker looper private, so reflection is the only way to run that
    // looper from the test.
    Field looper = IntentService.class.getDeclaredField("mServiceLooper");
    looper.setAccessible(true);
    worker = (Looper) looper.get(controller.get());
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED",
        "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
      filter.addAction(prefix + "broadcast." + action);
    }
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    // Registered on the service's own context, the same one the manager broadcasts through.
    LocalBroadcastManager.getInstance(controller.get()).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        broadcasts.add(intent);
      }
    }, filter);
  }

  Context context() {
    return controller.get();
  }

  Intent intent(String action) {
    return new Intent(prefix + "action." + action, null, controller.get(),
        controller.get().getClass());
  }

  /** Starts the intent without running the worker. */
  void start(Intent intent) {
    controller.withIntent(intent).startCommand(0, ++startId);
  }

  /** Runs the worker until it has nothing left, then delivers the broadcasts. */
  void finish() {
    // The worker goes first so the handled intents post their broadcasts; the main looper then
    // delivers them to the receiver.
    shadowOf(worker).idle();
    shadowOf(Looper.getMainLooper()).idle();
  }

  void send(Intent intent) {
    start(intent);
    finish();
  }

  void pauseWorker() {
    // While paused, start only queues work, so an intent started later is seen by onStartCommand
    // before the earlier one runs.
    shadowOf(worker).pause();
  }

  void resumeWorker() {
    shadowOf(worker).unPause();
  }

  Intent last() {
    // Throws IndexOutOfBoundsException when nothing has been broadcast yet.
    return broadcasts.get(broadcasts.size() - 1);
  }

  /** The short name of the last broadcast, such as "PLAYLIST_LOADED". */
  String lastAction() {
    // Only meaningful for this manager's broadcasts; other actions would be cut at the wrong
    // place.
    return last().getAction().substring((prefix + "broadcast.").length());
  }

  String storedStatus() {
    // The preferences file name is the prefix without its final dot.
    return controller.get().getSharedPreferences(prefix.substring(0, prefix.length() - 1),
        Context.MODE_PRIVATE).getString("STATUS", null);
  }
}
