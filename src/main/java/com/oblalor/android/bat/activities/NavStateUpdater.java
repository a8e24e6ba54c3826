/*
 * Enables the back and forward buttons exactly when the WebView history allows each move;
 * updateNavButtons runs it on the UI thread after each finished or failed load.
 */
package com.oblalor.android.bat.activities;

final class NavStateUpdater implements Runnable {
	
	final AndroidBatchActivity activity;

	NavStateUpdater(AndroidBatchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void run() {
		if (activity.webView.canGoBack() == true) {
			activity.backButton.setEnabled(true);
		} else {
			activity.backButton.setEnabled(false);
		}

		if (activity.webView.canGoForward() == true) {
			activity.forwardButton.setEnabled(true);
		} else {
			activity.forwardButton.setEnabled(false);
		}
	}
}
