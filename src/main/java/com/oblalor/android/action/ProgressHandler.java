package com.oblalor.android.action;

import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Message;

final class ProgressHandler extends Handler
{
    final ActionActivity activity;

    ProgressHandler(final ActionActivity activity) {
        super();
        this.activity = activity;
    }

    @Override
    public final void dispatchMessage(final Message msg) {
        if (this.activity.timedOut) {
            return;
        }
        switch (msg.what) {
            case 17: {
                final ProgressDialog progressDialog = this.activity.progressDialog;
                try {
                    if (progressDialog != null) {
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
                final ProgressDialog progressDialog2 = this.activity.progressDialog;
                try {
                    if (progressDialog2 != null) {
                        this.activity.progressDialog.hide();
                    }
                }
                catch (Exception e2) {
                    e2.printStackTrace();
                }
                break;
            default: {}
        }
    }
}
