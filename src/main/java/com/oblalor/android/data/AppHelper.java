package com.oblalor.android.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.Toast;

import com.oblalor.android.GJApplication;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Client values the requests carry, and an in-memory cache shared by the login flow.
 */
public final class AppHelper {

    /**
     * Synchronized so login threads and the main thread can share it. Iterating over it still
     * needs a lock on the map.
     */
    private static final Map<String, Object> cache = Collections.synchronizedMap(new HashMap<String, Object>());

    /**
     * One id for this install: made on first use and kept in the preferences.
     */
    public static synchronized String getUuid(final Context context) {
        // The method lock makes the read and the first write one step within this process, so two
        // threads cannot create different ids.
        SharedPreferences sp = context.getSharedPreferences("AppHelper", Context.MODE_PRIVATE);
        String uuid = sp.getString("uuid", null);
        if (uuid == null) {
            uuid = UUID.randomUUID().toString();
            // commit writes before returning, so the id is stored before any request carries it.
            sp.edit().putString("uuid", uuid).commit();
        }
        return uuid;
    }

    /**
     * Device model, screen size and system release, e.g. "Nexus#480*800#4.0".
     */
    public static String getClientAgent(final Context context) {
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        // Width and height follow the current orientation, so the agent string changes after a
        // rotation.
        return Build.MODEL + "#" + dm.widthPixels + "*" + dm.heightPixels + "#" + Build.VERSION.RELEASE;
    }

    public static String getAgencyId() {
        return GJApplication.getAgencyId();
    }

    public static void showToast(final Context context, final String msg) {
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }

    public static Object getCache(final String key) {
        return cache.get(key);
    }

    public static void putCache(final String key, final Object value) {
        cache.put(key, value);
    }

    public static void removeCache(final String key) {
        cache.remove(key);
    }
}
