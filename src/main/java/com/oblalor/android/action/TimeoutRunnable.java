/*
 * Timeout task posted by ActionActivity.onCreate. If the page has not reached 100% when it runs,
 * it destroys the WebView, hides the loading view, shows a network-timeout toast, marks the
 * activity timed out and finishes it; otherwise it does nothing.
 */
package com.oblalor.android.action;

import android.view.View;
import android.widget.Toast;

import com.oblalor.android.lib.util.LogUtil;

final class TimeoutRunnable implements Runnable
{
    final ActionActivity activity;

    TimeoutRunnable(final ActionActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.progress < 100) {
            LogUtil.info("actiondebug", "time   out!!");
            this.activity.webView.destroy();
            this.activity.loadingLayout.setVisibility(View.GONE);
            Toast.makeText(this.activity, "网络超时", Toast.LENGTH_LONG).show();
            // timedOut makes ProgressHandler drop messages and stops back presses from reaching
            // the page.
            this.activity.timedOut = true;
            this.activity.timeoutHandler.removeCallbacks(this.activity.timeoutTask);
            this.activity.finish();
        }
    }
}
