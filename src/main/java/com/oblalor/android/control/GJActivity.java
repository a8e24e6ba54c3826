package com.oblalor.android.control;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.oblalor.android.data.AppHelper;
import com.oblalor.android.lib.login.UserSessionStore;

/**
 * Base of the client's activities.
 */
public class GJActivity extends Activity {

    /**
     * The application context, for work that outlives the activity.
     */
    public Context context;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application context is kept rather than the activity, so long-lived work holding it
        // does not keep the activity alive.
        context = getApplicationContext();
    }

    public void showMessage(final String msg) {
    }

    /**
     * Shows the points of the logged-in user.
     */
    public void showPointsToast() {
        // Nothing is shown when no credit is stored or it is empty.
        String credit = UserSessionStore.getDayCredit(this);
        if (!TextUtils.isEmpty(credit)) {
            AppHelper.showToast(this, "您的积分：" + credit);
        }
    }

    /**
     * Called on a worker thread once a login's session is saved.
     */
    public void onLoginSucceeded() {
    }
}
