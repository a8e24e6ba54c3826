/*
 * Finishes the login activity when the error alert it is attached to is canceled, for example with
 * back.
 */
package com.oblalor.android.lib.login;

import android.content.DialogInterface;

final class BackCancelListener implements DialogInterface.OnCancelListener {
	final LoginAllActivity activity;

	BackCancelListener(LoginAllActivity self) {
		activity = self;
	}

	@Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
