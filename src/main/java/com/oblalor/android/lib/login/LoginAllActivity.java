/*
 * Runs login and registration through managed dialogs chosen by id: 103 is the login form, 104 the
 * registration form, 101 a cancelable progress dialog and 102 an error alert built from errorType
 * and errorCode. onCreate opens the login form at once. submitLogin and submitRegister validate
 * input, show the progress dialog, tag a queued ServiceRequest with a fresh requestSeq, and leave
 * the answer to listeners that post to handler. The flags isLogin and isRegister are shared with
 * those listeners and pick the progress text, the result path and what a retry does.
 */
package com.oblalor.android.lib.login;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Display;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.oblalor.android.GJApplication;
import com.oblalor.android.R;
import com.oblalor.android.control.GJActivity;
import com.oblalor.android.data.AppHelper;
import com.oblalor.android.lib.dialog.ContentDialog;
import com.oblalor.android.lib.network.RequestDispatcher;
import com.oblalor.android.lib.network.RequestFactory;
import com.oblalor.android.lib.network.ServiceRequest;
import com.oblalor.android.lib.util.BackgroundTask;
import com.oblalor.android.lib.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.UUID;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;

/**
 * 登录与注册对话框的公共部分
 */
@SuppressWarnings("deprecation")
public abstract class LoginAllActivity extends GJActivity {

    /**
     * Passed as the page label when LoginHandler tracks a successful login.
     */
    public static String pageName = "首页登陆";
  
    // 用户名输入框
    protected EditText mUsernameInput;
    // 登录密码
    protected EditText mPasswordInput;
    // 注册用户名
    protected EditText mRegisterUsernameInput;
    // 注册密码
    protected EditText mRegisterPasswordInput;

    // 注册确认密码
    protected EditText mConfirmPasswordInput;

    /**
     * Holds whichever form was built last, login (103) or registration (104);
     * onConfigurationChanged resizes that one.
     */
    protected ContentDialog mLoginDialog;

    // 用户名,用户注册登录标志参数
    protected String mLoginName;// 用户输入的用户名
    protected String mPassword;// 用户输入的密码
    protected String mRegisterName;// 注册输入的用户名
    protected String mRegisterPassword;// 注册输入的密码
    protected String mRegisterConfirmPassword;// 注册输入的确认密码

    protected Button mLoginButton;
    protected Button mRegisterButton;

    // 是否为登录操作的标志位
    boolean isLogin = true;

    // 是否为注册操作的标志位
    boolean isRegister = false;

    /**
     * Raised before each submit and stored in the request's startTime; RegisterResponseListener
     * acts only while the two still match, and CancelRequestListener raises it to drop a pending
     * answer. Starting at -1, the first submit uses 0.
     */
    int requestSeq = -1;

    // 网络或者其它错误类型
    protected int errorType = 0;

    /**
     * 具体的错误代码
     */
    protected int errorCode = 0;

    private BackgroundTask pendingTask = null;

    // sharedPreferences的文件名
    String prefsName = "LOGININFO";

    public int status = 0;

    /**
     * 处理登录/注册结果的 Handler
     */
    public Handler handler = new LoginHandler(this);

    /**
     * 邮箱地址的正则表达式
     */
    private final String emailPattern = "^([a-z0-9A-Z]+[_|-|\\.]?)+[a-z0-9A-Z]@([a-z0-9A-Z]+(-[a-z0-9A-Z]+)?\\.)+[a-zA-Z]{2,}$";

    /**
     * Used by submitRegister to refuse user names that match this phone-number pattern.
     */
    private final String phonePattern = "(^(1(([35][0-9])|(47)|[8][0126789]))\\d{8}$)";

    /**
     * 用户名的正则表达式
     */
    private final String usernamePattern = "^[a-zA-Z0-9_\u4e00-\u9fa5]+$";

    /**
     * 字母、数字的表达式
     */
    private final String alphanumericPattern = "^[a-zA-Z0-9]+$";

    /**
     * 汉字的正则表达式
     */
    private final String chineseNamePattern = "^[\u4e00-\u9fa5]{2,10}";
    private final String chinesePattern = "^[\u4e00-\u9fa5]+";

    /**
     * 设置对话框宽度
     * 
     * @param dialog 需设置的对话框
     */
    private static void setDialogFullWidth(ContentDialog dialog) {
        // Uses 95% of the current display width and content height; e.g. a 1080-pixel-wide display
        // gives 1026. The width is read on each call, so rotation needs another call.
        Display display = dialog.getWindow().getWindowManager()
                .getDefaultDisplay();// 获取屏幕分辨率

        WindowManager.LayoutParams params = dialog.getWindow()
                .getAttributes(); // 获取对话框的参数

        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = (int) (display.getWidth() * 0.95);

        // The edited attributes must be set back on the window for the new size to take effect.
        dialog.getWindow().setAttributes(params); // 设置对话框参数
    }

    protected static void noOp() {
    }

    /**
     * 隐藏输入法
     * 
     * @param view 传入EditText所在的view
     */ 
    protected final void hideInputAndRegister(View view) {
        ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE))
                .hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
        // Registration runs right after the keyboard is hidden, with the same validation as any
        // other call.
        submitRegister();
    }

    /**
     * 显示提示信息
     * 
     * @param msg 提示
     */
    @Override
    public final void showMessage(String msg) {
        AppHelper.showToast(LoginAllActivity.this, msg);
    }

    /**
     * 登录提交,flag 判断是自动登录还是手动登陆
     * 
     * @param flag 判断是否是注册后自动登陆
     * @param loginName 自动登录输入的登录名
     * @param password 自动登录输入的密码
     */ 
    public final void submitLogin(boolean flag, String loginName, String password) {
        // With flag set, the given name and password (the login that follows a registration) are
        // used instead of the form fields. Both are trimmed, so "  abc  " becomes "abc"; a null
        // argument stays null and is caught by the empty checks below.
        if (flag) {
            if (loginName != null && loginName.length() > 0) {
                loginName = loginName.trim();
            }

            if (password != null && password.length() > 0) {
                password = password.trim();
            }

            mLoginName = loginName;
            mPassword = password;

        } else {
            mLoginName = mUsernameInput.getText().toString().trim();
            mPassword = mPasswordInput.getText().toString().trim();
        }

        if (TextUtils.isEmpty(mLoginName)) {
            AppHelper.showToast(LoginAllActivity.this, "请输入用户名");
        } else if (TextUtils.isEmpty(mPassword)) {
            AppHelper.showToast(LoginAllActivity.this, "请输入密码");
        } else if ((mPassword.length() < 6) || (mPassword.length() > 12)) {
            AppHelper.showToast(LoginAllActivity.this, "密码为6-12个字符");
        } else {
            if ((mLoginName != null) && (mLoginName.length() > 0) && !TextUtils.isEmpty(mLoginName)
                && (mPassword != null) && (mPassword.length() > 0) && !TextUtils.isEmpty(mPassword)) {
                // Shows the progress dialog; onPrepareDialog picks its text from isLogin and
                // isRegister.
                showDialog(101);

                RequestDispatcher.getInstance();
                LoginResultCallback loginResult = new LoginResultCallback(this);
                String username = mLoginName;
                String pwd = mPassword;
                HttpGet loginRequest = null;
                // The pre-incremented sequence tags this request, so a later submit or a cancel
                // makes its answer stale.
                int reqSeq = ++requestSeq;
                HashMap<String, String> params = new HashMap<String, String>();
                // Values are URL-encoded before going into the parameter map that RequestFactory
                // turns into a GET request.
                params.put("login_name", URLEncoder.encode(username));
                params.put("password", URLEncoder.encode(pwd));
                loginRequest = (HttpGet) RequestFactory.buildGetRequest(GJApplication.getAppContext(), params);
                ServiceRequest serviceRequest = new ServiceRequest(1, loginRequest);
                serviceRequest.finished = false;

                serviceRequest.startTime = reqSeq;
                serviceRequest.setListener(loginResult);
                RequestDispatcher.getInstance().enqueue(serviceRequest);
                // Discards the login dialog so the next showDialog(103) builds it anew from the
                // saved preferences.
                removeDialog(103);
            } else {
                AppHelper.showToast(LoginAllActivity.this, "用户名和密码不能为空！");
            }
        }
    }

    /**
     * 从网络获取注册数据
     */
    public final void submitRegister() {
        // Marks the flow as registration: with isRegister still false, the progress dialog shows
        // the registering text, LoginHandler treats a success as a new account and a resubmit
        // registers again.
        isLogin = false;

        // The name is not trimmed here, so leading or trailing spaces fail usernamePattern below,
        // which allows only letters, digits, underscore and Chinese characters.
        mRegisterName = mRegisterUsernameInput.getText().toString();
        mRegisterPassword = mRegisterPasswordInput.getText().toString()
                .trim();
        mRegisterConfirmPassword = mConfirmPasswordInput.getText().toString()
                .trim();
        // 用户名为空判断
        if (mRegisterName.length() == 0 || mRegisterName.length() <= 0) {
            // Each rule that fails puts its message on the field, focuses it and returns, so only
            // the first failure is shown and no request is sent.
            mRegisterUsernameInput.setError(getString(R.string.username_error));
            if (mRegisterUsernameInput.getError().length() > 0) {
                mRegisterUsernameInput.requestFocus();
                return;
            }
        } else {
            // 用户名规则验证
            if (!mRegisterName.matches(usernamePattern)) {
                mRegisterUsernameInput
                        .setError(getString(R.string.username_toast));
                if (mRegisterUsernameInput.getError().length() > 0) {
                    mRegisterUsernameInput.requestFocus();
                    return;
                }
            } else {
                // 用户名不能是手机号码
                if (mRegisterName.matches(phonePattern)) {
                    mRegisterUsernameInput
                            .setError(getString(R.string.username_is_phone));
                    if (mRegisterUsernameInput.getError().length() > 0) {
                        mRegisterUsernameInput.requestFocus();
                        return;
                    }
                }
            }
        }
        // 用户名长度判断
        if (!TextUtils.isEmpty(mRegisterName.trim())) {
            // 长度在2--10个汉字内，或者4-20个字符内
            try {
                // GBK stores each Chinese character in two bytes and each ASCII character in one,
                // so 4 to 20 bytes means 2 to 10 Chinese characters or 4 to 20 letters; e.g. "张三"
                // is 4 bytes and passes, "abc" is 3 and fails.
                if (mRegisterName.trim().getBytes("gbk").length < 4
                        || mRegisterName.trim().getBytes("gbk").length > 20) {
                    mRegisterUsernameInput
                            .setError(getString(R.string.username_length_error));
                    if (mRegisterUsernameInput.getError().length() > 0) {
                        mRegisterUsernameInput.requestFocus();
                        return;
                    }
                }
            } catch (UnsupportedEncodingException e) {
                // If the charset is unavailable the length rule is skipped and validation goes on.
                e.printStackTrace();
            }

        }
        // 密码验证
        if (mRegisterPassword.length() == 0 || mRegisterPassword.length() <= 0) {
            // An empty password clears both password fields before focusing the first.
            mRegisterPasswordInput.setError(getString(R.string.password_null));
            if (mRegisterPasswordInput.getError().length() > 0) {
                mRegisterPasswordInput.setText("");
                mConfirmPasswordInput.setText("");
                mRegisterPasswordInput.requestFocus();
                return;
            }
        } else {
            // 密码值为6-12个字符串
            if ((mRegisterPassword.length() < 6)
                    || (mRegisterPassword.length() > 12)) {
                mRegisterPasswordInput
                        .setError(getString(R.string.password_error));
                if (mRegisterPasswordInput.getError().length() > 0) {
                    mRegisterPasswordInput.requestFocus();
                    return;
                }
            }
        }
        // 用户名、密码和确认密码都有且一致
        if ((mRegisterName != null) && (mRegisterName.length() > 0)
                && (mRegisterPassword != null) && (mRegisterPassword.length() > 0)
                && (mRegisterConfirmPassword != null) && (mRegisterConfirmPassword.length() > 0) 
                && (mRegisterConfirmPassword == mRegisterPassword || mRegisterConfirmPassword.equals(mRegisterPassword))) {
            // 从网络获取注册数据
            showDialog(101);
            String username = mRegisterName;
            String pwd = mRegisterPassword;
            RequestDispatcher.getInstance();
            RegisterResponseListener registerResult = new RegisterResponseListener(this);

            // Records a tracking event with a random id before the request is queued.
            GJApplication.getUserTrace().track( 174, UUID.randomUUID().toString());

            HttpPost requestBase = null;

            // Tagged like the login request; RegisterResponseListener ignores the answer unless
            // startTime still equals requestSeq.
            int reqSeq = ++requestSeq;
            HashMap<String, String> params = new HashMap<String, String>();
            params.put("login_name", URLEncoder.encode(username));
            params.put("password", URLEncoder.encode(pwd));
            // Unlike login, the registration parameters go in a POST request.
            requestBase = (HttpPost) RequestFactory.buildPostRequest(GJApplication.getAppContext(), params);
            ServiceRequest serviceRequest = new ServiceRequest(1, requestBase);
            serviceRequest.finished = false;

            serviceRequest.startTime = reqSeq;
            serviceRequest.setListener(registerResult);
            RequestDispatcher.getInstance().enqueue(serviceRequest);
            // Discards the registration dialog; mRegisterName is kept, so a rebuilt form shows the
            // typed name again.
            removeDialog(104);

        } else {
            if ((mRegisterName == null) || (mRegisterName.length() == 0)
                    || TextUtils.isEmpty(mRegisterName)) {
                AppHelper.showToast(LoginAllActivity.this, "用户名不能为空");
            } else if ((mRegisterPassword == null)
                    || (mRegisterPassword.length() == 0)
                    || TextUtils.isEmpty(mRegisterPassword)) {
                AppHelper.showToast(LoginAllActivity.this, "密码不能为空");
            } else if (mRegisterConfirmPassword == mRegisterPassword && mRegisterConfirmPassword.equals(mRegisterPassword)) {
                AppHelper.showToast(LoginAllActivity.this, "用户名和密码,确认密码不能为空！");
            } else {
                // An empty or mismatched confirmation lands here and is shown on the confirm
                // field, without moving focus.
                mConfirmPasswordInput.setError(getString(R.string.confirmpassword_null));
            }
        }
    }


    /**
     * 添加处理屏幕旋转事件，修正dialog全尺
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The width is recomputed from the rotated display for the latest form only.
        if (null != mLoginDialog) {
            setDialogFullWidth(mLoginDialog);
        }
    }

    /**
     * 屏蔽菜单键事件
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            // Returning false without calling the superclass leaves the menu key unhandled by the
            // activity.
            case KeyEvent.KEYCODE_MENU:
                // 屏蔽菜单键事件
                return false;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog(101), so the text follows the current flags even though the
        // dialog is created once; the cast holds because ProgressDialog extends AlertDialog.
        switch (id) {
            case 101:

                AlertDialog alertDialog = (AlertDialog) dialog;
                // 默认为登录显示信息
                alertDialog.setMessage("登录中...");
                // 如果登陆操作和注册操作标志均为false,则显示注册信息
                if (isRegister == false && isLogin == false) {
                    alertDialog.setMessage("注册中...");
                }

                break;

        }

        super.onPrepareDialog(id, dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 设置布局
        setContentView(R.layout.activity_member_center);
        // The login form opens as soon as the activity is created.
        showDialog(103);

    }

    @Override
    public android.app.Dialog onCreateDialog(int id) {
        Dialog d = null;
        switch (id) {
            case 101:
                // Cancelable, so back cancels it, and CancelRequestListener raises requestSeq and
                // finishes the activity.
                ProgressDialog progressDialog = new ProgressDialog(this);
                d = progressDialog;

                progressDialog.setMessage("登录中...");
                // 如果登陆操作和注册操作标志均为false,则显示注册信息
                if (isRegister == false && isLogin == false) {
                    progressDialog.setMessage("注册中...");
                }
                progressDialog.setIndeterminate(true);
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new CancelRequestListener(
                        this));
                // SearchKeyListener consumes only the search key; back still cancels.
                d.setOnKeyListener(new SearchKeyListener(this));
                break;

            case 102:

                // The alert is built from the errorType and errorCode in force at creation; the
                // click listeners remove it, so the next error builds a fresh one.
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle("提示");

                // 根据错误类型显示错误信息
                if (errorType == 3) {
                    // 提示没有有效网络
                    builder.setMessage(getBaseContext().getString(
                            R.string.No_network_detected));
                } else if (errorType == 1) {
                    // 提示没有有效网络
                    builder.setMessage(getBaseContext().getString(
                            R.string.No_network_detected));
                } else if (errorType == 2) {
                    // For type 2 the HTTP status picks the text: 472 reports the name as taken,
                    // 463 the name length rule, 466 the server error text, and 500 or any other
                    // status the broken-network text.
                    if (errorCode != 0) {
                        switch (errorCode) {
                            case 500:
                                builder.setMessage(getBaseContext().getString(
                                        R.string.Network_broken_error));
                                break;
                            case 472:
                                builder.setMessage("用户名已被占用");
                                break;
                            case 463:
                                builder.setMessage("验证失败,用户名为2-10个汉字，或4-20个字符");
                                break;
                            case 466:
                                builder.setMessage(getBaseContext().getString(
                                        R.string.Server_error));
                                break;
                            default:
                                builder.setMessage(getBaseContext().getString(
                                        R.string.Network_broken_error));
                                break;
                        }
                    } else {
                        builder.setMessage(getBaseContext().getString(
                                R.string.Network_broken_error));
                    }
                } else if (errorType == 0) {
                    // 服务器无数据返回
                    builder.setMessage(getBaseContext().getString(
                            R.string.Server_error));
                } else {
                    builder.setMessage(getBaseContext().getString(
                            R.string.Network_broken_error));
                }
                // 根据错误类型编辑按钮
                if (errorType == 3 || errorType == 1) {
                    builder.setPositiveButton("重试", new ResubmitClickListener(
                            this));
                    builder.setNegativeButton("取消", new ExitClickListener(this));
                } else if (errorType == 0) {
                    builder.setNegativeButton("确定", new RetryClickListener(
                            this));
                    builder.setOnCancelListener(new ExitCancelListener(this));
                } else {
                    builder.setNegativeButton("确定", new RetryClickListener(
                            this));
                    builder.setOnCancelListener(new ExitCancelListener(this));
                }
                // Canceling the alert, e.g. with back, finishes the activity.
                builder.setOnCancelListener(new BackCancelListener(this));
                d = builder.create();
                d.setOnKeyListener(new SearchKeyBlockListener(this));
                break;
            /**
             * 登陆dialog
             */
            case 103: {

                LogUtil.info("MemberCenterActivity",
                        "in onCreateDialog for create DialogLogin");
                // Each build reads the name and password from the preferences file prefsName, so a
                // form rebuilt after removeDialog(103) shows what is stored at that moment.
                mLoginDialog = new ContentDialog(this);
                mLoginDialog.setContentView(R.layout.login_dialog);
                mUsernameInput = (EditText) mLoginDialog.findViewById(R.id.login_username);
                mPasswordInput = (EditText) mLoginDialog.findViewById(R.id.login_password);
                mLoginButton = (Button) mLoginDialog.findViewById(R.id.login_button);
                mRegisterButton = (Button) mLoginDialog.findViewById(R.id.login_register_button);

                String[] loginNameAndPsw = null;
                SharedPreferences sharedPreferences = null;

                sharedPreferences = GJApplication.getAppContext().getSharedPreferences(
                        prefsName, Context.MODE_PRIVATE);
                // Missing keys give empty strings, so with nothing stored the form starts empty.
                String userId = sharedPreferences.getString("username", "");
                String psw = sharedPreferences.getString("password", "");
                loginNameAndPsw = new String[] { userId, psw };
                if (loginNameAndPsw.length != 0) {
                    mLoginName = loginNameAndPsw[0];
                    mPassword = loginNameAndPsw[1];
                }
                mUsernameInput.setText(mLoginName);
                mPasswordInput.setText(mPassword);

                setDialogFullWidth(mLoginDialog);

                mRegisterButton.setOnClickListener(
                        new ShowDialogClickListener(this));

                mLoginButton.setOnClickListener(new LoginClickListener(this));
                // Canceling the login form finishes the activity.
                mLoginDialog.setOnCancelListener(new FinishCancelListener(this));
                d = mLoginDialog;
                d.setOnKeyListener(new SearchKeyBlockDialogListener(this));
                break;
            }
            /**
             * 注册dialog
             */
            case 104: {

                // Reuses mLoginDialog, so from here on rotation resizes the registration form.
                mLoginDialog = new ContentDialog(this);
                mLoginDialog.setContentView(R.layout.register_dialog);
                mRegisterUsernameInput = (EditText) mLoginDialog.findViewById(R.id.register_username);
                mRegisterPasswordInput = (EditText) mLoginDialog.findViewById(R.id.register_password);
                mConfirmPasswordInput = (EditText) mLoginDialog.findViewById(R.id.register_confirm_password);
                mRegisterButton = (Button) mLoginDialog.findViewById(R.id.register_button);

                setDialogFullWidth(mLoginDialog);

                // Restores a previously typed name, e.g. when RetryClickListener reopens the form
                // after a failed registration.
                mRegisterUsernameInput.setText(mRegisterName);

                mRegisterUsernameInput
                        .setOnClickListener(new ClearErrorClickListener(this));

                mRegisterButton.setOnClickListener(new SubmitClickListener(this));

                mLoginDialog.setOnCancelListener(new CancelDialogListener(this));
                d = mLoginDialog;
                d.setOnKeyListener(new SearchKeyBlockAltListener(this));
            }
                break;
        }

        // Ids other than 101 to 104 return null.
        return d;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes all four managed dialogs along with the activity.
        removeDialog(102);
        removeDialog(103);
        removeDialog(104);
        removeDialog(101);
    }
}
