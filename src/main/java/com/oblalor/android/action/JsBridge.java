/*
 * Object registered with the page as ganji. It holds the activity, its WebView, and the "action"
 * shared preferences, which it opens from the application context when it is constructed.
 */
package com.oblalor.android.action;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.WebView;

import com.oblalor.android.GJApplication;

final class JsBridge
{
    final ActionActivity activity;

    WebView webView;
    SharedPreferences preferences;

    public JsBridge(final ActionActivity activity, final WebView webView) {
        super();
        this.activity = activity;
        this.webView = webView;
        this.preferences = GJApplication.getAppContext().getSharedPreferences("action", Context.MODE_APPEND);
    }
}
