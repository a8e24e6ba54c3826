/*
 * Column names used by the trace schema and its queries, with _ID inherited from BaseColumns;
 * reported holds the codes 0, 1 or 2.
 */
package com.oblalor.android.lib.usertrace;

import android.provider.BaseColumns;

/**
 * 日志表的字段名。
 * 
 */
public interface TraceColumns extends BaseColumns {

    /**
     * 日志类型 String 不可为空
     */
    String COLUMN_TRACE_TYPE = "traceType";

    String COLUMN_USER_TRACE = "userTrace";

    String COLUMN_ADD_TIME = "addTime";

    String COLUMN_ACCESS_TIME = "accessTime";

    String COLUMN_REPORT_TIME = "reportTime";

    String COLUMN_REPORTED = "reported"; // 是否上报（0:待上报,1:成功,2:上报中）
}
