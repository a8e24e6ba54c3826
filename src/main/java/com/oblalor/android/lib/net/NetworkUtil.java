/*
 * Reads the active network from the system ConnectivityManager. It reports whether that network is
 * connected, and on mobile networks it routes an Apache HttpClient through the system default
 * proxy.
 */
package com.oblalor.android.lib.net;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.conn.params.ConnRoutePNames;

public final class NetworkUtil {

    private static NetworkInfo activeNetwork(final Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Either a missing ConnectivityManager or no active network yields null, which both
        // callers treat as no network.
        return cm == null ? null : cm.getActiveNetworkInfo();
    }

    public static boolean isNetworkAvailable(final Context context) {
        NetworkInfo info = activeNetwork(context);
        return info != null && info.isConnected();
    }

    /**
     * On a mobile network that has a proxy, requests go through that proxy.
     */
    public static void configureHttpClient(final Context context, final HttpClient client) {
        NetworkInfo info = activeNetwork(context);
        if (info != null && info.getType() == ConnectivityManager.TYPE_MOBILE) {
            String host = Proxy.getDefaultHost();
            int port = Proxy.getDefaultPort();
            // Proxy.getDefaultPort returns -1 when none is set, so the client keeps a direct route
            // unless both a host and a positive port exist.
            if (host != null && port > 0) {
                client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, new HttpHost(host, port));
            }
        }
    }
}
