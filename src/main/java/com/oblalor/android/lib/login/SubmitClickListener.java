/*
 * Forwards each click to the activity's hideInputAndRegister and passes along the view that was
 * clicked.
 */
package com.oblalor.android.lib.login;

import android.view.View;

// 点击按钮时交给activity处理
final class SubmitClickListener implements View.OnClickListener {

    final LoginAllActivity activity;

    SubmitClickListener(LoginAllActivity a) {
        this.activity = a;
    }

    @Override
    public final void onClick(View view) {
        activity.hideInputAndRegister(view);
    }
}
