/*
 * Hosts an in-app browser screen: onCreate sets up a WebView with JavaScript, storage, zoom and
 * download handling, then loads a bundled asset page named by an intent extra, a saved state, or a
 * URL from string resources. Each navigation passes through the inner UrlWebViewClient's
 * handleUrl, which sends phone, mail, map, store, video, SMS and intent links to other apps and
 * lets ordinary pages load in place, remembering the last URL. The ChromeClient turns page
 * geolocation prompts into runtime permission requests and parks the callback and origin in fields
 * until onRequestPermissionsResult answers. Page start and finish callbacks share pageLoading,
 * currentUrl and refreshItem with the options menu to show a spinner and to reload.
 */
package com.mivorio.dev614087.app981877;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website745648 extends MivorioActivity {
  /**
   * Static, so every instance of this screen shares one checker; isParentReachable asks it with
   * the key "material".
   */
  private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  /**
   * -1 means not yet set; onCreate fills it once from ThemeHelper.
   */
  int appNameId = -1;
  WebView webView;
  /**
   * Last URL whose load started, excluding about:blank, so the blank page shown after an error
   * never replaces it; refresh and the error dialog's Retry both reload it.
   */
  private String currentUrl;
  /**
   * True from onPageStarted until onPageFinished; onCreateOptionsMenu reads it because the menu
   * can be built after a load has already begun.
   */
  private boolean pageLoading = false;
  /**
   * Gates both the WebView geolocation setting in onCreate and the prompt handling in
   * ChromeClient; while false, every page prompt is denied.
   */
  private boolean geolocationEnabled = false;
  private boolean zoomEnabled = true;
  /**
   * Held together with geoOrigin while a permission request or rationale dialog is pending, then
   * answered and cleared in onRequestPermissionsResult.
   */
  private GeolocationPermissions.Callback geoCallback;
  private String geoOrigin;
  /**
   * Kept so page callbacks can swap its action view between a spinner and the default icon; null
   * until the menu is created.
   */
  MenuItem refreshItem;

  @Override
  public String[] getParentClassNamesArray() {
    return  getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Website";
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Website745648_activity_title);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  /**
   * Both location permissions are requested together with request code 1, which
   * onRequestPermissionsResult matches.
   */
  private static String[] LOCATION_PERMISSIONS = new String[] {
    Manifest.permission.ACCESS_FINE_LOCATION,
    Manifest.permission.ACCESS_COARSE_LOCATION
  };

  private int pendingIndex = -1;
  private boolean customUrlHandling = false;

  /**
   * Tracks whether the activity is between onResume and onPause; the error dialog is only shown
   * while it is true.
   */
  private boolean resumed;
  /**
   * Looks up a public no-argument WebView method by name through reflection and calls it; lookup
   * or call failures are swallowed, so a method that cannot be found or called becomes a no-op,
   * and a null webView is skipped.
   */
  private void invokeWebViewMethod(String methodName) {
    if (webView != null) {
      try {
        Method method = WebView.class.getMethod(methodName);
        method.invoke(webView);
      } catch (NoSuchMethodException e) {
        // Ignore
      } catch (IllegalAccessException e) {
        // Ignore
      } catch (InvocationTargetException e) {
        // Ignore
      }
    }
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.webview_main);
  }

  @SuppressLint("SetJavaScriptEnabled")
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Only looked up when still at the -1 default.
    if (appNameId == -1) {
      appNameId = ThemeHelper.getAppNameId(this);
    }

    setToolbarTitle(R.string.Website745648_activity_title);

    // The sync manager must exist before getInstance is used in onPause, onResume and
    // onPageFinished.
    CookieSyncManager.createInstance(this);

    webView = (WebView) findViewById(R.id.webView1);
    webView.setWebChromeClient(new ChromeClient());
    if (geolocationEnabled) {
      webView.getSettings().setGeolocationEnabled(true);
    }
    webView.setWebViewClient(new UrlWebViewClient());
    webView.getSettings().setJavaScriptEnabled(true);
    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
    webView.getSettings().setLightTouchEnabled(true);

    // Enable HTML5 DataBase support
    webView.getSettings().setDatabaseEnabled(true);
    // Built from the package name, so a package "a.b" gives "/data/data/a.b/databases/".
    String databasePath = "/data/data/" + getPackageName() + "/databases/";
    webView.getSettings().setDatabasePath(databasePath);

    // Enable HTML5 WebStorage support
    webView.getSettings().setDomStorageEnabled(true);

    // Mixed content mode and third-party cookie settings only exist from Lollipop on.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
      CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
    }

    // Enable plugins
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
      webView.getSettings().setPluginState(WebSettings.PluginState.ON);
    }

    // Set zoom settings.
    webView.getSettings().setBuiltInZoomControls(zoomEnabled);
    // On-screen zoom buttons stay hidden while pinch zoom follows zoomEnabled.
    webView.getSettings().setDisplayZoomControls(false);
    webView.getSettings().setSupportZoom(zoomEnabled);
    webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
    webView.getSettings().setUseWideViewPort(zoomEnabled);

    // Hand downloads to an external app, or open the URL if none can view it.
    webView.setDownloadListener(new DownloadListener() {
      @Override
      public void onDownloadStart(String url, String userAgent,
        String contentDisposition, String mimeType,
        long contentLength) {
        // The MIME type travels with the URL so a viewer for that type can be chosen; when no
        // activity accepts it, IntentHelper.openUrl gets the plain URL instead.
        final Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), mimeType);
        try {
          startActivity(intent);
        } catch (ActivityNotFoundException e) {
          IntentHelper.openUrl(webView.getContext(), url);
        }
      }
    });

    // Both a missing extra (null) and an empty one fall through to the restore-or-default branch.
    String navigationPageName = "";
    Intent intent = getIntent();
    if (intent != null) {
      navigationPageName = intent.getStringExtra("com.mivorio.dev614087.app981877.NAVIGATION_PAGE");
    }
    if (navigationPageName != null && !navigationPageName.equals("")) {
      String url = "file:///android_asset/Website745648" + navigationPageName;
      webView.loadUrl(url);
    } else {
      // A saved state is restored only when no page name was passed; the intent extra takes
      // precedence.
      if (savedInstanceState != null) {
        webView.restoreState(savedInstanceState);
      } else {
        webView.loadUrl(getString(R.string.Website745648_webview_content));
      }
    }

    // The same content ad slot is loaded again in onDelayedAdLoad.
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdTypes.AdPlacement.CONTENT);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdHelper.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), AdTypes.AdPlacement.CONTENT);
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  @Override
  public void onStart() {
    super.onStart();
  }

  @Override
  public void onStop() {
    super.onStop();
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    // Back first walks the WebView's history; only when it has none left does the activity handle
    // the key.
    if ((keyCode == KeyEvent.KEYCODE_BACK) && (webView != null) && webView.canGoBack()) {
      webView.goBack();
      return true;
    }
    return super.onKeyDown(keyCode, event);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.webview_options_menu, menu);
    // Stored before the loading check so updateRefreshIcon has an item to work on.
    refreshItem = menu.findItem(R.id.refresh);
    // A load that began before the menu existed gets its spinner here, since onPageStarted found
    // no item then.
    if (pageLoading) {
      updateRefreshIcon();
    }
    return super.onCreateOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case R.id.refresh:
        if (webView != null) {
          // currentUrl is preferred over reload because after an error the WebView shows
          // about:blank, which reload would simply load again.
          if (currentUrl != null) {
            webView.loadUrl(currentUrl);
          } else {
            webView.reload();
          }
        }
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    if (webView != null) {
      // Stores the WebView's history in the same bundle that onCreate later passes to
      // restoreState.
      webView.saveState(outState);
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    // The WebView is paused and cookie syncing stopped, mirroring onResume, which starts both
    // again.
    invokeWebViewMethod("onPause");
    CookieSyncManager.getInstance().stopSync();
    resumed = false;
  }

  @Override
  public void onResume() {
    super.onResume();
    invokeWebViewMethod("onResume");
    CookieSyncManager.getInstance().startSync();
    resumed = true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  /**
   * Handles storage quota and geolocation prompts from pages.
   */
  final class ChromeClient extends WebChromeClient {
    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier,
      long currentQuota, long estimatedSize,
      long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {

      // Grants twice the estimated size, e.g. an estimate of 5 MB gives a 10 MB quota; the current
      // and total quotas are not consulted.
      final long newQuota = estimatedSize * 2;
      quotaUpdater.updateQuota(newQuota);
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
      if (geolocationEnabled) {
        // Missing either location permission triggers a request for both.
        if (ContextCompat.checkSelfPermission(Website745648.this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
            || ContextCompat.checkSelfPermission(Website745648.this, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
          // Stored because the answer arrives later, from the dialog listeners or
          // onRequestPermissionsResult.
          geoCallback = callback;
          geoOrigin = origin;
          // When the system says a rationale should be shown, a dialog explains the request first;
          // otherwise permissions are requested directly.
          if (ActivityCompat.shouldShowRequestPermissionRationale(Website745648.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
            ActivityCompat.shouldShowRequestPermissionRationale(Website745648.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            final String message = getString(R.string.location_permission_request);
            final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                  case DialogInterface.BUTTON_POSITIVE:
                    // OK continues to the system permission request; Cancel and dismissing the
                    // dialog deny the page's request.
                    ActivityCompat.requestPermissions(Website745648.this, LOCATION_PERMISSIONS, 1);
                    break;
                  case DialogInterface.BUTTON_NEGATIVE:
                    geoCallback.invoke(geoOrigin, false, false);
                    break;
                }
              }
            };
            final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                geoCallback.invoke(geoOrigin, false, false);
              }
            };

            new AlertDialog.Builder(Website745648.this)
              .setMessage(message)
              .setPositiveButton(android.R.string.ok, clickListener)
              .setNegativeButton(android.R.string.cancel, clickListener)
              .setOnCancelListener(cancelListener)
              .create().show();
          } else {
            ActivityCompat.requestPermissions(Website745648.this, LOCATION_PERMISSIONS, 1);
          }
        } else {
          // Permissions already held: allow the origin; the false means the decision is not
          // retained by the WebView.
          callback.invoke(origin, true, false);
        }
      } else {
        // With geolocation off, each prompt is denied.
        callback.invoke(origin, false, false);
      }
    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Only code 1 with a pending callback is handled here; any other result goes to the base
    // activity.
    if (requestCode == 1 && geoCallback != null && geoOrigin != null) {
      // An empty result array, as for an interrupted request, counts as denied, and any denied
      // entry denies all, e.g. GRANTED then DENIED gives false.
      boolean granted = grantResults.length > 0;
      for (int grantResult : grantResults) {
        if (grantResult != PackageManager.PERMISSION_GRANTED) {
          granted = false;
          break;
        }
      }
      geoCallback.invoke(geoOrigin, granted, false);
      // Cleared so a later result cannot answer an already answered prompt.
      geoCallback = null;
      geoOrigin = null;
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }

  /**
   * Replaces the refresh item's view with an indeterminate ProgressBar; onPageFinished sets it
   * back to null to restore the icon.
   */
  protected final void updateRefreshIcon() {
    if (refreshItem != null) {
      MenuItemCompat.setActionView(refreshItem, new ProgressBar(this));
    }
  }

  /**
   * Decides which navigations stay in the WebView and reports load errors.
   */
  final class UrlWebViewClient extends WebViewClient {
    /**
     * Last URL loaded or handed to another app; handleUrl replays it when about:blank appears.
     */
    String lastUrl = "";

    @Override
    public boolean onRenderProcessGone(final WebView view, RenderProcessGoneDetail detail) {
      // After the render process dies the WebView is destroyed and the field nulled, which the
      // null checks elsewhere rely on; returning true keeps the app process running.
      if (webView != null) {
        webView.destroy();
        webView = null;
      }
      return true;
    }

    /**
     * Records the URL, starts an activity for it, and on any failure shows the given message when
     * it is nonzero and returns false; callers ignore the result and still report the link as
     * handled.
     */
    private boolean startIntent(String action, Uri data, int errorMessageResId) {
      lastUrl = data.toString();
      try {
        Intent intent = new Intent(action, data);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        if (errorMessageResId != 0) {
          Toast.makeText(getApplicationContext(), errorMessageResId, Toast.LENGTH_SHORT).show();
        }
        return false;
      }
    }

    /**
     * IntentHelper builds an intent for the scheme; any failure shows a generic no-app message.
     */
    private boolean openExternalApp(Uri data, String scheme) {
      lastUrl = data.toString();
      try {
        Intent intent = IntentHelper.createIntent(data, scheme);
        startActivity(intent);
        return true;
      } catch (Exception e) {
        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
        return false;
      }
    }

    /**
     * Returns true when the WebView must not load the URL and false when it may; checks run in
     * order: intent URIs, specific schemes, custom handling, the webkit asset page, about:blank,
     * then plain loading.
     */
    private boolean handleUrl(final WebView view, final Uri data) {
      String scheme = data.getScheme();
      String url = data.toString();
      if (UrlUtils.isIntentUri(data)) {
        boolean started = IntentHelper.openIntentUri(Website745648.this, data);
        if (!started) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
        }
        lastUrl = data.toString();
        return true;
      }
      if ("tel".equals(scheme)) {
        // The tel link is turned into a dial URI first; ACTION_DIAL opens the dialer without
        // placing the call.
        startIntent(Intent.ACTION_DIAL, IntentFactory.buildUri(UrlUtils.toDialUri(data), 5432), R.string.dialer_not_available);
        return true;
      }
      // SMS links are only handed out here when custom handling is off; otherwise they reach the
      // custom branch below.
      if (!customUrlHandling && ("sms".equals(scheme) || "smsto".equals(scheme))) {
        openExternalApp(IntentFactory.buildUri(data, 5432), scheme);
        return true;
      }
      if ("mailto".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5418), R.string.no_email_clients_configured);
        return true;
      }
      if ("geo".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5418), R.string.no_app_found_to_open_map_location);
        return true;
      }
      if ("market".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5432), R.string.no_app_found_to_open_market_link);
        return true;
      }
      if ("vnd.youtube".equals(scheme)) {
        startIntent(Intent.ACTION_VIEW, IntentFactory.buildUri(data, 5383), R.string.no_app_found_to_open_url);
        return true;
      }
      // Custom handling lets loadable URLs through to the WebView and opens anything else
      // externally after resolving it.
      if (customUrlHandling) {
        Uri intentData = null;
        String intentUrl = null;
        try {
          if (UrlUtils.isLoadableInWebView(data)) {
            lastUrl = url;
            return false;
          }
          intentData = IntentFactory.resolveUri(data);
          intentUrl = intentData.toString();
          try {
            IntentHelper.openUrl(view.getContext(), intentUrl);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
          }
          lastUrl = intentUrl;
          return true;
        } catch (Exception e) {
          // Fall through to the error message below
        }
        // The link could not be opened: tell the user which URL failed.
        if (UrlUtils.isLoadableInWebView(data)) {
          // Reached only when an exception interrupted the steps above; the toast names the
          // resolved URL when one was built, otherwise the original.
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.formatForDisplay(UrlUtils.toDisplayString(data))), Toast.LENGTH_SHORT).show();
          lastUrl = url;
          return true;
        } else if (intentData != null) {
          Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(intentData)), Toast.LENGTH_SHORT).show();
          lastUrl = intentUrl;
          return true;
        }
        Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UrlUtils.toDisplayString(data)), Toast.LENGTH_SHORT).show();
        lastUrl = url;
        return true;
      }
      // The webkit asset page loads in place without updating lastUrl.
      if ("file:///android_asset/webkit/".equals(url)) {
        return false;
      }
      // On "about:blank", handle the last URL again instead.
      if ("about:blank".equalsIgnoreCase(url)) {
        // A blank page replays the last URL: schemes this method sends out are dispatched again,
        // e.g. lastUrl "tel:123" reopens the dialer, and anything else is loaded into the view.
        Uri lastUri = Uri.parse(lastUrl);
        String lastUriScheme = lastUri != null ? lastUri.getScheme() : "";
        boolean isSupportedScheme = "mivorio".equals(lastUriScheme) ||
            "tel".equals(lastUriScheme) ||
            "mailto".equals(lastUriScheme) ||
            "geo".equals(lastUriScheme) ||
            "market".equals(lastUriScheme) ||
            "vnd.youtube".equals(lastUriScheme) ||
            "sms".equals(lastUriScheme) ||
            "smsto".equals(lastUriScheme);
        if (isSupportedScheme) {
          handleUrl(view, lastUri);
        } else {
          view.loadUrl(lastUrl);
        }
        return true;
      }
      // An ordinary URL is recorded and left for the WebView to load.
      lastUrl = url;
      return false;
    }

    @Override
    @TargetApi(Build.VERSION_CODES.N)
    public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
      // The request-based overload passes the Uri straight through.
      return handleUrl(view, request.getUrl());
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // A null or empty URL is recorded and its load cancelled.
      if (url != null && !url.equals("")) {
        return handleUrl(view, Uri.parse(url));
      }
      lastUrl = url;
      return true;
    }

    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
      return super.shouldInterceptRequest(view, url);
    }

    @Override
    public void onLoadResource(WebView view, String url) {
    }

    private void showErrorPage(final WebView view, String failingUrl) {
      // Only an error for the main page (failingUrl equal to currentUrl) is acted on; a failing
      // image or script on that page shows nothing.
      if (currentUrl != null && currentUrl.equals(failingUrl)) {
        // The blank page replaces the WebView's own error page; onPageStarted leaves currentUrl
        // alone for it and onPageFinished clears its history.
        view.loadUrl("about:blank");
        // Avoids showing a dialog over an activity that is not in the foreground or is closing.
        if (resumed && !isFinishing()) {
          AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(Website745648.this);
          dialogBuilder.setTitle("No Internet connection");
          dialogBuilder.setMessage("Please check your connection and try again.");
          dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Retry loads currentUrl again rather than the blank page now showing.
              if (currentUrl != null) {
                view.loadUrl(currentUrl);
              }
            }
          });
          dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          });
          dialogBuilder.create().show();
        }
      }
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
    {
      showErrorPage(view, failingUrl);
    }

    @TargetApi(Build.VERSION_CODES.N)
    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
      error.getErrorCode();
      // The request-based overload feeds the same check through the request's URL string.
      showErrorPage(view, request.getUrl().toString());
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
      // about:blank is skipped so currentUrl keeps pointing at the page to retry.
      if (!url.equals("about:blank")) {
        currentUrl = url;
      }
      // Marked before updateRefreshIcon so a menu created later can still show the spinner.
      pageLoading = true;
      updateRefreshIcon();
    }

    @Override
    public void onPageFinished(WebView view, String url) {
      pageLoading = false;
      // A null action view brings back the menu's default refresh icon.
      if (refreshItem != null) {
        MenuItemCompat.setActionView(refreshItem, (View) null);
      }
      // Trigger cookie save per page load
      CookieSyncManager.getInstance().sync();
      if (url.equals("about:blank")) {
        // Clearing history on the blank page means back does not return to the failed page.
        view.clearHistory();
      }
    }
  }
}
