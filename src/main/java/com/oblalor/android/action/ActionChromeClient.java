/*
 * Chrome client for ActionActivity. It shows page alerts as native dialogs that close the screen
 * when confirmed, and it reports load progress into the activity, revealing the page and
 * cancelling the timeout when loading completes.
 */
package com.oblalor.android.action;

import android.app.AlertDialog;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.net.URLDecoder;

final class ActionChromeClient extends WebChromeClient
{
    final ActionActivity activity;

    ActionChromeClient(final ActionActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final boolean onJsAlert(final WebView view, final String url, final String message, final JsResult result) {
        try {
            // The message is URL-decoded as UTF-8 before display, so a '+' in it becomes a space.
            // A malformed percent escape throws and falls into the catch below; a successful
            // dialog returns true, meaning the alert is handled here.
            new AlertDialog.Builder(this.activity).setIcon(android.R.drawable.ic_dialog_alert).setMessage(URLDecoder.decode(message, "UTF-8")).setPositiveButton("确定", new JsAlertDismissListener(this)).show();
        }
        catch (Exception e) {
            e.printStackTrace();
            // Not shown here: the WebView shows the alert itself and answers the page.
            return false;
        }
        return true;
    }

    @Override
    public final void onProgressChanged(final WebView view, final int newProgress) {
        // onKeyDown and TimeoutRunnable compare this value against 100.
        this.activity.progress = newProgress;
        if (newProgress == 100) {
            this.activity.loadingLayout.setVisibility(View.GONE);
            this.activity.webView.setVisibility(View.VISIBLE);
            this.activity.webView.setFocusable(true);
            this.activity.webView.requestFocus();
            this.activity.timeoutHandler.removeCallbacks(this.activity.timeoutTask);
        }
    }
}
