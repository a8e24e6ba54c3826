/*
 * Opens actionUserTrace.db at schema version 1 and creates the actionUserTraces table the first
 * time the database is opened. onUpgrade treats an old version of 0 or below as version 1 and
 * keeps its rows. Any other old version drops the table, losing every row, and creates it again.
 */
package com.oblalor.android.lib.usertrace;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * 用户行为日志数据库的辅助类。
 * 
 */
final class ActionUserTraceOpenHelper extends SQLiteOpenHelper {

	private Context context;

	/**
	 * 构造函数。
	 * 
	 * @param context
	 */
	protected ActionUserTraceOpenHelper(Context context) {
		super(context, "actionUserTrace.db", null, 1);
		this.context = context;
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		ActionTraceTable.createTable(db, "actionUserTraces");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVersion,
			int newVersion) {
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
			db.execSQL("DROP TABLE IF EXISTS actionUserTraces");
			ActionTraceTable.createTable(db, "actionUserTraces");
		}
	}
}
