/*
 * Key listener for the progress dialog that consumes the search key and lets every other key,
 * including back, take its default handling.
 */
package com.oblalor.android.lib.login;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * 指定 key，屏蔽默认行为
 */
final class SearchKeyListener implements DialogInterface.OnKeyListener {
    final LoginAllActivity activity;

    SearchKeyListener(LoginAllActivity self) {
        activity = self;
    }

    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        return keyCode == KeyEvent.KEYCODE_SEARCH;
    }

}
