/*
 * Shows a web page passed in the launching intent inside a WebView, after appending the user's
 * session, device and customer details as URL-encoded query parameters. onCreate builds the URL,
 * wires the chrome client, the web view client and a JavaScript object named ganji, loads the page
 * and starts a 30-second timeout. Sibling classes in this package read and write its
 * package-private fields: the chrome client updates progress, and the timeout task and
 * ProgressHandler read timedOut. onKeyDown uses progress to choose between closing the screen and
 * handing back navigation to the page.
 */
package com.oblalor.android.action;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.oblalor.android.R;
import com.oblalor.android.data.AppHelper;
import com.oblalor.android.lib.login.UserSessionStore;
import com.oblalor.android.lib.util.LogUtil;

public class ActionActivity extends Activity
{
    /**
     * Loading view, hidden once the page reaches 100% or the timeout fires.
     */
    LinearLayout loadingLayout;
    public ProgressDialog progressDialog;
    WebView webView;
    private Handler uiHandler;
    private Handler progressHandler;
    private Context appContext;

    private String actionUrl;
    private String actionId;
    private String userId;
    private String guid;
    private String token;
    private String customerId;
    private String userName;
    private String clientAgent;
    private String model;
    private String versionId;
    private String agency;
    private String uuid;
    /**
     * Last load percentage reported by the chrome client. It starts at 1 so the screen counts as
     * loading until the first report.
     */
    int progress;
    /**
     * Set when the timeout fires or the user backs out while loading. Afterwards ProgressHandler
     * ignores messages, and a back press after a completed load is not sent to the page.
     */
    boolean timedOut;
    Runnable timeoutTask;
    Handler timeoutHandler;
    /**
     * JavaScript function name and the WebView it is called in; onResume uses them with the login
     * details when pendingCallback is set.
     */
    private String callbackFunction;
    private WebView callbackWebView;
    private boolean pendingCallback;

    /**
     * String.valueOf on a null value yields the text "null", so this maps that text back to an
     * empty string; a real value spelled "null" is emptied too. Callers pass String.valueOf
     * results, which are never null.
     */
    private static String nullToEmpty(final String s) {
        return s.equals("null") ? "" : s;
    }

    // Makes a value safe inside a single-quoted JavaScript string literal
    private static String escapeJs(final String s) {
        // Backslashes are doubled before quotes are escaped, so the backslash added before a quote
        // is not doubled again: it's becomes it\'s.
        return s.replace("\\", "\\\\").replace("'", "\\'");
    }

    public ActionActivity() {
        super();
        this.actionUrl = "";
        this.actionId = "";
        this.webView = null;
        this.uiHandler = new Handler();
        this.progressHandler = new ProgressHandler(this);
        this.progress = 1;
        this.timedOut = false;
        this.timeoutTask = new TimeoutRunnable(this);
        this.timeoutHandler = new Handler();
        this.userId = "";
        this.guid = "";
        this.token = "";
        this.customerId = "";
        this.userName = "";
        this.clientAgent = "";
        this.model = "";
        this.versionId = "";
        this.agency = "";
        this.uuid = "";
        this.pendingCallback = false;
    }

    /**
     * Fills the fields in raw form from the session store, the app helper and the resources.
     * onCreate URL-encodes them afterwards, while onResume uses the raw values. The token is
     * logged only as a mask.
     */
    private void loadUserInfo() {
        this.userId = nullToEmpty(String.valueOf(UserSessionStore.getLoginId(appContext)));
        this.guid = nullToEmpty(String.valueOf(AppHelper.getUuid(appContext)));
        this.token = nullToEmpty(String.valueOf(UserSessionStore.getToken(appContext)));
        this.customerId = appContext.getResources().getString(R.string.customerId);
        this.userName = nullToEmpty(String.valueOf(UserSessionStore.getLoginName(appContext)));
        LogUtil.info("AcitonActivity", "userID = " + this.userId);
        LogUtil.info("AcitonActivity", "guid = " + this.guid);
        LogUtil.info("AcitonActivity", "token = " + (this.token.length() > 0 ? "***" : ""));
        LogUtil.info("AcitonActivity", "customerId = " + this.customerId);
        LogUtil.info("AcitonActivity", "userName = " + this.userName);
        this.clientAgent = AppHelper.getClientAgent(appContext);
        this.model = appContext.getResources().getString(R.string.model);
        this.versionId = appContext.getResources().getString(R.string.versionId);
        this.agency = AppHelper.getAgencyId();
        this.uuid = AppHelper.getUuid(appContext);
        LogUtil.info("AcitonActivity", "clientAgent = " + this.clientAgent);
        LogUtil.info("AcitonActivity", "model = " + this.model);
        LogUtil.info("AcitonActivity", "versionId = " + this.versionId);
        LogUtil.info("AcitonActivity", "agency = " + this.agency);
        LogUtil.info("AcitonActivity", "uuid = " + this.uuid);
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.appContext = this.getApplicationContext();
        this.setContentView(R.layout.action);
        this.progressDialog = new ProgressDialog(this);
        Intent intent = this.getIntent();
        // The launching intent must carry extras holding action_url and action_id.
        this.actionUrl = intent.getExtras().getString("action_url");
        this.loadingLayout = (LinearLayout) this.findViewById(R.id.loading);
        this.actionId = intent.getExtras().getString("action_id");
        LogUtil.info("AcitonActivity", "webUrl = " + this.actionUrl);
        LogUtil.info("AcitonActivity", "mActionId = " + this.actionId);
        // Loaded before encoding; each field is then replaced by its Uri.encode form, so a user
        // name "a b" becomes "a%20b".
        this.loadUserInfo();
        final String baseUrl = this.actionUrl;
        this.customerId = Uri.encode(this.customerId);
        this.userName = Uri.encode(this.userName);
        this.userId = Uri.encode(this.userId);
        this.guid = Uri.encode(this.guid);
        this.actionId = Uri.encode(this.actionId);
        this.clientAgent = Uri.encode(this.clientAgent);
        this.versionId = Uri.encode(this.versionId);
        this.model = Uri.encode(this.model);
        this.agency = Uri.encode(this.agency);
        this.token = Uri.encode(this.token);

        // Parameters are joined with '&', so the action_url extra is expected to already contain a
        // query string.
        final String urlWithoutToken = baseUrl
                + "&customerId=" + this.customerId
                + "&userName=" + this.userName
                + "&userID=" + this.userId
                + "&guid=" + this.guid
                + "&hdID=" + this.actionId
                + "&clientAgent=" + this.clientAgent
                + "&versionId=" + this.versionId
                + "&model=" + this.model
                + "&agency=" + this.agency;

        // The token goes only into the loaded URL; the logged copy leaves it out.
        this.actionUrl = urlWithoutToken + "&token=" + this.token;
        LogUtil.info("actiondebug", urlWithoutToken);
        this.webView = (WebView) this.findViewById(R.id.webView);
        this.webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.webView.getSettings().setJavaScriptEnabled(true);
        // Page scripts reach the bridge as the global object ganji, which needs JavaScript enabled
        // on the line above.
        this.webView.addJavascriptInterface(new JsBridge(this, this.webView), "ganji");
        this.webView.setWebChromeClient(new ActionChromeClient(this));
        this.webView.setWebViewClient(new ActionWebViewClient(this));
        this.webView.loadUrl(this.actionUrl);
        // The timeout task fires after 30,000 ms unless the page reaches 100% or a back press
        // cancels it first.
        this.timeoutHandler.postDelayed(this.timeoutTask, 30000L);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // While the page is below 100%, a back press cancels the timeout and closes the screen,
        // then returns false so the system also handles the key. Once the page has loaded, back is
        // forwarded to the page's nativeBack() and consumed, unless a timeout has already
        // happened.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (this.progress < 100) {
                this.timedOut = true;
                this.timeoutHandler.removeCallbacks(this.timeoutTask);
                this.finish();
            }
            else {
                if (this.timedOut) {
                    return false;
                }
                this.webView.loadUrl("javascript:nativeBack()");
                return true;
            }
        }
        return false;
    }

    @Override
    public void onResume() {
        // Handles a pending callback once: the flag is cleared first and user info is reloaded.
        // The callback then runs only if the token, user id and user name are all non-empty, each
        // passed as an escaped single-quoted argument.
        if (this.pendingCallback) {
            this.pendingCallback = false;
            if (this.callbackWebView != null && this.callbackFunction != null) {
                this.loadUserInfo();
                if (this.token != null) {
                    if (this.token.length() > 0) {
                        if (this.userId != null) {
                            if (this.userId.length() > 0) {
                                if (this.userName != null) {
                                    if (this.userName.length() > 0) {
                                        this.callbackWebView.loadUrl("javascript:" + this.callbackFunction + "('" + escapeJs(this.token) + "'" + "," + "'" + escapeJs(this.userId) + "'" + "," + "'" + escapeJs(this.userName) + "')");
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        super.onResume();
    }
}
