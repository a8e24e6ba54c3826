/*
 * Hands each WebView download to other apps: its URL is parsed into an ACTION_VIEW intent started
 * from the held activity, and the other download details go unused.
 */
package com.oblalor.android.bat.activities;

import android.content.Intent;
import android.net.Uri;
import android.webkit.DownloadListener;

/**
 * A download opens in the system's viewer.
 */
final class BatchDownloadListener implements DownloadListener {

	final AndroidBatchActivity activity;

	BatchDownloadListener(AndroidBatchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onDownloadStart(String url, String userAgent, String contentDisposition,
			String mimetype, long contentLength) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
	}
}
