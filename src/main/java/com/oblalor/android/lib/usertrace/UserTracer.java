/*
 * A process-wide tracker that records user actions and reports them in batches through TraceStore.
 * track formats the action id with a TraceStamp and optional text, and logTrace starts a thread
 * that adds the row, with this object as the callback. After a successful insert, reportWhenFull
 * counts the unreported rows and starts a REPORT thread once they reach the stored maximum. A
 * successful report starts a REMOVE thread and checks the limit again. Values such as UID,
 * CUSTOMER_ID and MAX_RECORD_NUMBER are read again from the UserTracer preferences on each call.
 */
package com.oblalor.android.lib.usertrace;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import com.oblalor.android.lib.common.TraceStamp;

/**
 * 用户操作轨迹跟踪器<br>
 * 当未上报的记录数达到上限时立即上报
 * 
 */
public final class UserTracer implements UserTraceDefaults, TraceCallback {

    /**
     * Shared by every caller; it is created on the first call to getInstance.
     */
    private static UserTracer instance = null;

    protected final Context appContext;

    /**
     * Optional outside listener; the callback methods below forward each result to it first.
     */
    protected TraceCallback callback = null;

    /**
     * The first caller's context is kept for the life of the process, and later contexts are
     * ignored. If the first call passes null, the constructor throws IllegalArgumentException and
     * no instance is kept.
     */
    public static UserTracer getInstance(Context context) {
        if (instance == null) {
            synchronized (UserTracer.class) {
                if (instance == null) {
                    instance = new UserTracer(context);
                }
            }
        }
        return instance;
    }

    private UserTracer(Context context) {
        if (context == null) {
            throw new IllegalArgumentException("");
        }

        appContext = context;

        SharedPreferences traceData = context.getSharedPreferences(
                "UserTracer", Context.MODE_PRIVATE);
        // DEFAULT_RECORD_NUMBER is rewritten on every construction from recordLimit, 30 unless
        // UserTraceConfig was changed before UserTraceDefaults was initialized.
        traceData
                .edit()
                .putInt("DEFAULT_RECORD_NUMBER",
                        recordLimit).commit();

        // 更新保存的值
        if (traceData.getInt("MAX_RECORD_NUMBER", -1) < 0) {
            // Written only when missing or negative, so a maximum stored earlier survives a
            // restart.
            traceData
                    .edit()
                    .putInt("MAX_RECORD_NUMBER", recordLimit)
                    .commit();
        }
    }

    protected final int getCustomerId() {

        // -100 is the default when no id is stored; reporting code treats it as not set.
        return appContext.getSharedPreferences("UserTracer", Context.MODE_PRIVATE)
                .getInt("CUSTOMER_ID", -100);
    }

    public final int getMaxRecordNumber() {

        return appContext.getSharedPreferences("UserTracer", Context.MODE_PRIVATE)
                .getInt("MAX_RECORD_NUMBER", recordLimit);
    }

    protected final String getUid() {

        // The text "null" is returned when no UID is stored; reporting code checks for that exact
        // text.
        return appContext.getSharedPreferences("UserTracer", Context.MODE_PRIVATE)
                .getString("UID", "null");
    }

    public final void track(int action_id) {
        // Example: track(7) gives "7," followed by the stamp; with text "x", the stamp is followed
        // by ",x".
        String detail = action_id + "," + TraceStamp.current();
        logTrace(detail);
    }

    public final void track(int action_id, String text) {
        String detail = action_id + "," + TraceStamp.current() + "," + text;
        logTrace(detail);
    }

    private void logTrace(String userTrace) {
        TraceType type = TraceType.Log;

        TraceRecord record = new TraceRecord();
        record.userTrace = userTrace;
        record.traceType = type;
        record.accessTime = System.currentTimeMillis();

        // Each call starts a new thread, so concurrent inserts finish in no fixed order.
        TraceTask traceTask = new UserTraceTask(appContext);
        traceTask.setActionType(ActionType.ADD);
        traceTask.setRecord(record);
        traceTask.setCallback(this);

        // 启动线程
        new Thread(traceTask).start();

        // Counts calls in the general preferences; the count rises when the task is queued,
        // whether or not the insert later succeeds.
        int actionTims = appContext.getSharedPreferences("general",
                Context.MODE_PRIVATE).getInt("actionTims", 0)
                + 1;
        SharedPreferences.Editor spEditor = appContext.getSharedPreferences("general",
                Context.MODE_PRIVATE).edit();
        spEditor.putInt("actionTims", actionTims);
        spEditor.commit();
        // Only the exact counts 200, 600 and 1000 set isShowMarket to true; nothing here clears
        // it.
        switch (actionTims) {
        case 200:
        case 600:
        case 1000:
            SharedPreferences sp = appContext.getSharedPreferences("general",
                    Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("isShowMarket", true);
            editor.commit();
            break;
        default:
            break;
        }

    }

    /**
     * Runs on the thread that delivered the callback. Example: with a maximum of 30, 30 unreported
     * rows start a report while 29 do not.
     */
    private void reportWhenFull(boolean success) {
        if (success) {
            // report logs
            int recordCount = TraceStore.countByState(appContext,
                    ReportState.UnReport);
            int maxRecordNumber = getMaxRecordNumber();

            if (recordCount >= maxRecordNumber) {

                TraceType type = TraceType.Log;

                TraceRecord record = new TraceRecord();
                // Null text asks for a report of the stored rows rather than of a new message, as
                // the callback's documentation describes.
                record.userTrace = null;
                record.traceType = type;

                TraceTask traceTask = new UserTraceTask(appContext);
                traceTask.setActionType(ActionType.REPORT);
                traceTask.setRecord(record);
                traceTask.setCallback(this);

                // 启动线程
                new Thread(traceTask).start();
            }
        }
    }

    @Override
    public final void onInsertResult(boolean success, String userTrace, Uri uri,
            int count) {

        // The outside listener hears the result before any follow-up report is started.
        if (callback != null) {
            callback.onInsertResult(success, userTrace, uri, count);
        }

        reportWhenFull(success);
    }

    @Override
    public final void onReportResult(boolean success, String[] userTraces,
            Uri[] uris) {

        if (callback != null) {
            callback.onReportResult(success, userTraces, uris);
        }
        // Only a successful report starts a REMOVE of the reported rows.
        if (success) {
            TraceType targetTraceType = TraceType.Log;
            ReportState targetState = ReportState.Reported;

            TraceTask traceTask = new UserTraceTask(appContext);
            traceTask.setActionType(ActionType.REMOVE);

            TraceRecord record = new TraceRecord();
            record.traceType = targetTraceType;
            record.reportState = targetState;
            traceTask.setRecord(record);
            traceTask.setCallback(this);

            // 启动线程
            new Thread(traceTask).start();

        }

        // Checking again after a success lets several batches go out in turn while the unreported
        // count stays at or above the maximum; a failed report stops the chain.
        reportWhenFull(success);
    }

}
