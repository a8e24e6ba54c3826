/*
 * Clears the error text and icon of the activity's register username field on each click; passing
 * null for both removes them.
 */
package com.oblalor.android.lib.login;

import android.view.View;

// 点击输入框时清除错误提示
final class ClearErrorClickListener implements View.OnClickListener {

    final LoginAllActivity activity;

    ClearErrorClickListener(LoginAllActivity a) {
        this.activity = a;
    }

    @Override
    public final void onClick(View view) {
        activity.mRegisterUsernameInput.setError(null, null);
    }
}
