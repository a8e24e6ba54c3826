/*
 * Loads the shell's settings and saved state once, when the application is created. onCreate fills
 * the static properties from the bundled asset, records the screen size in static fields, and
 * copies three values from the "batch" preferences into instance fields. The static save helpers
 * write to that same file but leave the fields alone, so a saved value reaches them only at the
 * next onCreate.
 */
package com.oblalor.android.bat.application;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.DisplayMetrics;

import com.oblalor.android.GJApplication;
import com.oblalor.android.bat.response.CheckVersionResponse;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The browser shell's application: its settings from assets/bat.properties ("url", "customerid")
 * and the state the launcher keeps in the preferences.
 */
public class BatchGJApplication extends GJApplication {

	private static final String PREFERENCES = "batch";

	public static Properties properties = new Properties();

	public static int screenWidth;

	public static int screenHeight;

	public String userId;

	public long lastUpdateNotify;

	public int conFalseTimes;

	/**
	 * The last version check answer.
	 */
	public CheckVersionResponse store;

	@Override
	public void onCreate() {
		// Both trace flags are set before super.onCreate, so they already hold while the base
		// class's onCreate runs.
		GJApplication.userTraceEnabled = true;
		GJApplication.commercialTraceEnabled = true;
		super.onCreate();

		properties = new Properties();
		// On an IOException the stack trace is printed and startup goes on with whatever was
		// loaded, possibly nothing.
		try {
			InputStream in = getAssets().open("bat.properties");
			properties.load(in);
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
		}

		DisplayMetrics dm = getResources().getDisplayMetrics();
		screenWidth = dm.widthPixels;
		screenHeight = dm.heightPixels;

		SharedPreferences sp = getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
		userId = sp.getString("PREFERNCE_KEY_USERID", null);
		// The stored id is also put under "userid" so readers of properties see it; with no stored
		// id nothing is added.
		if (userId != null) {
			properties.put("userid", userId);
		}
		lastUpdateNotify = sp.getLong("PREFERNCE_KEY_LAST_UPDATE_NOTIFY", 0);
		conFalseTimes = sp.getInt("PREFERNCE_KEY_CON_FALSE_TIMES", 0);
	}

	public static void saveString(Context context, String key, String value) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static void saveInt(Context context, String key, int value) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putInt(key, value).commit();
	}

	public static void saveLong(Context context, String key, long value) {
		context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().putLong(key, value).commit();
	}
}
