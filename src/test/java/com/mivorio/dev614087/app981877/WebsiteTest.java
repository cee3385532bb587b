/*
 * Checks the web screen by building the activity through its full setup, taking its webView field
 * and calling the WebView, chrome and download clients it installed, just as a WebView would. The
 * shadows then show what was loaded, which activity was started, and which toast or dialog
 * appeared. The flows covered are the start page, a page chosen by extra, refresh, back, link
 * handling, error recovery, quota and location prompts, downloads and up navigation.
 */
package com.mivorio.dev614087.app981877;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.os.Looper;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** The web screen's jobs, with the WebView's calls into its clients made as a WebView makes them. */
@RunWith(RobolectricTestRunner.class)
public class WebsiteTest {
  /**
   * The bundled start page; tests compare loaded URLs against it.
   */
  private static final String START = "file:///android_asset/Website745648/index.html";

  private static Website745648 start(Intent intent) {
    // Setup runs create, start and resume, so the start page or the extra's page is already loaded
    // when a test begins.
    return Robolectric.buildActivity(Website745648.class, intent).setup().get();
  }

  @Test
  public void startPageGoesToTheWebViewAndExists() throws Exception {
    Website745648 activity = start(null);
    assertEquals(START, shadowOf(activity.webView).getLastLoadedUrl());
    // Cutting the asset prefix leaves the asset path; open throws if the page is not bundled,
    // which fails the test.
    activity.getAssets().open(START.substring("file:///android_asset/".length())).close();
    assertEquals(activity.getString(R.string.Website745648_activity_title),
        activity.getSupportActionBar().getTitle().toString());
  }

  @Test
  public void navigationPageExtraOpensTheAssetPage() {
    Intent intent = new Intent().putExtra("com.mivorio.dev614087.app981877.NAVIGATION_PAGE", "/index.html#top");
    // The extra is taken relative to the Website745648 asset folder, so /index.html#top loads
    // START with #top appended.
    assertEquals(START + "#top", shadowOf(start(intent).webView).getLastLoadedUrl());
  }

  @Test
  public void refreshLoadsTheCurrentPageNotTheBlankOne() {
    Website745648 activity = start(null);
    WebView view = activity.webView;
    WebViewClient client = shadowOf(view).getWebViewClient();
    client.onPageStarted(view, START, null);
    client.onPageStarted(view, "about:blank", null);
    view.loadUrl("about:blank");
    // The blank page is what the screen loads after a main-page error, and the last started page
    // was blank too, so refresh must reload the last real page it saw.
    shadowOf(activity).clickMenuItem(R.id.refresh);
    assertEquals(START, shadowOf(view).getLastLoadedUrl());
  }

  @Test
  public void backWalksThePageHistoryThenLeaves() {
    Website745648 activity = start(null);
    ShadowWebView view = shadowOf(activity.webView);
    view.pushEntryToHistory(START);
    view.pushEntryToHistory(START + "#two");
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // With two history entries the first back press steps back once and keeps the activity open.
    assertEquals(1, view.getGoBackInvocations());
    assertTrue(!activity.isFinishing());
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    // After stepping back only one entry remains, so the second press finishes the activity
    // without another goBack.
    assertEquals(1, view.getGoBackInvocations());
    assertTrue(activity.isFinishing());
  }

  @Test
  public void backLeavesOnceTheRenderProcessIsGone() {
    Website745648 activity = start(null);
    WebView view = activity.webView;
    shadowOf(view).pushEntryToHistory(START);
    shadowOf(view).pushEntryToHistory(START + "#two");
    // Returning true marks the lost render process as handled; back then finishes at once, even
    // with history left.
    assertTrue(shadowOf(view).getWebViewClient().onRenderProcessGone(view, null));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    assertTrue(activity.isFinishing());
  }

  @Test
  public void linksStartTheirAppOrToastWhenNoneCanTakeThem() {
    Website745648 activity = start(null);
    WebView view = activity.webView;
    WebViewClient client = shadowOf(view).getWebViewClient();
    // Makes startActivity throw when no activity matches, so each link below takes its toast path.
    shadowOf(activity.getApplication()).checkActivities(true);
    // link, action and data of the intent started, toast when no app takes it
    String[][] links = {
      {"tel:555-0100", Intent.ACTION_DIAL, "tel:5550100", activity.getString(R.string.dialer_not_available)},
      {"mailto:a@example.com", Intent.ACTION_VIEW, "mailto:a@example.com", activity.getString(R.string.no_email_clients_configured)},
      {"geo:0,0?q=park", Intent.ACTION_VIEW, "geo:0,0?q=park", activity.getString(R.string.no_app_found_to_open_map_location)},
      {"market://details?id=a.b", Intent.ACTION_VIEW, "market://details?id=a.b", activity.getString(R.string.no_app_found_to_open_market_link)},
      {"sms:555?body=hi", Intent.ACTION_SENDTO, "sms:555", activity.getString(R.string.no_app_found_to_open_url)},
      {"intent://details?id=a.b#Intent;scheme=market;end", Intent.ACTION_VIEW, "market://details?id=a.b",
        activity.getString(R.string.failed_to_open_url, "intent://details?id=a.b#Intent;scheme=market;end")},
    };
    // The table shows how links are rewritten: the dash is dropped from the phone number, an sms
    // link loses its query and uses ACTION_SENDTO, and an intent link becomes its market URI,
    // while its failure toast quotes the whole link.
    for (String[] link : links) {
      // True means the WebView does not load these links itself.
      assertTrue(client.shouldOverrideUrlLoading(view, link[0]));
      assertEquals(link[0], link[3], ShadowToast.getTextOfLatestToast());
      assertNull(shadowOf(activity).getNextStartedActivity());
    }

    ComponentName app = new ComponentName("other.app", "other.app.Handler");
    IntentFilter filter = new IntentFilter();
    for (String action : new String[] {Intent.ACTION_DIAL, Intent.ACTION_VIEW, Intent.ACTION_SENDTO}) {
      filter.addAction(action);
    }
    for (String scheme : new String[] {"tel", "mailto", "geo", "market", "sms"}) {
      filter.addDataScheme(scheme);
    }
    // Implicit starts need CATEGORY_DEFAULT, and BROWSABLE is also listed so that an intent
    // carrying it still matches this single filter.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    filter.addCategory(Intent.CATEGORY_BROWSABLE);
    ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
    packageManager.addActivityIfNotPresent(app);
    packageManager.addIntentFilterForActivity(app, filter);
    for (String[] link : links) {
      // Now each link resolves, so exactly one activity is started, with the action and data given
      // in the table.
      client.shouldOverrideUrlLoading(view, link[0]);
      Intent started = shadowOf(activity).getNextStartedActivity();
      assertEquals(link[0], link[1], started.getAction());
      assertEquals(link[0], link[2], started.getDataString());
    }
  }

  @Test
  public void failedMainPageShowsTheDialogWhoseRetryLoadsItAgain() {
    Website745648 activity = start(null);
    WebView view = activity.webView;
    WebViewClient client = shadowOf(view).getWebViewClient();
    client.onPageStarted(view, START, null);
    client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", START + "/style.css");
    // An error for a subresource of the page shows no dialog.
    assertNull(ShadowDialog.getLatestDialog());

    client.onReceivedError(view, WebViewClient.ERROR_HOST_LOOKUP, "lookup", START);
    // An error for the main page loads the blank page and shows the retry dialog.
    assertEquals("about:blank", shadowOf(view).getLastLoadedUrl());
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // The retry's reload is posted, so the looper must run before START is loaded again.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(START, shadowOf(view).getLastLoadedUrl());
  }

  @Test
  public void chromeClientDoublesTheDatabaseQuotaAndDeniesLocation() {
    WebChromeClient chrome = shadowOf(start(null).webView).getWebChromeClient();
    // One-element arrays let the lambdas below record their arguments.
    final long[] quota = {0};
    final boolean[] allowed = {true};
    chrome.onExceededDatabaseQuota(START, "db", 0, 5000, 0, newQuota -> quota[0] = newQuota);
    chrome.onGeolocationPermissionsShowPrompt(START, (origin, allow, retain) -> allowed[0] = allow);
    // An estimated size of 5000 becomes a new quota of 10000, double the estimate.
    assertEquals(10000, quota[0]);
    // Starting at true means this passes only if the prompt was answered with a deny.
    assertTrue(!allowed[0]);
  }

  @Test
  public void downloadGoesToAViewerApp() {
    Website745648 activity = start(null);
    shadowOf(activity.webView).getDownloadListener()
        .onDownloadStart("http://127.0.0.1/a.pdf", "agent", "attachment", "application/pdf", 10);
    // The download becomes a view intent carrying both the URL and its mime type.
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, started.getAction());
    assertEquals("application/pdf", started.getType());
    assertEquals("http://127.0.0.1/a.pdf", started.getDataString());
  }

  @Test
  public void upReturnsToTheLauncher() {
    Website745648 activity = start(null);
    ActionBar actionBar = activity.getSupportActionBar();
    assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    shadowOf(activity).clickMenuItem(android.R.id.home);
    Intent started = shadowOf(activity).getNextStartedActivity();
    assertEquals(Launcher.class.getName(), started.getComponent().getClassName());
    // Up starts the launcher and finishes this screen.
    assertTrue(activity.isFinishing());

    Launcher launcher = Robolectric.buildActivity(Launcher.class).setup().get();
    // The launcher itself shows no up arrow.
    assertEquals(0, launcher.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
  }
}
