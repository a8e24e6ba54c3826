/*
 * Finishes the login activity when the dialog it listens to is canceled, such as with the back
 * key.
 */
package com.oblalor.android.lib.login;

import android.content.DialogInterface;

final class ExitCancelListener implements DialogInterface.OnCancelListener {
    final LoginAllActivity activity;

    ExitCancelListener(LoginAllActivity self) {
        activity = self;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.finish();
    }
}
