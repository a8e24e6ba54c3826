/*
 * Handler owned by ActionActivity that shows or hides the activity's progress dialog according to
 * the message code.
 */
package com.oblalor.android.action;

import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler
{
    final ActionActivity activity;

    ProgressHandler(final ActionActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Overrides dispatchMessage itself, so messages are handled here rather than through a
     * callback or handleMessage. Nothing happens once the activity has timed out. Code 17 shows
     * the dialog with a loading message, 18 hides it, and other codes are ignored. Dialog errors
     * are printed and swallowed.
     */
    @Override
    public final void dispatchMessage(final Message msg) {
        if (this.activity.timedOut) {
            return;
        }
        switch (msg.what) {
            case 17: {
                try {
                    if (this.activity.progressDialog != null) {
                        this.activity.progressDialog.setMessage("正在加载数据...");
                        this.activity.progressDialog.show();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case 18:
                try {
                    if (this.activity.progressDialog != null) {
                        this.activity.progressDialog.hide();
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            default: {}
        }
    }
}
