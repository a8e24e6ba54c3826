/*
 * Loads the start page after registration has replied; UserIdCallback runs it on the UI thread.
 */
package com.oblalor.android.bat.activities;

import com.oblalor.android.bat.application.BatchGJApplication;
import com.oblalor.android.bat.service.ServiceProtocol;

final class LoadUrlTask implements Runnable {
	
	final UserIdCallback callback;

	LoadUrlTask(UserIdCallback callback) {
		this.callback = callback;
	}

	@Override
	public void run() {
		final String url = BatchGJApplication.properties.getProperty("url");
		if (url != null) {
			// Same steps as the direct path in onCreate: cookie first, then the url with the
			// customerid suffix; with no url property nothing happens.
			AndroidBatchActivity.syncCookie(url,
					ServiceProtocol.fallbackDomain);
			callback.activity.webView.loadUrl(url
					+ "&from=ganji_client_"
					+ BatchGJApplication.properties.getProperty("customerid"));
		}
	}
}
