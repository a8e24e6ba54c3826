package com.oblalor.android.action;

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
        Toast.makeText(this.activity, "网络异常!", 0).show();
        this.activity.finish();
    }

    @Override
    public final boolean shouldOverrideUrlLoading(final WebView view, final String url) {
        if (url != null && url.length() > 0) {
            if (url.startsWith("tel:")) {
                final Intent intent = new Intent("android.intent.action.CALL", Uri.parse(url));
                this.activity.startActivity(intent);
            }
            else {
                view.loadUrl(url);
            }
            return true;
        }
        return false;
    }
}
