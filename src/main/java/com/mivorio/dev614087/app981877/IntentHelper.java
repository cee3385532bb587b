/*
 * Three static helpers turn a link into a started activity or an intent. intent: links are parsed
 * and limited to browsable targets, and sms links are split into recipients and a body. Plain URLs
 * go to ACTION_VIEW, with a toast when no app handles them.
 */
package com.mivorio.dev614087.app981877;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import java.net.URISyntaxException;

/**
 * Hands links the app does not show itself to other apps.
 */
public final class IntentHelper {
  private IntentHelper() {
  }

  /**
   * Starts the intent an intent: link describes. Like a browser, it lets the link reach only
   * browsable activities, never a named component. Returns whether an activity was started.
   */
  public static boolean openIntentUri(Activity activity, Uri uri) {
    try {
      Intent intent = Intent.parseUri(uri.toString(), Intent.URI_INTENT_SCHEME);
      intent.addCategory(Intent.CATEGORY_BROWSABLE);
      // Clearing the component and selector stops the parsed link from naming the exact activity
      // to start, so intent resolution with the BROWSABLE category picks the target.
      intent.setComponent(null);
      intent.setSelector(null);
      activity.startActivity(intent);
      return true;
    } catch (URISyntaxException e) {
      return false;
    } catch (ActivityNotFoundException e) {
      return false;
    }
  }

  /**
   * The intent that writes a message for an sms: or smsto: link. The recipients go into the data
   * and a body=... query into the "sms_body" extra.
   */
  public static Intent createIntent(Uri uri, String scheme) {
    String part = uri.getSchemeSpecificPart();
    String body = null;
    int query = part.indexOf('?');
    if (query >= 0) {
      // A repeated body= parameter keeps the last one, and other parameters are dropped. For
      // "sms:123?body=hi" the data becomes sms:123 and the extra "hi".
      for (String parameter : part.substring(query + 1).split("&")) {
        if (parameter.startsWith("body=")) {
          body = parameter.substring("body=".length());
        }
      }
      part = part.substring(0, query);
    }
    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(scheme, part, null));
    if (body != null) {
      intent.putExtra("sms_body", body);
    }
    return intent;
  }

  /** Opens url in the app that views it, or toasts when there is none. */
  public static void openUrl(Context context, String url) {
    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    // A new task is needed because context may be any Context, not only an activity.
    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    try {
      context.startActivity(intent);
    } catch (ActivityNotFoundException e) {
      Toast.makeText(context.getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    }
  }
}
