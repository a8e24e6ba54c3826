/*
 * Finishes the login activity when the network error alert's cancel button is clicked, so no retry
 * happens.
 */
package com.oblalor.android.lib.login;

import android.content.DialogInterface;

final class ExitClickListener implements DialogInterface.OnClickListener {
	final LoginAllActivity activity;

	ExitClickListener(LoginAllActivity self) {
		activity = self;
	}

	@Override
    public final void onClick(DialogInterface dialog, int which) {
        activity.finish();
    }
}
