/*
 * Hosts one WebView under a toolbar of back, forward, home and refresh buttons, with an image
 * stretched as a progress bar and a loading overlay that blocks input until the first page
 * finishes. onCreate either registers the device to get a user id, in which case UserIdCallback
 * later loads the start page and its deliver step runs the version check, or loads the page and
 * runs the check at once. The helper classes in this package read and write the package-private
 * fields here, so those fields are state shared among them.
 */
package com.oblalor.android.bat.activities;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.CookieManager;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.bat.shzgzbd.R;
import com.oblalor.android.bat.application.BatchGJApplication;
import com.oblalor.android.bat.service.CheckVersionRequest;
import com.oblalor.android.bat.service.Cookie;
import com.oblalor.android.bat.service.ServiceProtocol;
import com.oblalor.android.bat.service.UserRegisterRequest;

public class AndroidBatchActivity extends Activity implements OnClickListener {

	ImageView backButton;

	ImageView forwardButton;

	private ImageView homeButton;

	private ImageView refreshButton;

	private ImageView progressBar;

	View loadingView;

	BatchGJApplication app;

	/**
	 * Last value from BatchChromeClient, kept so onConfigurationChanged can redraw the bar at the
	 * new screen width.
	 */
	int progress;
	
	private Drawable cancelDrawable;

	private Drawable refreshDrawable;

	WebView webView;

	/**
	 * True between onCreate and onDestroy; UserIdCallback and UpgradeCheckCallback ignore replies
	 * that arrive while it is false.
	 */
	boolean active;

	/**
	 * True when no page load is running: BatchWebViewClient sets it on finish or error,
	 * BatchChromeClient clears it on the first progress report below 100. While true the refresh
	 * button reloads; while false it stops the load.
	 */
	boolean loading = true;

	final void updateNavButtons() {
		// runOnUiThread runs the task at once when already on the UI thread and queues it
		// otherwise, so callers on any thread can use this.
		runOnUiThread(new NavStateUpdater(this));
	}

	final void updateProgressBar(int progress) {
		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) progressBar
				.getLayoutParams();
		// Width scales with the screen: with screenWidth 480 and progress 45, 480*45/100 gives 216
		// pixels; multiplying before dividing keeps integer division from dropping small steps to
		// zero.
		lp.width = BatchGJApplication.screenWidth * progress / 100;
		progressBar.setLayoutParams(lp);
	}

	final void showUpdateDialog(String url) {
		// The timestamp is taken when the offer is made, so UpgradeCheckCallback counts days to
		// the next offer from here, whichever button the user picks.
		app.lastUpdateNotify = System.currentTimeMillis();
		BatchGJApplication.saveLong(this, "PREFERNCE_KEY_LAST_UPDATE_NOTIFY",
				app.lastUpdateNotify);
		// Confirming opens url and resets the decline count; declining raises it.
		OpenUpgradeListener positive = new OpenUpgradeListener(this, url);
		DeclineUpgradeListener negative = new DeclineUpgradeListener(this);
		runOnUiThread(new ConfirmDialogTask(this, positive, negative));
	}

	final void updateRefreshButton() {
		// refreshDrawable shows while idle and cancelDrawable while a page loads, matching what
		// onClick does for the refresh button.
		if (loading) {
			refreshButton.setImageDrawable(refreshDrawable);
		} else {
			refreshButton.setImageDrawable(cancelDrawable);
		}
	}

	static void syncCookie(String url, String domain) {
		// The cookie value is the stored userid property; both callers set it for url before
		// loadUrl, so the first request already carries it.
		final Cookie cookie = new Cookie("__utmganji_v20110909",
				BatchGJApplication.properties.getProperty("userid"));
		cookie.setPath("/");
		cookie.setDomain(domain);
		CookieManager.getInstance().setCookie(url, cookie.toString());
	}

	final void reportScreenInfo() {
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Sends the screen width in pixels with the version check; UpgradeCheckCallback handles
		// the reply.
		ServiceProtocol.post(new CheckVersionRequest("1", 
				String.valueOf(dm.widthPixels), "", "1"),
		new UpgradeCheckCallback(this));
	}

	private void showExitDialog() {
		runOnUiThread(new ExitDialogTask(this));
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		// While the overlay is visible every key event is consumed here and never reaches
		// onKeyDown; only a back press does anything, opening the exit dialog.
		boolean result = true;
		// forbidden if still loading
		if (loadingView.getVisibility() == View.GONE) {
			result = super.dispatchKeyEvent(event);
		} else {
			// Checking ACTION_DOWN alone means one press shows one dialog, not one for the down
			// and one for the up event.
			if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
					&& event.getAction() == KeyEvent.ACTION_DOWN) {
				showExitDialog();
			}

		}
		return result;
	}
	
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// forbidden if still loading
		if (loadingView.getVisibility() != View.GONE) {
			// Returning true marks the touch handled, so no view below, the WebView included,
			// receives it.
			return true;
		}
		return super.dispatchTouchEvent(ev);
	}

	@Override
	public void onClick(View aView) {
		switch (aView.getId()) {
		case R.id.back:
			try {
				webView.goBack();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.forward:
			try {
				webView.goForward();
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.refresh:
			try {
				// Reloads when idle and stops when a load is running, following the meaning of
				// loading above.
				if (loading) {
					webView.reload();
				} else {
					webView.stopLoading();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		case R.id.home:
			try {
				// The history is read from a copy; stepping back by the current index lands on
				// entry 0, e.g. at index 3 goBackOrForward(-3) returns to the first page loaded.
				WebBackForwardList wl = webView.copyBackForwardList();
				if (wl != null)
					webView.goBackOrForward(-wl.getCurrentIndex());
			} catch (Exception e) {
				e.printStackTrace();
			}

			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// 判断当前是横屏还是竖屏
		if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
			// TODO: in portrait
		} else {
			if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
				// TODO: in landscape
			}
		}

		// Stores the new size in the shared static fields, then redraws the bar at the same
		// percentage for the new width.
		DisplayMetrics dm = getApplicationContext().getResources()
				.getDisplayMetrics();

		BatchGJApplication.screenHeight = dm.heightPixels;
		BatchGJApplication.screenWidth = dm.widthPixels;

		updateProgressBar(progress);

		super.onConfigurationChanged(newConfig);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		app = (BatchGJApplication) getApplication();

		setContentView(R.layout.main);

		backButton = (ImageView) findViewById(R.id.back);
		backButton.setOnClickListener(this);

		forwardButton = (ImageView) findViewById(R.id.forward);
		forwardButton.setOnClickListener(this);

		homeButton = (ImageView) findViewById(R.id.home);
		homeButton.setOnClickListener(this);

		refreshButton = (ImageView) findViewById(R.id.refresh);
		refreshButton.setOnClickListener(this);

		progressBar = (ImageView) findViewById(R.id.progressbar);

		loadingView = findViewById(R.id.loading_linearlayout);

		webView = (WebView) findViewById(R.id.webview);

		final WebSettings webSettings = webView.getSettings();
		webSettings.setJavaScriptEnabled(true);

		webView.setWebViewClient(new BatchWebViewClient(this));
		webView.setWebChromeClient(new BatchChromeClient(this));
		webView.setDownloadListener(new BatchDownloadListener(
				this));

		refreshDrawable = getResources().getDrawable(R.drawable.selector_refresh);
		cancelDrawable = getResources().getDrawable(R.drawable.selector_cancel);

		// Buttons start matched to the empty history, and the refresh icon starts idle because
		// loading starts true.
		updateNavButtons();

		updateRefreshButton();

		active = true;

		// With no user id yet, the device id is sent for registration and the page waits for
		// UserIdCallback; the device id is null when no TelephonyManager is available.
		if (app.userId == null) {
			UserRegisterRequest request = new UserRegisterRequest();
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			request.userName = telephonyManager != null ? telephonyManager
					.getDeviceId() : null;
			ServiceProtocol.post(request, new UserIdCallback(this));
		} else {
			final String url = BatchGJApplication.properties.getProperty("url");
			if (url != null) {
				syncCookie(url, ServiceProtocol.fallbackDomain);
				// The suffix begins with '&', so it forms an extra query parameter only when the
				// stored url already has a query part; with no url property nothing loads, but the
				// version check still runs.
				webView.loadUrl(url
						+ "&from=ganji_client_"
						+ BatchGJApplication.properties
								.getProperty("customerid"));
			}

			reportScreenInfo();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cleared so that network replies arriving later see the activity as gone and do nothing.
		active = false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean result = true;

		// Reached only once the overlay is hidden, since dispatchKeyEvent swallows keys before
		// then; back walks the WebView history and asks to exit only at its start.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			if (webView.canGoBack() == true) {
				webView.goBack();
			} else {
				showExitDialog();
			}
		} else {
			result = super.onKeyDown(keyCode, event);
		}
		return result;
	}
}
