/*
 * A Runnable that performs one action on the action-trace table. setActionType, setRecord and
 * setCallback configure it, and run then dispatches ADD to insertRecord, REPORT to reportRecord
 * and REMOVE to deleteReported. After each run the fields are reset, so a reused task must be
 * configured again. A null record makes run do nothing beyond that reset.
 */
package com.oblalor.android.lib.usertrace;

import android.content.Context;

final class ActionTraceTask implements TraceTask {

    protected final Context context;
    /**
     * trace action：添加、上报或移除
     */
    private ActionType actionType = ActionType.ADD;

    /**
     * trace record：日志记录
     */
    private TraceRecord record = null;

    /**
     * 操作结果回调函数
     */
    private TraceCallback callback = null;

    /**
     * 构造函数。
     * 
     * @param context
     *            操作对象
     */
    ActionTraceTask(Context context) {
        this.context = context;
    }

    @Override
    public final void setCallback(final TraceCallback callback) {
        this.callback = callback;
    }

    @Override
    public final void setActionType(final ActionType actionType) {
        // A null action type falls back to ADD, the same value the field starts with.
        if (actionType != null) {
            this.actionType = actionType;
        } else {
            this.actionType = ActionType.ADD;
        }
    }

    @Override
    public final void setRecord(final TraceRecord record) {
        this.record = record;
    }

    @Override
    public final void run() {
        if (record != null) {
            // Copied into locals, so the reset below does not affect the call in progress.
            Context context = this.context;
            TraceCallback callback = this.callback;
            String userTrace;
            TraceType traceType;
            switch (actionType) {
                case ADD:
                    userTrace = record.userTrace;
                    traceType = record.traceType;
                    ActionTraceDao.insertRecord(context, userTrace, traceType, callback);
                    break;
                case REPORT:
                    userTrace = record.userTrace;
                    traceType = record.traceType;
                    ActionTraceDao.reportRecord(context, userTrace, traceType, callback);
                    break;
                case REMOVE:
                    // REMOVE ignores the record's contents; the record only has to be non-null to
                    // reach this case.
                    ActionTraceDao.deleteReported(context);
                    break;
                default:
                    break;
            }
        }
        // The reset happens whether or not anything ran.
        record = null;
        callback = null;
        actionType = ActionType.ADD;
    }
}
