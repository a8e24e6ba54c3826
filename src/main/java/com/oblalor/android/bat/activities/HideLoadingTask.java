/*
 * Hides the loading overlay, after which dispatchKeyEvent and dispatchTouchEvent pass input
 * through again.
 */
package com.oblalor.android.bat.activities;

import android.view.View;

final class HideLoadingTask implements Runnable {
	
	final BatchWebViewClient client;

	HideLoadingTask(BatchWebViewClient client) {
		this.client = client;
	}

	@Override
	public void run() {
		client.activity.loadingView.setVisibility(View.GONE);
	}
}
