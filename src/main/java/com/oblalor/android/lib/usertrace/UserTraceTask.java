/*
 * A Runnable that carries one request against the user-trace store. After setActionType, setRecord
 * and setCallback, run sends ADD to TraceStore.addTrace, REPORT to TraceStore.report and REMOVE to
 * TraceStore.deleteReported, passing the record's text and type. A null record skips the work.
 * Afterwards the fields return to ADD with no record or callback, so every run needs fresh
 * configuration.
 */
package com.oblalor.android.lib.usertrace;

import android.content.Context;

final class UserTraceTask implements TraceTask {

    /**
     * 操作对象
     */
    protected final Context context;

    /**
     * 当前行为类型
     */
    private ActionType actionType = ActionType.ADD;

    /**
     * 当前日志记录
     */
    private TraceRecord record = null;

    /**
     * 操作结果回调函数
     */
    private TraceCallback callback = null;

    /**
     * 构造函数。
     * 
     * @param context 操作对象
     */
    UserTraceTask(final Context context) {
	this.context = context;
    }

    @Override
    public final void setCallback(final TraceCallback callback) {
	this.callback = callback;
    }

    @Override
    public final void setActionType(final ActionType actionType) {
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
	    // Local copies keep the call unaffected by the field reset that follows.
	    final Context context = this.context;
	    final TraceCallback callback = this.callback;
	    String userTrace;
	    TraceType traceType;
	    switch (actionType) {
	    case ADD:
		userTrace = record.userTrace;
		traceType = record.traceType;
		
		TraceStore.addTrace(context, userTrace, 
		        traceType, callback);
		break;
	    case REPORT:
		userTrace = record.userTrace;
		traceType = record.traceType;
				
		TraceStore.report(context, userTrace, 
		        traceType, callback);
		break;
	    case REMOVE:
		// REMOVE uses no values from the record, so the type and state that UserTracer puts into
		// it are not read here.
		TraceStore.deleteReported(context);
		break;
	    default:
		break;
	    }
	}
	this.record = null;
	this.callback = null;
	this.actionType = ActionType.ADD;
    }
}
