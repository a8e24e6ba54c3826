/*
 * Tests the login and registration dialogs of MemberCenterActivity against a StubServer holding
 * one account. A good login fills in saved credentials and writes the session, credit and login id
 * to the "userinfo" preferences. It also sends the credit broadcast, clears the saved password,
 * and finishes with the login id as the result. Inputs that break the rules show a toast or a
 * field error and send no request, which leaves requestSeq at -1. Refused, offline, cancelled and
 * rejected registration cases are checked through the dialogs they show.
 */
package com.oblalor.android.lib.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.widget.EditText;

import com.oblalor.android.R;
import com.oblalor.android.Waits;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LoginTest {
    private StubServer server;
    private MemberCenterActivity activity;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        server.pointApp();
        // This is the only account. A wrong password for it gives the refused case.
        server.addAccount("alice01", "secret1");
    }

    @After
    public void stop() {
        server.stop();
    }

    private static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, 0);
    }

    private void open() {
        activity = Robolectric.buildActivity(MemberCenterActivity.class).setup().get();
    }

    private void login(String name, String password) {
        // Fills in both fields and clicks without waiting, so the caller decides what to wait for.
        activity.mUsernameInput.setText(name);
        activity.mPasswordInput.setText(password);
        activity.mLoginButton.performClick();
    }

    private AlertDialog errorDialog() {
        // ProgressDialog is an AlertDialog too, and it shows while a request runs, so it is
        // excluded in order to wait for the actual error dialog.
        assertTrue(Waits.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog)));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void goodLoginSavesTheSessionReturnsTheIdAndFetchesTheUserInfo() throws Exception {
        // Credentials are saved before the activity opens so the login dialog starts prefilled.
        prefs("LOGININFO").edit().putString("username", "alice01").putString("password", "secret1").commit();
        open();
        assertEquals(activity.mLoginDialog, ShadowDialog.getLatestDialog());
        assertEquals("alice01", activity.mUsernameInput.getText().toString());
        assertEquals("secret1", activity.mPasswordInput.getText().toString());

        activity.mLoginButton.performClick();
        // The credit broadcast comes at the end of the login flow, so once it has been seen all
        // the stored values can be checked.
        assertTrue(Waits.until(() -> shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> "com.oblalor.android.action.ACTION_CREDIT_BACK".equals(i.getAction()))));
        // The stub generates the login id for each account, so the expected value is read back
        // from it.
        String loginId = server.accounts.get("alice01").getString("LoginId");
        SharedPreferences user = prefs("userinfo");
        assertEquals(loginId, user.getString("loginId", null));
        assertEquals("alice01", user.getString("loginName", null));
        assertEquals("10", user.getString("dayCredit", null));
        // server.sessions maps a session id to a login id, so this proves the stored session is
        // one the server actually issued.
        assertEquals(loginId, server.sessions.get(user.getString("sessionId", null)));
        assertFalse(user.getString("Token", "").isEmpty());
        assertEquals("10", user.getString("credit", null));
        assertTrue(ShadowToast.showedToast("登录成功"));
        assertTrue(ShadowToast.showedToast("您的积分：10"));
        assertTrue(prefs("general").getBoolean("is_user_first_login", false));
        assertTrue(prefs("general").getLong("last_login_time", 0) > 0);
        // After success the saved password becomes "", while after a failure it is kept, as the
        // next test checks.
        assertEquals("", prefs("LOGININFO").getString("password", null));

        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals(loginId, shadowOf(activity).getResultIntent().getStringExtra("key"));
    }

    @Test
    public void loginRulesToastAndSendNothing() {
        open();
        // The cases are an empty name, an empty password, and passwords of 5 and 13 characters,
        // both outside the 6-12 range.
        String[][] cases = {{"", "secret1", "请输入用户名"}, {"alice01", "", "请输入密码"},
                {"alice01", "12345", "密码为6-12个字符"}, {"alice01", "1234567890123", "密码为6-12个字符"}};
        for (String[] c : cases) {
            login(c[0], c[1]);
            assertEquals(c[2], ShadowToast.getTextOfLatestToast());
        }
        // -1 means no request was started by any of the cases.
        assertEquals(-1, activity.requestSeq);
    }

    @Test
    public void failedLoginShowsTheErrorDialogWhoseButtonsRetryOrGoBack() throws Exception {
        open();
        login("alice01", "wrongpw1");
        AlertDialog refused = errorDialog();
        // A refused login shows Network_broken_error, while a stopped server shows
        // No_network_detected.
        assertEquals(activity.getString(R.string.Network_broken_error), shadowOf(refused).getMessage());
        assertEquals("wrongpw1", prefs("LOGININFO").getString("password", null));
        // The negative button on the refused dialog closes it and leaves the login dialog open.
        refused.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Waits.until(() -> true);
        assertFalse(refused.isShowing());
        assertTrue(activity.mLoginDialog.isShowing());

        server.stop();
        login("alice01", "secret1");
        AlertDialog offline = errorDialog();
        assertEquals(activity.getString(R.string.No_network_detected), shadowOf(offline).getMessage());
        // The positive button retries. requestSeq goes from -1 to 0, 1 and 2 over the refused
        // login, the offline login and this retry.
        offline.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Waits.until(() -> true);
        assertEquals(2, activity.requestSeq);
        offline = errorDialog();
        // On the offline dialog the negative button finishes the activity, unlike the refused
        // dialog.
        offline.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Waits.until(() -> true);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancellingTheProgressDropsTheLateAnswerAndFinishes() throws Exception {
        // The stub holds the login answer for 300 ms, which leaves time to cancel the progress
        // dialog first.
        server.userDelayMillis = 300;
        open();
        login("alice01", "secret1");
        Dialog progress = ShadowDialog.getLatestDialog();
        progress.cancel();
        Waits.until(() -> true);
        assertTrue(activity.isFinishing());
        // Waiting 600 ms lets the late answer arrive. An empty loginId shows that the answer was
        // dropped.
        Thread.sleep(600);
        Waits.until(() -> true);
        assertEquals("", prefs("userinfo").getString("loginId", ""));
    }

    private void openRegister() {
        open();
        activity.mRegisterButton.performClick();
        // Registration reuses the login dialog, and the confirm field exists only after switching
        // to it.
        assertEquals(activity.mLoginDialog, ShadowDialog.getLatestDialog());
        assertNotNull(activity.mConfirmPasswordInput);
    }

    private void register(String name, String password, String confirm) {
        activity.mRegisterUsernameInput.setText(name);
        activity.mRegisterPasswordInput.setText(password);
        activity.mConfirmPasswordInput.setText(confirm);
        activity.mRegisterButton.performClick();
    }

    @Test
    public void eachRegisterRuleSetsItsErrorOnTheField() {
        openRegister();
        // Each case gives the name, password and confirmation, the field that must carry the
        // error, and the id of the expected message.
        Object[][] cases = {
                {"", "secret1", "secret1", activity.mRegisterUsernameInput, R.string.username_error},
                {"bob 01", "secret1", "secret1", activity.mRegisterUsernameInput, R.string.username_toast},
                {"13812345678", "secret1", "secret1", activity.mRegisterUsernameInput, R.string.username_is_phone},
                {"bob", "secret1", "secret1", activity.mRegisterUsernameInput, R.string.username_length_error},
                {"b23456789012345678901", "secret1", "secret1", activity.mRegisterUsernameInput, R.string.username_length_error},
                {"bob01", "", "", activity.mRegisterPasswordInput, R.string.password_null},
                {"bob01", "12345", "12345", activity.mRegisterPasswordInput, R.string.password_error},
                {"bob01", "secret1", "secret2", activity.mConfirmPasswordInput, R.string.confirmpassword_null}};
        for (Object[] c : cases) {
            // Errors are cleared before each case so that one left by an earlier case cannot
            // satisfy the check.
            for (EditText field : new EditText[] {activity.mRegisterUsernameInput, activity.mRegisterPasswordInput,
                    activity.mConfirmPasswordInput}) {
                field.setError(null);
            }
            register((String) c[0], (String) c[1], (String) c[2]);
            assertEquals(c[0] + "", activity.getString((Integer) c[4]), String.valueOf(((EditText) c[3]).getError()));
        }
        assertEquals(-1, activity.requestSeq);
        // Clicking the username field clears its error.
        activity.mRegisterUsernameInput.performClick();
        assertNull(activity.mRegisterUsernameInput.getError());
    }

    @Test
    public void goodRegistrationLogsTheNewUserIn() throws Exception {
        openRegister();
        // The name is made of Chinese characters. It must pass validation and reach the server
        // encoded.
        register("小明同学", "secret1", "secret1");
        assertTrue(Waits.until(() -> activity.isFinishing()));
        assertTrue(ShadowToast.showedToast("注册成功"));
        assertTrue(ShadowToast.showedToast("登录成功"));
        assertEquals(server.accounts.get("小明同学").getString("LoginId"), prefs("userinfo").getString("loginId", null));
        // This is the query the stub recorded. The name must arrive as UTF-8 percent-escapes.
        assertEquals("login_name=%E5%B0%8F%E6%98%8E%E5%90%8C%E5%AD%A6", server.registerQuery);
    }

    @Test
    public void takenOrRejectedNamesShowTheirMessages() throws Exception {
        openRegister();
        // The account "alice01" already exists, so the stub answers that the name is taken.
        register("alice01", "secret1", "secret1");
        assertEquals("用户名已被占用", shadowOf(errorDialog()).getMessage());

        // The 463 status is set before dismissing the dialog, so the next registration is rejected
        // with that code.
        server.userStatus = 463;
        errorDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Waits.until(() -> true);
        register("bob01", "secret1", "secret1");
        // Waiting on errorCode makes sure the dialog being checked is the one for the 463 answer.
        assertTrue(Waits.until(() -> activity.errorCode == 463 && errorDialog().isShowing()));
        assertEquals("验证失败,用户名为2-10个汉字，或4-20个字符", shadowOf(errorDialog()).getMessage());
    }
}
