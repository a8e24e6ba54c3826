/*
 * Feeds load progress to the activity: it records the value, resizes the progress bar, and on the
 * first report below 100 marks a load as running and switches the refresh icon.
 */
package com.oblalor.android.bat.activities;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class BatchChromeClient extends WebChromeClient {
	
	final AndroidBatchActivity activity;

	BatchChromeClient(AndroidBatchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onProgressChanged(final WebView view, final int newProgress) {
		activity.progress = newProgress;
		if (newProgress < 100 && activity.loading) {
			activity.loading = false;
			activity.updateRefreshButton();
		}

		activity.updateProgressBar(newProgress);
	}
}
