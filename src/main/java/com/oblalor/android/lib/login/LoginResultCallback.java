/*
 * Turns a login response into a message for the activity's handler, with what 0 for failure and 1
 * for success. A failed request carries its result code in arg1 and the HTTP status in arg2. A
 * successful request must yield a JSON body with LoginId, LoginName and Credit, plus SessionId and
 * Token headers. These are saved through UserSessionStore.saveLoginInfo before onLoginSucceeded
 * runs and the success message is sent.
 */
package com.oblalor.android.lib.login;

import android.os.Message;

import com.oblalor.android.lib.network.ResultListener;
import com.oblalor.android.lib.network.ServiceRequest;
import com.oblalor.android.lib.util.LogUtil;
import com.oblalor.android.lib.util.StreamUtil;

import java.io.InputStream;

import org.json.JSONObject;

// 登陆后，获取返回的SessionId和Token，保存登录信息
final class LoginResultCallback implements ResultListener {

    final LoginAllActivity activity;

    LoginResultCallback(LoginAllActivity a) {
        this.activity = a;
    }

    @Override
    public final void onResult(ServiceRequest request) {
        // Only the response whose startTime equals the activity's current requestSeq is handled;
        // results of earlier submissions are dropped without sending any message.
        if (request.startTime != activity.requestSeq) {
            return;
        }

        if (request.resultCode != 0) { // 发生错误
            Message msg = new Message();
            msg.what = 0; // 请求失败

            // 记录错误码
            msg.arg1 = request.resultCode;
            if (request.response != null) {
                msg.arg2 = request.response.getStatusLine().getStatusCode();
            } else {
                msg.arg2 = 400;
            }
            activity.handler.sendMessage(msg);
            LogUtil.debug("MenuActivity", "network error:" + request.resultCode);
        } else {

            boolean loginOk = false;
            try {

                // A zero result code that has no HTTP response leaves loginOk false, so failure is
                // reported.
                if (request.response != null) {
                    String retJson = StreamUtil.readString((InputStream) request.result);
                    JSONObject jo = new JSONObject(retJson);

                    LogUtil.debug("loginUserId", "loginResult = " + jo.toString());
                    String loginId = jo.getString("LoginId");
                    String loginName = jo.getString("LoginName");
                    String dayCredit = jo.getString("Credit");
                    String noCookie = "";
                    // If a header is missing, getLastHeader returns null and getValue throws. Like
                    // a missing JSON key, this is caught below and the login fails.
                    String sessionId = request.response.getLastHeader("SessionId").getValue();
                    String Token = request.response.getLastHeader("Token").getValue();

                    LogUtil.debug("MenuActivity", "LoginId:" + loginId);
                    LogUtil.debug("MenuActivity", "LoginName:" + loginName);
                    LogUtil.debug("MenuActivity", "dayCredit:" + dayCredit);

                    // All four values must be non-empty, but dayCredit is not checked, so an empty
                    // Credit still logs in. Example: with Token "", nothing is saved and the
                    // handler receives what 0.
                    if (loginId != null && loginId.length() > 0 && loginName != null && loginName.length() > 0 && sessionId != null
                            && sessionId.length() > 0 && Token != null && Token.length() > 0) {
                        UserSessionStore.saveLoginInfo(activity, loginId, loginName, dayCredit, sessionId, Token, noCookie);
                        loginOk = true;
                    }
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }catch (Exception e) {
                e.printStackTrace();
            }
            if (loginOk) {
                if (activity.status == 1 && activity.isLogin != true) {
                    LoginAllActivity.noOp();
                }
                activity.onLoginSucceeded();
                Message msg = new Message();
                msg.what = 1;
                activity.handler.sendMessage(msg);
            } else {
                // Unlike the network-error branch, this failure message leaves arg1 and arg2 at 0,
                // so the handler cannot tell it apart by code.
                Message msg = new Message();
                msg.what = 0; // 请求失败
                activity.handler.sendMessage(msg);
            }
        }
    }
}
