/*
 * Sets up process-wide state when the application starts. onCreate records the main thread and the
 * application context, measures the screen, and reads key=value settings from the bundled
 * agency.txt asset. It switches the RequestFactory endpoints to test ones when test mode is on,
 * stores the install id and customer id for the tracers, then creates the tracers and copies
 * endpoints into their tables. Other classes read the static fields through static getters, so
 * these fields hold defaults or null until onCreate has run. runOnMainThread lets any thread run
 * work on the thread that ran onCreate.
 */
package com.oblalor.android;

import android.app.Application;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.oblalor.android.data.AppHelper;
import com.oblalor.android.lib.network.RequestFactory;
import com.oblalor.android.lib.usertrace.ActionTraceTable;
import com.oblalor.android.lib.usertrace.CommercialTracer;
import com.oblalor.android.lib.usertrace.TraceTable;
import com.oblalor.android.lib.usertrace.UserTracer;
import com.oblalor.android.lib.util.LogUtil;
import com.oblalor.android.lib.util.StreamUtil;

import java.io.IOException;
import java.util.List;

public class GJApplication extends Application {
    /**
     * Copied from the customerId string resource at the end of onCreate; null before that.
     */
    public static String customerId;
    /**
     * True only when customerId is exactly the string "850".
     */
    public static boolean isCustomer850;
    /**
     * The default is kept unless agency.txt has a non-empty agencyid entry.
     */
    public static String agencyId = "agencydefaultid";
    /**
     * Set only by a test=true line in agency.txt; when it is set, onCreate replaces the request
     * endpoints.
     */
    protected static boolean testMode;
    protected static boolean userTraceEnabled;
    protected static boolean commercialTraceEnabled;
    /**
     * Assigned in onCreate, so getAppContext returns null before the application is created.
     */
    protected static Context appContext;
    /**
     * Smaller and larger screen dimensions in pixels, independent of orientation.
     */
    private static int shortSide;
    private static int longSide;
    private static boolean vendingInstalled;
    private Thread mainThread;
    /**
     * Created in the constructor without a looper argument, so it posts to the looper of the
     * thread that constructs the application.
     */
    private final Handler mainHandler;
    private static UserTracer userTrace;
    private static CommercialTracer commercialTrace;

    public static final String getAgencyId() {
        return GJApplication.agencyId;
    }

    public GJApplication() {
        super();
        this.mainHandler = new Handler();
    }

    public static final Context getAppContext() {
        return GJApplication.appContext;
    }

    public static final UserTracer getUserTrace() {
        return GJApplication.userTrace;
    }

    /**
     * Returns true if any installed package's name matches the literal, ignoring case; a null or
     * empty package list gives false. It reads appContext, so it is called only after onCreate
     * sets it.
     */
    private static final boolean hasVendingApp() {
        final List<PackageInfo> installedPackages = GJApplication.appContext.getPackageManager().getInstalledPackages(0);
        if (installedPackages != null && !installedPackages.isEmpty()) {
            for (int i = 0; i < installedPackages.size(); ++i) {
                final PackageInfo packageInfo = installedPackages.get(i);
                if (packageInfo != null && "com.android.vending".equalsIgnoreCase(packageInfo.packageName)) {
                    return true;
                }
            }
            return false;
        }
        return false;
    }

    /**
     * Runs the task inline when called on the thread recorded in onCreate; otherwise it posts the
     * task through mainHandler to run later. Before onCreate, mainThread is null, so every call
     * posts.
     */
    public final void runOnMainThread(final Runnable runnable) {
        if (Thread.currentThread() != this.mainThread) {
            this.mainHandler.post(runnable);
            return;
        }
        runnable.run();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Recorded first so that runOnMainThread can tell the main thread apart from others.
        this.mainThread = Thread.currentThread();
        GJApplication.appContext = this.getApplicationContext();
        final DisplayMetrics displayMetrics = GJApplication.appContext.getResources().getDisplayMetrics();
        final int heightPixels = displayMetrics.heightPixels;
        final int widthPixels = displayMetrics.widthPixels;
        // Keeps the larger and smaller pixel sizes regardless of rotation: 1080 wide by 1920 high
        // gives longSide 1920 and shortSide 1080, and a landscape 1920 by 1080 gives the same
        // pair.
        GJApplication.longSide = heightPixels > widthPixels ? heightPixels : widthPixels;
        GJApplication.shortSide = widthPixels >= heightPixels ? heightPixels : widthPixels;
        // assets/agency.txt holds key=value lines
        try {
            for (final String line : StreamUtil.readLines(GJApplication.appContext.getAssets().open("agency.txt"))) {
                // Splits at the first '=' only, so "a=b=c" yields key "a" and value "b=c". Lines
                // with no '=', a leading '=', or nothing after the '=' are skipped, and unknown
                // keys are ignored.
                int index = line.indexOf("=");
                if (index > 0) {
                    final String key = line.substring(0, index);
                    if (index + 1 < line.length()) {
                        index++;
                        final String value = line.substring(index);
                        if (key.equals("agencyid") && !TextUtils.isEmpty(value)) {
                            GJApplication.agencyId = value;
                            continue;
                        }
                        if (key.equals("test") && value.equals("true")) {
                            GJApplication.testMode = true;
                            continue;
                        }
                        if (key.equals("log") && value.equals("true")) {
                            LogUtil.enabled = true;
                        }
                    }
                }
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
            // A missing or unreadable agency.txt stops application startup instead of running with
            // defaults.
            throw new Error("Fatal Err for config file!");
        }
        // Must run before the tracer setup below, which copies logUrl and commercialLogUrl into
        // the trace tables; otherwise the copies would keep the normal endpoints.
        if (GJApplication.testMode) {
            RequestFactory.dataSharingUrl = "http://203.0.113.36:9082/DataSharing.aspx";
            RequestFactory.userUrl = "http://203.0.113.36:3363/users";
            RequestFactory.logUrl = "http://stats.example/clientlog.ashx";
            RequestFactory.dataShareUrl = "http://stats.example/datashare/";
            RequestFactory.commercialLogUrl = "http://stats.example/clientcommerciallog.ashx";
            RequestFactory.dataShareAltUrl = RequestFactory.dataShareStaticUrl;
        }
        // The tracers report under this install's id and the customer id.
        this.getSharedPreferences("UserTracer", Context.MODE_PRIVATE).edit().putString("UID", AppHelper.getUuid(this))
                .putInt("CUSTOMER_ID", Integer.parseInt(this.getString(R.string.customerId))).commit();
        // Each tracer is created only when its flag is set, and its report endpoint is copied from
        // RequestFactory at that moment, so later reassignments in RequestFactory do not reach it.
        if (GJApplication.userTraceEnabled) {
            GJApplication.userTrace = UserTracer.getInstance(GJApplication.appContext);
            TraceTable.reportUrl = RequestFactory.logUrl;
        }
        if (GJApplication.commercialTraceEnabled) {
            GJApplication.commercialTrace = CommercialTracer.getInstance(GJApplication.appContext);
            ActionTraceTable.serverUrl = RequestFactory.commercialLogUrl;
        }
        // Computed after appContext is set, by scanning the installed package list.
        GJApplication.vendingInstalled = hasVendingApp();
        GJApplication.customerId = this.getString(R.string.customerId);
        GJApplication.isCustomer850 = (!TextUtils.isEmpty(GJApplication.customerId) && GJApplication.customerId.equals("850"));
    }
}
