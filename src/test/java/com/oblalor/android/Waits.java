/*
 * Polls a condition for up to ten seconds, running the main looper's queued tasks before each
 * check and sleeping 10 ms between checks.
 */
package com.oblalor.android;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.function.BooleanSupplier;

/** Runs the paused main looper while worker threads answer, until a condition holds. */
public final class Waits {
    public static boolean until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // An interrupt ends the wait early with false, the same result as a timeout.
                return false;
            }
        }
        return false;
    }
}
