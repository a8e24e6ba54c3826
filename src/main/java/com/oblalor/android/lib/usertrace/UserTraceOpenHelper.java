/*
 * Opens userTrace.db at schema version 1 and creates the userTraces table through
 * TraceTable.createTable the first time the database is opened. onUpgrade keeps the rows when the
 * old version is 0 or below. For any other old version it drops the table and creates it again,
 * discarding every stored trace.
 */
package com.oblalor.android.lib.usertrace;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 用户日志数据库的辅助类。
 * 
 */
final class UserTraceOpenHelper extends SQLiteOpenHelper {

    private Context context;

    /**
     * 构造函数。
     * 
     * @param context
     */
    protected UserTraceOpenHelper(Context context) {
        super(context, "userTrace.db", null, 1);
        this.context = context;
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        TraceTable.createTable(db, "userTraces");
    }

    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion,
            int newVersion) {
        // The transaction commits no statements; its only effect is to set the local oldVersion to
        // 1, so the drop below is skipped.
        if (oldVersion <= 0) {
            db.beginTransaction();
            try {
                db.setTransactionSuccessful();
                oldVersion = 1;
            } catch (SQLException sqle) {
                Log.e("UserTraceProvider", "Update DB failed.", sqle);
            } finally {
                db.endTransaction();
            }
        }

        if (oldVersion != 1) { // 之前的版本不受支持
            Log.w("UserTraceProvider", "Destroying all old data.");
            db.execSQL("DROP TABLE IF EXISTS userTraces");
            TraceTable.createTable(db, "userTraces");
        }
    }
}
