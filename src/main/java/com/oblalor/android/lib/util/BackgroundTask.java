/*
 * Declares an empty final class with no fields or methods.
 */
package com.oblalor.android.lib.util;

public final class BackgroundTask {
}
