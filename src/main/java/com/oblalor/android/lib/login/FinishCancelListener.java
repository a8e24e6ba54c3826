/*
 * Finishes the login activity when the login form dialog is canceled, so backing out of the form
 * leaves the activity.
 */
package com.oblalor.android.lib.login;

import android.content.DialogInterface;

final class FinishCancelListener implements DialogInterface.OnCancelListener {
	final LoginAllActivity activity;
	FinishCancelListener(LoginAllActivity self) {
		activity = self;
	}
	@Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
