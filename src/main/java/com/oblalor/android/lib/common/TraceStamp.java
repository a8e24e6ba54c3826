package com.oblalor.android.lib.common;

/**
 * Time stamp carried by each user trace: seconds since the epoch.
 */
public final class TraceStamp {
    public static long current() {
        // Integer division drops the milliseconds, e.g. 1700000000999 ms gives 1700000000.
        return System.currentTimeMillis() / 1000;
    }
}
