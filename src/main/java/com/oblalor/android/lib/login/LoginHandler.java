/*
 * Turns posted result messages into UI steps on the login activity: what 0 is a failure, what 1 a
 * success. A failure dismisses the progress dialog, copies arg1 and arg2 into errorType and
 * errorCode, and shows the error alert. A registration success starts a login with the registered
 * name and password; a login success records first-login flags in the general preferences, stores
 * the login name, returns the login id as the activity result, finishes, and, when a complete
 * session is found, queues an auto-login request.
 */
package com.oblalor.android.lib.login;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.oblalor.android.GJApplication;
import com.oblalor.android.data.AppHelper;
import com.oblalor.android.lib.network.RequestDispatcher;
import com.oblalor.android.lib.network.RequestFactory;
import com.oblalor.android.lib.network.ServiceRequest;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;

final class LoginHandler extends Handler {
	final LoginAllActivity activity;

	LoginHandler(LoginAllActivity self) {
		activity = self;
	}

	@Override
	public final void handleMessage(Message msg) {

		switch (msg.what) {

		case 0:
			activity.dismissDialog(101);
			activity.errorType = msg.arg1;
			activity.errorCode = msg.arg2;
			// Only a plain login keeps the typed name and password through UserSessionStore; a
			// failed registration does not.
			if (activity.isLogin) {
				UserSessionStore.saveCredentials(activity.mLoginName, activity.mPassword,
						activity.prefsName);
			}
			activity.showDialog(102);
			break;
		case 1:
			activity.dismissDialog(101);

			// After a registration (isRegister) the answer is that of the login that follows it.
			if (activity.isLogin == false && activity.isRegister == false) {
				GJApplication.getUserTrace().track( 175,
						UUID.randomUUID().toString());
				activity.showMessage("注册成功");
				// Setting isRegister while isLogin stays false routes the success of the following
				// login to the else branch below.
				activity.isRegister = true;
				activity.submitLogin(true, activity.mRegisterName,
						activity.mRegisterPassword);
			} else {
			    activity.showMessage("登录成功");
			    GJApplication.getUserTrace().track(145, LoginAllActivity.pageName);
			    
				boolean isFirstLogin = false;
				long lastLoginTime = 0l;
				Calendar todayCalendar = null;
				long today = 0l;
				SharedPreferences generalPreferences = GJApplication.getAppContext().getSharedPreferences("general", Activity.MODE_PRIVATE);
				isFirstLogin = generalPreferences.getBoolean("is_user_first_login", false);
				lastLoginTime = generalPreferences.getLong("last_login_time", 0);
				todayCalendar = Calendar.getInstance();
				// Today's midnight; e.g. a last login yesterday at 23:00 lies before it and counts
				// as the first login today, while one at 08:00 today does not.
				todayCalendar.set(Calendar.HOUR_OF_DAY, 0);
				todayCalendar.set(Calendar.SECOND, 0);
				todayCalendar.set(Calendar.MINUTE, 0);
				todayCalendar.set(Calendar.MILLISECOND, 0);
				today = todayCalendar.getTimeInMillis();

				// is_user_first_login defaults to false, so only the first successful login with
				// these preferences sets it and tracks the event.
				if (!isFirstLogin) {
					generalPreferences.edit().putBoolean("is_user_first_login", true).commit();
					GJApplication.getUserTrace().track(236);
				}
				// 今天首次登录
				if (lastLoginTime == 0 || lastLoginTime < today) {
					generalPreferences.edit().putLong("last_login_time", System.currentTimeMillis())
							.commit();
					GJApplication.getUserTrace().track(237);
				}
				// 保存用户名
				UserSessionStore.saveCredentials(activity.mLoginName, "",
						activity.prefsName);
				// The stored password was just replaced by an empty string; the result intent
				// carries the login id under "key".
				Intent intent = new Intent();
				intent.putExtra("key", UserSessionStore.getLoginId(activity.context));
				activity.setResult(Activity.RESULT_OK, intent);
				
					activity.finish();

				activity.showPointsToast();
				Context context = activity.context;
				// 验证会话信息
				String loginId = UserSessionStore.getLoginId(context);

				// Each session value comes from the AppHelper cache first and falls back to
				// UserSessionStore when missing or empty.
				String ologinId = (String) AppHelper.getCache("loginId");
				if (ologinId == null || ologinId.length() == 0) {
					ologinId = UserSessionStore.getLoginId(context);
				}

				String ologinName = (String) AppHelper.getCache("loginName");
				if (ologinName == null || ologinName.length() == 0) {
					ologinName = UserSessionStore.getLoginName(context);
				}

				String osessionId = (String) AppHelper.getCache("sessionId");
				if (osessionId == null || osessionId.length() == 0) {
					osessionId = UserSessionStore.getSessionId(context);
				}

				String otoken = (String) AppHelper.getCache("Token");
				if (otoken == null || otoken.length() == 0) {
					otoken = UserSessionStore.getToken(context);
				}

				boolean hasLoginId = (ologinId != null && ologinId.length() > 0) ? true
						: false;
				boolean hasLoginName = (ologinName != null && ologinName.length() > 0) ? true
						: false;
				boolean hasSessionId = (osessionId != null && osessionId.length() > 0) ? true
						: false;
				boolean hasToken = (otoken != null && otoken.length() > 0) ? true
						: false;

				// 会话信息完整时发送请求
				if (hasLoginId && hasLoginName && hasSessionId && hasToken) {
					CreditResponseListener loginResult = new CreditResponseListener(
							context);

					HttpGet requestBase = null;

					HashMap<String, String> params = new HashMap<String, String>();

					// The request carries loginId read from UserSessionStore, not the cached
					// value, and is not tagged with requestSeq.
					params.put("login_id", URLEncoder.encode(loginId));
					requestBase = (HttpGet) RequestFactory.buildAutoLoginRequest(
							context, params);
					ServiceRequest serviceRequest = new ServiceRequest(
							0, requestBase);
					serviceRequest.finished = false;
					serviceRequest.setListener(loginResult);
					RequestDispatcher.getInstance()
							.enqueue(serviceRequest);
				}

			}
			break;
		}
	}
}
