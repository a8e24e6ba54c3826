/*
 * Tracks page loads for the activity and decides where links open. A finished or failed load marks
 * the activity idle and refreshes its buttons; a finish while the overlay is visible also hides
 * it.
 */
package com.oblalor.android.bat.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class BatchWebViewClient extends WebViewClient {
	
	final AndroidBatchActivity activity;

	BatchWebViewClient(AndroidBatchActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {
		activity.loading = true;
		activity.updateNavButtons();
		activity.updateRefreshButton();

		if (activity.loadingView.getVisibility() != View.GONE) {
			// Posted only while the overlay is still visible, so after the first finished page
			// this step no longer runs.
			activity.runOnUiThread(new HideLoadingTask(this));
		}
	}

	@Override
	public void onReceivedError(final WebView view, final int errCode,
			final String description, final String failingUrl) {
		activity.updateNavButtons();
		activity.loading = true;
		activity.updateRefreshButton();
	}

	@Override
	public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
		// mailto and tel links go to another app and every other link loads in this WebView;
		// returning true keeps the WebView from also handling the link itself.
		if (url.startsWith("mailto:") || url.startsWith("tel:")) {
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				activity.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				// No app on this device takes the link: it does nothing.
			}
		} else {
			view.loadUrl(url);
		}
		return true;
	}
}
