/*
 * Thin wrappers around android.util.Log that log only while the public static enabled flag is
 * true. info and debug also skip null messages, while error passes msg on unchecked.
 */
package com.oblalor.android.lib.util;

import android.util.Log;

public final class LogUtil {

    public static boolean enabled = true;

    public static void info(final String tag, final String msg) {
        if (enabled && msg != null) {
            Log.i(tag, msg);
        }
    }

    public static void error(final String tag, final String msg,
            final Throwable throwable) {
        if (enabled)
            Log.e(tag, msg, throwable);
    }

    public static void debug(final String tag, final String msg) {
        if (enabled && msg != null) {
            Log.d(tag, msg);
        }
    }
}
