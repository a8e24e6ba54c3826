/*
 * Swallows search key presses in the dialog it is attached to. Any other key returns false, so the
 * dialog processes it as it normally would.
 */
package com.oblalor.android.lib.login;

import android.content.DialogInterface;
import android.view.KeyEvent;

final class SearchKeyBlockDialogListener implements DialogInterface.OnKeyListener {

    final LoginAllActivity activity;

    SearchKeyBlockDialogListener(LoginAllActivity a) {
        this.activity = a;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }
}
