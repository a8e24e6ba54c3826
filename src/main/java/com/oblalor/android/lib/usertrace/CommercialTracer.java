/*
 * Keeps one process-wide tracer that turns the results of trace tasks into more work. A successful
 * insert starts a report task once unreported records reach the limit kept in the "UserTracer"
 * preferences. A successful report starts a task that removes reported records, and then the limit
 * is checked again. Each task runs on a new thread and calls back into this instance, and each
 * result goes to the optional callback first.
 */
package com.oblalor.android.lib.usertrace;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

public final class CommercialTracer implements UserTraceDefaults, TraceCallback {

    private static CommercialTracer instance = null;

    protected final Context context;

    protected TraceCallback callback = null;

    private CommercialTracer(final Context context) {
        if (context == null) {
            throw new IllegalArgumentException("");
        }
        this.context = context;
        // 以下语句只是为了保存默认值
        SharedPreferences sp = context.getSharedPreferences("UserTracer", Context.MODE_PRIVATE);
        sp.edit().putInt("DEFAULT_RECORD_NUMBER", recordLimit).commit();
        int recordSize = sp.getInt("MAX_RECORD_NUMBER", -1);
        // MAX_RECORD_NUMBER is written only when absent (read as -1), so a value stored earlier is
        // kept, while DEFAULT_RECORD_NUMBER is overwritten on each construction.
        if (recordSize < 0) {
            sp.edit().putInt("MAX_RECORD_NUMBER", recordLimit).commit();
        }
    }

    /**
     * <p class="note">
     * <b>获取用户行为上报的实例对象。
     * 
     * @param context
     *            操作对象 。
     * @return 实例对象。
     */
    public static CommercialTracer getInstance(final Context context) {
        // Only the first call's context is used; later calls return the same instance and ignore
        // their argument, and a null first context throws.
        if (instance == null) {
            synchronized (CommercialTracer.class) {
                if (instance == null) {
                    instance = new CommercialTracer(context);
                }
            }
        }
        return instance;
    }

    private void reportWhenFull(final boolean inserted) {
        if (inserted) {
            int unReportOfAction = ActionTraceDao.countByState(context, ReportState.UnReport);
            // The fallback 5 applies only if the key is missing, since the constructor stores it;
            // e.g. with a limit of 5, the fifth unreported record starts one report.
            int limitNumber = context.getSharedPreferences("UserTracer", Context.MODE_PRIVATE).getInt("MAX_RECORD_NUMBER", 5);
            if (unReportOfAction >= limitNumber) {
                TraceType traceType = TraceType.Log;
                TraceRecord record = new TraceRecord();
                record.userTrace = null;
                record.traceType = traceType;
                TraceTask task = new ActionTraceTask(context);
                task.setActionType(ActionType.REPORT);
                task.setRecord(record);
                task.setCallback(this);
                new Thread(task).start();
            }
        }
    }

    @Override
    public final void onInsertResult(final boolean success, final String userTrace, final Uri recordUri, final int unReportSize) {
        if (callback != null) {
            callback.onInsertResult(success, userTrace, recordUri, unReportSize);
        }
        reportWhenFull(success);
    }

    @Override
    public final void onReportResult(final boolean success, final String[] userTraces, final Uri[] recordUris) {
        if (callback != null) {
            callback.onReportResult(success, userTraces, recordUris);
        }
        if (success) {// 删除已上报
            TraceType traceType = TraceType.Log;
            TraceRecord record = new TraceRecord();
            record.traceType = traceType;
            record.reportState = ReportState.Reported;
            TraceTask task = new ActionTraceTask(context);
            task.setActionType(ActionType.REMOVE);
            task.setRecord(record);
            task.setCallback(this);
            new Thread(task).start();
        }
        // After a successful report the count is checked again, so if unreported records still
        // reach the limit another report starts at once.
        reportWhenFull(success);
    }
}
