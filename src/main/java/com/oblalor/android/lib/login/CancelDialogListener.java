/*
 * Finishes the login activity whenever a dialog this listener is attached to is cancelled, for
 * example with the back key.
 */
package com.oblalor.android.lib.login;

import android.content.DialogInterface;

// 退出activity
final class CancelDialogListener implements DialogInterface.OnCancelListener {

    final LoginAllActivity activity;

    CancelDialogListener(LoginAllActivity a) {
        this.activity = a;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
