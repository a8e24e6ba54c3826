/*
 * Keeps the logged-in user's data in the private "userinfo" SharedPreferences file and mirrors
 * each written field into the AppHelper cache. It also holds the login id in a static field so
 * getLoginId can skip preferences. saveLoginInfo stores a full login, including the session id and
 * token, and then broadcasts ACTION_USER_CHANGE. saveUserInfo refreshes profile fields without a
 * broadcast. The getters read preferences and return "" for keys that were never written.
 */
package com.oblalor.android.lib.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.oblalor.android.GJApplication;
import com.oblalor.android.data.AppHelper;
import com.oblalor.android.lib.util.LogUtil;

/**
 * User session store
 * 
 */
public final class UserSessionStore {
    /**
     * Process-wide copy of the login id; null or empty means getLoginId must read preferences.
     * Both save methods refresh it with a non-empty id, and clearCachedLoginId resets it.
     */
    private static String cachedLoginId;

    /**
     * Returns "" until a saveLoginInfo call has stored a non-empty session id.
     */
    public static String getSessionId(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        String sessionId = sp.getString("sessionId", "");
        return sessionId;
    }

    /**
     * Forces the next getLoginId call to reread preferences; the stored preference itself is left
     * untouched.
     */
    public static void clearCachedLoginId() {
        cachedLoginId = null;
    }

    public static void saveLoginInfo(final Context context, final String loginId, final String loginName, final String credit, final String sessionId,
            final String Token, final String info_complete) {

        SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);

        SharedPreferences.Editor edt = sp.edit();

        // Null or empty arguments are skipped, so the value stored by an earlier login stays in
        // place instead of being erased. Only non-empty fields change.
        if (loginId != null && loginId.length() > 0) {
            edt.putString("loginId", loginId);
            AppHelper.removeCache("loginId");
            AppHelper.putCache("loginId", loginId);
            cachedLoginId = loginId;
        }
        if (loginName != null && loginName.length() > 0) {
            AppHelper.removeCache("loginName");
            AppHelper.putCache("loginName", loginName);
            edt.putString("loginName", loginName);
        }
        if (credit != null && credit.length() > 0) {
            AppHelper.removeCache("dayCredit");
            AppHelper.putCache("dayCredit", credit);
            edt.putString("dayCredit", credit);
        }
        if (sessionId != null && sessionId.length() > 0) {
            AppHelper.removeCache("sessionId");
            AppHelper.putCache("sessionId", sessionId);
            edt.putString("sessionId", sessionId);
        }
        if (Token != null && Token.length() > 0) {
            AppHelper.removeCache("Token");
            AppHelper.putCache("Token", Token);
            edt.putString("Token", Token);
        }
        if (info_complete != null && info_complete.length() > 0) {
            AppHelper.removeCache("info_complete");
            AppHelper.putCache("info_complete", info_complete);
            edt.putString("info_complete", info_complete);
        }

        // commit writes every put above in one synchronous step, so the preferences already hold
        // the new values when the broadcast below goes out.
        edt.commit();

        LogUtil.debug("DataCore", "loginName==" + loginName);
        LogUtil.debug("DataCore", "loginId==" + loginId);
        LogUtil.debug("DataCore", "info_complete==" + info_complete);

        Intent intent = new Intent("com.oblalor.android.action.ACTION_USER_CHANGE");
        intent.putExtra("key", false);
        context.sendBroadcast(intent);
    }

    public static void saveUserInfo(final Context context, final String loginId, final String loginName, final boolean isPhone, final String credit,
            final String info_complete) {

        SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = sp.edit();

        if (loginId != null && loginId.length() > 0) {
            edt.putString("loginId", loginId);
            AppHelper.removeCache("loginId");
            AppHelper.putCache("loginId", loginId);
            cachedLoginId = loginId;
        }
        if (loginName != null && loginName.length() > 0) {
            AppHelper.removeCache("loginName");
            AppHelper.putCache("loginName", loginName);
            edt.putString("loginName", loginName);
        }
        // isPhone has no empty case to skip, so each call overwrites both its cache entry and its
        // preference.
        AppHelper.removeCache("isPhone");
        AppHelper.putCache("isPhone", Boolean.valueOf(isPhone));
        edt.putBoolean("isPhone", isPhone);
        // Credit is stored under the key credit here, while saveLoginInfo uses dayCredit.
        // dayCredit is the only key that getDayCredit reads.
        if (credit != null && credit.length() > 0) {
            AppHelper.removeCache("credit");
            AppHelper.putCache("credit", credit);
            edt.putString("credit", credit);
        }
        if (info_complete != null && info_complete.length() > 0) {
            AppHelper.removeCache("info_complete");
            AppHelper.putCache("info_complete", info_complete);
            edt.putString("info_complete", info_complete);
        }
        edt.commit();
        LogUtil.debug("DataCore", "loginName==" + loginName);
        LogUtil.debug("DataCore", "isPhone==" + isPhone);
        LogUtil.debug("DataCore", "credit ==" + credit);
        LogUtil.debug("DataCore", "loginId==" + loginId);
        LogUtil.debug("DataCore", "info_complete==" + info_complete);
    }

    /**
     * Writes the username and password to a separate preferences file named by the authority
     * argument. It uses the application context, so callers pass no Context.
     */
    public static void saveCredentials(String username, String password, String authority) {
        Context context = GJApplication.getAppContext();
        SharedPreferences pref = context.getSharedPreferences(authority, Context.MODE_PRIVATE);
        SharedPreferences.Editor edt = pref.edit();
        edt.putString("username", username);
        edt.putString("password", password);
        edt.commit();
    }

    public static String getLoginId(final Context context) {
        // Example: with the cache null and loginId "u1" stored, the first call caches and returns
        // "u1" and later calls skip preferences. If nothing is stored, the cache becomes "" and
        // every call reads preferences again.
        if (TextUtils.isEmpty(cachedLoginId)) {
            SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
            cachedLoginId = sp.getString("loginId", "");
            return cachedLoginId;
        } else {
            return cachedLoginId;
        }
    }

    public static String getLoginName(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        String loginName = sp.getString("loginName", "");

        return loginName;
    }

    public static String getToken(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        String Token = sp.getString("Token", "");
        return Token;
    }

    public static String getDayCredit(final Context context) {
        SharedPreferences sp = context.getSharedPreferences("userinfo", Context.MODE_PRIVATE);
        String dayCredit = sp.getString("dayCredit", "");
        return dayCredit;
    }
}
