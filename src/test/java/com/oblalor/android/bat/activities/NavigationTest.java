/*
 * Drives the launcher's navigation against the stub server from ShellTestBase. It covers the back,
 * forward, home and refresh buttons, the progress bar width across a rotation, and input during
 * the first load. It also covers the back key's walk through history to an exit dialog, and how
 * mail, phone and download links go to system apps. Page loads are completed by hand through
 * finishPage, and Waits.until(() -> true) idles the main looper once so that posted dialogs
 * appear.
 */
package com.oblalor.android.bat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.bat.shzgzbd.R;
import com.oblalor.android.Waits;
import com.oblalor.android.bat.application.BatchGJApplication;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.Robolectric;

public class NavigationTest extends ShellTestBase {

    @Before
    public void currentVersion() {
        // Runs before each test, making the stub's newest version equal the 1.0.0 versionId the
        // client sends.
        server.newestVersion = "1.0.0";
    }

    /** The launcher with its first page loaded. */
    private AndroidBatchActivity loaded() throws Exception {
        AndroidBatchActivity activity = launch();
        // Waiting for store means the version check has answered before the first page is
        // finished.
        await(() -> app.store != null);
        finishPage(activity, true);
        return activity;
    }

    private static void follow(AndroidBatchActivity activity, String url) {
        // Every followed link must be taken over by the client; only http addresses load a page
        // that needs finishing, while mailto and tel links leave the current page.
        assertTrue(page(activity).getWebViewClient().shouldOverrideUrlLoading(activity.webView, url));
        if (url.startsWith("http")) {
            finishPage(activity, true);
        }
    }

    private static boolean key(AndroidBatchActivity activity, int code) {
        return activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
    }

    @Test
    public void historyButtonsMoveThroughTheWebViewHistory() throws Exception {
        AndroidBatchActivity activity = loaded();
        String first = activity.webView.getUrl();
        assertFalse(activity.backButton.isEnabled());
        follow(activity, server.url() + "/page?n=2");
        follow(activity, server.url() + "/page?n=3");
        assertTrue(activity.backButton.isEnabled());
        assertFalse(activity.forwardButton.isEnabled());

        // After back, the URL is n=2 and forward turns on; the forward step needs no finishPage
        // before n=3 is read back.
        activity.findViewById(R.id.back).performClick();
        finishPage(activity, false);
        assertEquals(server.url() + "/page?n=2", activity.webView.getUrl());
        assertTrue(activity.forwardButton.isEnabled());

        activity.findViewById(R.id.forward).performClick();
        assertEquals(server.url() + "/page?n=3", activity.webView.getUrl());

        activity.findViewById(R.id.home).performClick();
        finishPage(activity, false);
        assertEquals(first, activity.webView.getUrl());
        assertFalse(activity.backButton.isEnabled());
    }

    @Test
    public void refreshReloadsAFinishedPageAndStopsOneLoading() throws Exception {
        AndroidBatchActivity activity = loaded();
        ImageView refresh = activity.findViewById(R.id.refresh);
        int refreshIcon = shadowOf(refresh.getDrawable()).getCreatedFromResId();
        assertEquals(R.drawable.selector_refresh, refreshIcon);
        refresh.performClick();
        assertEquals(1, page(activity).getReloadInvocations());

        // Progress 30 marks the page as loading and swaps the icon to the cancel selector; a click
        // then stops the load instead of reloading, so the reload count stays 1 and loading turns
        // false.
        activity.webView.getWebChromeClient().onProgressChanged(activity.webView, 30);
        assertEquals(R.drawable.selector_cancel, shadowOf(refresh.getDrawable()).getCreatedFromResId());
        refresh.performClick();
        assertEquals(1, page(activity).getReloadInvocations());
        assertFalse(activity.loading);

        finishPage(activity, false);
        assertEquals(R.drawable.selector_refresh, shadowOf(refresh.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void progressBarIsThatShareOfTheScreenWidthAlsoAfterRotation() throws Exception {
        // Built without an intent; the bar width is the progress share of screenWidth, e.g. 480 px
        // at 40 percent gives 192.
        ActivityController<AndroidBatchActivity> controller = Robolectric.buildActivity(AndroidBatchActivity.class).setup();
        AndroidBatchActivity activity = controller.get();
        View bar = activity.findViewById(R.id.progressbar);
        activity.webView.getWebChromeClient().onProgressChanged(activity.webView, 40);
        assertEquals(BatchGJApplication.screenWidth * 40 / 100, ((FrameLayout.LayoutParams) bar.getLayoutParams()).width);

        int portraitWidth = BatchGJApplication.screenWidth;
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange(new Configuration(app.getResources().getConfiguration()));
        // assertSame shows the activity handles the rotation itself instead of being recreated,
        // and the bar is resized from the new, wider screenWidth.
        assertSame(activity, controller.get());
        assertTrue(BatchGJApplication.screenWidth > portraitWidth);
        assertEquals(BatchGJApplication.screenWidth * 40 / 100, bar.getLayoutParams().width);
    }

    @Test
    public void inputIsSwallowedWhileLoadingAndBackOffersExit() throws Exception {
        AndroidBatchActivity activity = Robolectric.buildActivity(AndroidBatchActivity.class).setup().get();
        long now = SystemClock.uptimeMillis();
        View home = activity.findViewById(R.id.home);
        home.setOnTouchListener((v, e) -> { throw new AssertionError("touch passed through"); });
        // Before the first page finishes, the touch is consumed at the activity, so the home
        // view's listener, which would throw, is never reached.
        assertTrue(activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0)));
        // Menu is swallowed too and opens no dialog, while back still returns true and leads to
        // the exit dialog.
        assertTrue(key(activity, KeyEvent.KEYCODE_MENU));
        assertNull(dialog());
        assertTrue(key(activity, KeyEvent.KEYCODE_BACK));
        // Idles the main looper once so the posted exit dialog is shown.
        Waits.until(() -> true);
        AlertDialog exit = dialog();
        assertNotNull(exit);
        assertEquals("您确定要退出？", shadowOf(exit).getMessage());
        click(exit, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void backWalksTheHistoryThenConfirmedExitFinishes() throws Exception {
        AndroidBatchActivity activity = loaded();
        follow(activity, server.url() + "/page?n=2");
        // With one page of history, back calls goBack once and opens no dialog.
        key(activity, KeyEvent.KEYCODE_BACK);
        Waits.until(() -> true);
        assertEquals(1, page(activity).getGoBackInvocations());
        assertNull(dialog());

        key(activity, KeyEvent.KEYCODE_BACK);
        Waits.until(() -> true);
        // On the first page back shows the exit dialog; confirming it destroys the WebView and
        // finishes the activity.
        click(dialog(), DialogInterface.BUTTON_POSITIVE);
        assertTrue(page(activity).wasDestroyCalled());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mailAndPhoneLinksAndDownloadsOpenInSystemApps() throws Exception {
        AndroidBatchActivity activity = loaded();
        String before = activity.webView.getUrl();
        for (String url : new String[] {"mailto:a@example.com", "tel:10086"}) {
            // Mail and phone links start ACTION_VIEW with the unchanged address and leave the
            // loaded page as it was.
            follow(activity, url);
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(url, intent.getDataString());
        }
        assertEquals(before, activity.webView.getUrl());

        // The page's download listener also opens the file address with ACTION_VIEW.
        page(activity).getDownloadListener().onDownloadStart(server.url() + "/file.apk", "", "", "application/vnd.android.package-archive", 10);
        Intent download = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals(server.url() + "/file.apk", download.getDataString());
        // With unresolvable intents now throwing, a mail link must still be taken over without an
        // exception escaping.
        shadowOf(app).checkActivities(true);
        follow(activity, "mailto:a@example.com");
    }
}
