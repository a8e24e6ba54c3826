/*
 * Handles the confirm button of non-network error alerts: removes the alert so it is rebuilt next
 * time, then reopens the login or registration form according to isLogin.
 */
package com.oblalor.android.lib.login;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {
    final LoginAllActivity activity;

    RetryClickListener(LoginAllActivity self) {
        activity = self;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.removeDialog(102);
        if (activity.isLogin) {
            activity.showDialog(103);
        } else {
            activity.showDialog(104);
        }
    }
}
