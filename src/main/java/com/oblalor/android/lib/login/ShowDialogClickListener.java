/*
 * After the keyboard is hidden, removeDialog discards managed dialog 103 entirely rather than only
 * hiding it. Any later showDialog for it therefore rebuilds it through onCreateDialog.
 */
package com.oblalor.android.lib.login;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

// 隐藏输入法，关闭对话框103并显示对话框104
final class ShowDialogClickListener implements View.OnClickListener {

    final LoginAllActivity activity;

    ShowDialogClickListener(LoginAllActivity a) {
        this.activity = a;
    }

    @Override
    public final void onClick(View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(activity.mPasswordInput.getApplicationWindowToken(), 0);

        activity.removeDialog(103);
        activity.showDialog(104);
    }
}
