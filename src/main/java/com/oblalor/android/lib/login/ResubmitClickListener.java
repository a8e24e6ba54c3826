/*
 * Handles the retry button of the network error alert: removes the alert so the next error
 * rebuilds it, then resubmits login from the form fields or registration, per isLogin.
 */
package com.oblalor.android.lib.login;

import android.content.DialogInterface;

final class ResubmitClickListener implements DialogInterface.OnClickListener {
	final LoginAllActivity activity;

	ResubmitClickListener(LoginAllActivity self) {
		activity = self;
	}

	@SuppressWarnings("deprecation")
	@Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.removeDialog(102);
        if (activity.isLogin) {
            activity.submitLogin(false, null, null);
        } else {
            activity.submitRegister();
        }
    }
}
