/*
 * Handles the registration answer and reports it to the activity's handler as a message: what 1
 * for success, what 0 for failure. An answer whose startTime no longer equals requestSeq is
 * dropped, which is how a canceled or superseded request is ignored.
 */
package com.oblalor.android.lib.login;

import android.os.Message;

import java.io.InputStream;

import org.json.JSONObject;

import com.oblalor.android.lib.network.ResultListener;
import com.oblalor.android.lib.network.ServiceRequest;
import com.oblalor.android.lib.util.LogUtil;
import com.oblalor.android.lib.util.StreamUtil;

final class RegisterResponseListener implements ResultListener {
	final LoginAllActivity activity;

	RegisterResponseListener(LoginAllActivity self) {
		activity = self;
	}


	@Override
    public final void onResult(ServiceRequest request) {

        if (request.startTime == activity.requestSeq) {
            boolean success = true;
            // A transport failure passes resultCode as arg1, which becomes errorType, and the HTTP
            // status as arg2, which becomes errorCode, with 400 when there is no response.
            if (request.resultCode != 0) {
                Message msg = new Message();
                msg.what = 0;
                msg.arg1 = request.resultCode;
                if (request.response != null) {
                    msg.arg2 = request.response.getStatusLine().getStatusCode();
                } else {
                    msg.arg2 = 400;
                }
                activity.handler.sendMessage(msg);
                LogUtil.info("MenuActivity", "network error:"
                        + request.resultCode);
            } else {
                try {
                    if (request.response != null) {
                        // Success needs a JSON body with non-empty LoginId and LoginName;
                        // getString throws when a key is missing, and that is caught below as a
                        // failure.
                        String strResult = StreamUtil
                                .readString((InputStream) request.result);

                        JSONObject jo = new JSONObject(strResult);

                        String loginId = jo.getString("LoginId");
                        String loginName = jo.getString("LoginName");

                        LogUtil.info("MenuActivity", "LoginId:" + loginId);
                        LogUtil.info("MenuActivity", "LoginName:" + loginName);

                        boolean hasLoginId = (loginId != null && loginId.length() > 0) ? true
                                : false;
                        boolean hasLoginName = (loginName != null && loginName.length() > 0) ? true
                                : false;

                        if (hasLoginId && hasLoginName) {
                            success = true;
                        } else {
                            success = false;
                        }
                    } else {
                        success = false;
                    }
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                    success = false;
                } catch (Exception e1) {
                    e1.printStackTrace();
                    success = false;
                }

                if (success) {
                    Message msg = new Message();
                    msg.what = 1;
                    activity.handler.sendMessage(msg);
                } else {
                    // Failures here carry no arguments, so the activity sees errorType 0 and
                    // errorCode 0 and shows the server error text.
                    Message msg = new Message();
                    msg.what = 0;
                    activity.handler.sendMessage(msg);
                }
            }
        }
    }


}
