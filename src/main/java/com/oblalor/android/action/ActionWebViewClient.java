/*
 * Web view client for ActionActivity. It closes the screen on any reported load error and keeps
 * navigation inside the same WebView, sending tel: links to the dialer.
 */
package com.oblalor.android.action;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

final class ActionWebViewClient extends WebViewClient
{
    final ActionActivity activity;

    ActionWebViewClient(final ActionActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void onReceivedError(final WebView view, final int errorCode, final String description, final String failingUrl) {
        // Every reported load error shows a network-error toast and ends the activity.
        Toast.makeText(this.activity, "网络异常!", Toast.LENGTH_SHORT).show();
        this.activity.finish();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        // A null or empty URL returns false, so the WebView handles it itself. Every other URL is
        // consumed here: tel: ones go to the dialer and the rest are loaded in this view.
        if (url != null && url.length() > 0) {
            if (url.startsWith("tel:")) {
                // The dialer shows the page's number; the user places the call.
                final Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
                try {
                    this.activity.startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    // No dialer on this device: the link does nothing.
                }
            }
            else {
                view.loadUrl(url);
            }
            return true;
        }
        return false;
    }
}
