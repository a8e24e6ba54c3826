/*
 * Checks ActionActivity, which shows one action page in a WebView. Each test opens it through open
 * with a fixed page address and an id containing a space. The tests then drive the WebView's
 * clients directly: progress callbacks, load errors, link overrides and JavaScript alerts. The
 * main looper is idled across simulated time to fire or rule out the page timeout.
 */
package com.oblalor.android.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;

import com.oblalor.android.data.AppHelper;
import com.oblalor.android.lib.login.UserSessionStore;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ActionActivityTest {
    private ActionActivity activity;

    private ShadowWebView open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ActionActivity.class)
                .putExtra("action_url", "http://act.service.example/hd?p=1")
                .putExtra("action_id", "hd 7");
        // setup runs create, start and resume, so the page address is already loaded when open
        // returns.
        activity = Robolectric.buildActivity(ActionActivity.class, intent).setup().get();
        return shadowOf(activity.webView);
    }

    private void progress(int percent) {
        activity.webView.getWebChromeClient().onProgressChanged(activity.webView, percent);
    }

    private static void idleFor(int seconds) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void pageAddressCarriesTheSessionAndClientValuesEncoded() {
        // Login info is saved before open, so the session values are already stored when the
        // activity builds its page address.
        UserSessionStore.saveLoginInfo(RuntimeEnvironment.getApplication(), "5001", "null", "", "s1", "t/1", "");
        ShadowWebView page = open();
        String agent = AppHelper.getClientAgent(activity);
        assertTrue(agent.startsWith(Build.MODEL + "#"));
        // Parameters follow in this fixed order and each value is percent-encoded: the space in
        // "hd 7" becomes %20, the slash in the token "t/1" becomes %2F, and the client agent is
        // compared in its Uri.encode form.
        assertEquals("http://act.service.example/hd?p=1&customerId=801&userName=&userID=5001&guid="
                + AppHelper.getUuid(activity) + "&hdID=hd%207&clientAgent=" + android.net.Uri.encode(agent)
                + "&versionId=1.0.0&model=android&agency=agencydefaultid&token=t%2F1", page.getLastLoadedUrl());
        assertTrue(activity.webView.getSettings().getJavaScriptEnabled());
        assertNotNull(page.getJavascriptInterface("ganji"));
    }

    @Test
    public void finishedPageShowsAndCancelsTheTimeout() {
        open();
        progress(60);
        assertEquals(View.VISIBLE, activity.loadingLayout.getVisibility());
        progress(100);
        assertEquals(View.GONE, activity.loadingLayout.getVisibility());
        assertEquals(View.VISIBLE, activity.webView.getVisibility());
        // The activity is still not finishing after 31 simulated seconds past progress 100, which
        // shows the timeout was cancelled.
        idleFor(31);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void slowPageTimesOutAndLoadErrorFinishes() {
        open();
        progress(60);
        // Stopped at 60 percent, the page times out within 31 seconds: a toast appears and the
        // activity finishes.
        idleFor(31);
        assertEquals("网络超时", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        // A fresh activity is opened for the load-error check.
        open();
        activity.webView.getWebViewClient().onReceivedError(activity.webView, -2, "host lookup", "http://x/");
        assertEquals("网络异常!", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void backLeavesALoadingPageAndAsksAFinishedOne() {
        open();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        // Back during loading finishes at once, and the null latest toast 31 seconds later shows
        // no timeout fired afterward.
        assertTrue(activity.isFinishing());
        idleFor(31);
        assertNull(ShadowToast.getTextOfLatestToast());

        ShadowWebView page = open();
        progress(100);
        assertTrue(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        // Once loaded, back is passed to the page as a nativeBack() JavaScript call and the
        // activity stays.
        assertEquals("javascript:nativeBack()", page.getLastLoadedUrl());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void telLinksDialOthersLoadAndAlertsCloseThePage() {
        ShadowWebView page = open();
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "tel:10086"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:10086", dial.getDataString());
        // From here on, an intent that resolves to no activity makes startActivity throw, yet the
        // second tel link must still return true.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(page.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "tel:10086"));
        page.getWebViewClient().shouldOverrideUrlLoading(activity.webView, "http://act.service.example/next");
        assertEquals("http://act.service.example/next", page.getLastLoadedUrl());

        // The alert text arrives percent-encoded and is shown decoded; confirming it closes the
        // page, while "100%" is not handled and returns false.
        assertTrue(page.getWebChromeClient().onJsAlert(activity.webView, "", "%E5%B7%B2%E9%A2%86%E5%8F%96", null));
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("已领取", shadowOf(alert).getMessage());
        alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
        assertFalse(page.getWebChromeClient().onJsAlert(activity.webView, "", "100%", null));
    }
}
