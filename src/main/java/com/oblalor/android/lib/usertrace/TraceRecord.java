/*
 * In-memory holder for one trace row; reportState is set only by the REMOVE request that
 * UserTracer builds.
 */
package com.oblalor.android.lib.usertrace;

/**
 * <p class="note">
 * 日志记录的瞬时数据结构。
 * 
 */

final class TraceRecord {

    protected long recordId;

    protected String userTrace;

    protected TraceType traceType;

    protected long addTime;

    protected long accessTime;

    protected long reportTime;

    protected boolean reported;

    protected ReportState reportState;

}
