/*
 * Holds the action-trace table's content uri and upload url, and builds its SQLite schema.
 * createTable issues CREATE TABLE IF NOT EXISTS with an integer primary key, text userTrace and
 * traceType columns, three LONG time columns and a reported code that defaults to 0. If execSQL
 * throws SQLException, it logs the SQL and returns false.
 */
package com.oblalor.android.lib.usertrace;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

public final class ActionTraceTable implements TraceColumns {
    /**
     * serverUrl：上报地址
     */
    public static String serverUrl = "";

    /**
     * Single rows are addressed by appending the row id to this uri, as ActionTraceDao does with
     * ContentUris.
     */
    public static final Uri tableUri = Uri.withAppendedPath(ActionUserTraceProvider.CONTENT_URI, "actionUserTraces");

    /**
     * <p class="note">
     * 创建表（表不存在时）。
     * 
     * @param database 操作对象。
     * @param tableName 表名。
     * @return 是否创建成功。
     */
    protected static boolean createTable(final SQLiteDatabase database, final String tableName) {
        boolean success = false;
        StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS");
        sb.append(" ");
        sb.append(tableName);
        sb.append(" (");
        sb.append(_ID);
        sb.append(" ");
        sb.append("INTEGER");
        sb.append(" ");
        sb.append("PRIMARY KEY");
        sb.append(", ");

        sb.append(COLUMN_USER_TRACE);
        sb.append(" ");
        sb.append("TEXT");
        sb.append(" ");
        sb.append("NOT NULL");
        sb.append(", ");

        sb.append(COLUMN_TRACE_TYPE);
        sb.append(" ");
        sb.append("TEXT");
        sb.append(" ");
        sb.append("NOT NULL");
        sb.append(" ");
        sb.append("DEFAULT");
        sb.append(" ");
        sb.append(TraceType.Log.name());
        sb.append(", ");

        sb.append(COLUMN_ADD_TIME);
        sb.append(" ");
        // LONG matches none of SQLite's type-name rules, so these columns get NUMERIC affinity,
        // and the millisecond values are stored as integers.
        sb.append("LONG");
        sb.append(", ");

        sb.append(COLUMN_ACCESS_TIME);
        sb.append(" ");
        sb.append("LONG");
        sb.append(", ");

        sb.append(COLUMN_REPORT_TIME);
        sb.append(" ");
        sb.append("LONG");
        sb.append(", ");

        sb.append(COLUMN_REPORTED); // 是否上报（0:待上报,1:成功,2:上报中）
        sb.append(" ");
        sb.append("INTEGER");
        sb.append(" ");
        sb.append("NOT NULL");
        sb.append(" ");
        sb.append("DEFAULT");
        sb.append(" ");
        sb.append(0);
        sb.append(" ");
        sb.append(");");
        try {
            database.execSQL(sb.toString());
            success = true;
        } catch (SQLException sqle) {
            Log.d("UserTraces", "create table failed! sql --> " + sb.toString(), sqle);
        }
        return success;
    }
}
