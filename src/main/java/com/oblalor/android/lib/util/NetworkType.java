/*
 * Two kinds of network connection: mobile data or Wi-Fi.
 */
package com.oblalor.android.lib.util;

public enum NetworkType {
    MOBILE, WIFI
}
