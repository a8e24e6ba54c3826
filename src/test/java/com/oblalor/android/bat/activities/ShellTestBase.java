/*
 * Provides shared Robolectric setup for the shell activity tests. Before each test a fresh
 * StubServer is started and the manifest's application is pointed at it; after the test the server
 * is stopped. Helpers launch AndroidBatchActivity, read its WebView shadow, fake a finished page
 * load, wait on background work, click dialog buttons, and read the "batch" preferences the
 * application writes.
 */
package com.oblalor.android.bat.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.SharedPreferences;

import com.oblalor.android.Waits;
import com.oblalor.android.bat.application.BatchGJApplication;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWebView;

import stubs.StubServer;

/** The launcher under the manifest's application, against StubServer. */
@RunWith(RobolectricTestRunner.class)
public abstract class ShellTestBase {
    StubServer server;
    BatchGJApplication app;

    @Before
    public void startServer() throws Exception {
        // The cast gives tests direct access to the application's fields, such as userId, store
        // and the decline counters.
        app = (BatchGJApplication) RuntimeEnvironment.getApplication();
        server = new StubServer();
        // This must run before any launch so that the first start-up requests reach this server.
        server.pointApp();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    AndroidBatchActivity launch() {
        // setup() runs the activity through create, start and resume, so its start-up requests are
        // already under way when this returns.
        return Robolectric.buildActivity(AndroidBatchActivity.class).setup().get();
    }

    /**
     * Reports the page the WebView was last asked for as loaded, as a WebView does: Robolectric's
     * fetches nothing.
     */
    static void finishPage(AndroidBatchActivity activity, boolean newEntry) {
        String url = page(activity).getLastLoadedUrl();
        // The URL goes into history only for a new entry, so a reload or back step can be reported
        // without growing the history.
        if (newEntry) {
            page(activity).pushEntryToHistory(url);
        }
        // Progress 100 is reported first and page-finished second, in that order, with the
        // WebView's current URL.
        activity.webView.getWebChromeClient().onProgressChanged(activity.webView, 100);
        activity.webView.getWebViewClient().onPageFinished(activity.webView, activity.webView.getUrl());
        Waits.until(() -> true);
    }

    static ShadowWebView page(AndroidBatchActivity activity) {
        return shadowOf(activity.webView);
    }

    /** Waits for the condition, then lets the posted work that follows it run. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        assertTrue(Waits.until(condition));
        // The pause gives background threads time to post their follow-up work after the condition
        // becomes true, and the following wait lets that work run.
        Thread.sleep(100);
        Waits.until(() -> true);
    }

    static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        Waits.until(() -> true);
    }

    SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE, and the name must match the file the application writes.
        return app.getSharedPreferences("batch", 0);
    }

    static AlertDialog dialog() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // A dismissed dialog counts as absent, so tests can use assertNull to mean that nothing is
        // prompting.
        return dialog != null && dialog.isShowing() ? dialog : null;
    }
}
