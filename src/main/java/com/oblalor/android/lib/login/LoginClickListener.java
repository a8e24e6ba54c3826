/*
 * Hides the soft keyboard using the password field's window token, then starts a login through the
 * activity's submitLogin with false and two nulls.
 */
package com.oblalor.android.lib.login;

import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

// 点击按钮时隐藏输入法并提交登录
final class LoginClickListener implements View.OnClickListener {

    final LoginAllActivity activity;

    LoginClickListener(LoginAllActivity a) {
        this.activity = a;
    }

    @Override
    public final void onClick(View view) {
        ((InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(activity.mPasswordInput.getApplicationWindowToken(), 0);
        activity.submitLogin(false, null, null);
    }
}
