/*
 * Handles the network result of a credit request. On success it reads the response stream as JSON
 * and stores the login id, name, phone flag and credit through UserSessionStore.saveUserInfo. It
 * then broadcasts ACTION_CREDIT_BACK through the application context. A non-zero result code or a
 * result that is not an InputStream is ignored without any broadcast.
 */
package com.oblalor.android.lib.login;

import android.content.Context;
import android.content.Intent;

import com.oblalor.android.GJApplication;
import com.oblalor.android.lib.network.ResultListener;
import com.oblalor.android.lib.network.ServiceRequest;
import com.oblalor.android.lib.util.StreamUtil;

import java.io.InputStream;

import org.json.JSONObject;

/**
 * 积分数据请求回调处理
 */
final class CreditResponseListener implements ResultListener {

    final Context context;

    CreditResponseListener(Context context) {
        this.context = context;
    }

    @Override
    public final void onResult(ServiceRequest response) {
        if (response.resultCode == 0 && response.result != null && response.result instanceof InputStream) {

            try {
                String retJson = StreamUtil.readString((InputStream) response.result);
                JSONObject jo = new JSONObject(retJson);

                String loginId = jo.getString("LoginId");
                String loginName = jo.getString("LoginName");
                boolean isPhone = jo.getBoolean("IsPhone");
                String dayCredit = jo.getString("Credit");

                // An empty info_complete is passed, so saveUserInfo keeps whatever value is
                // already stored for it.
                UserSessionStore.saveUserInfo(context, loginId, loginName, isPhone, dayCredit, "");

                Intent intent = new Intent("com.oblalor.android.action.ACTION_CREDIT_BACK");
                GJApplication.getAppContext().sendBroadcast(intent);

            } catch (Exception e) {

                // A missing JSON key or an unreadable stream ends up here, so nothing is saved and
                // no broadcast is sent.
                e.printStackTrace();
            }
        }
    }
}
