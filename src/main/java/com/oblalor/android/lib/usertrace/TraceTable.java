/*
 * Defines where trace rows live: the content URI TraceStore queries and updates, the report URL it
 * sends to, and the SQL that creates the table with the seven columns TraceStore reads and writes.
 */
package com.oblalor.android.lib.usertrace;

import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.util.Log;

/**
 * 表结构
 * 
 */
public final class TraceTable implements TraceColumns {

    /**
     * 上报 URI 字符串
     */
    public static String reportUrl = "";

    /**
     * Rows are addressed under the provider's base URI with the userTraces path, and single rows
     * by appending their id to it.
     */
    public static final Uri contentUri = Uri.withAppendedPath(
            UserTraceProvider.CONTENT_URI, "userTraces");

    protected static boolean createTable(SQLiteDatabase db, String table_name) {

        boolean success = false;

        StringBuilder create = new StringBuilder();

        // create table
        create.append("CREATE TABLE IF NOT EXISTS");
        create.append(" ");
        // The table name is inserted as given, without quoting, so it must be a valid SQL
        // identifier.
        create.append(table_name);
        create.append(" (");

        // 1. _id INTEGER PRIMARY KEY
        create.append("_id");
        create.append(" ");
        create.append("INTEGER");
        create.append(" ");
        create.append("PRIMARY KEY");

        // 2. userTrace TEXT NOT NULL
        create.append(", ");
        create.append("userTrace");
        create.append(" ");
        create.append("TEXT");
        create.append(" ");
        create.append("NOT NULL");

        // 3. traceType TEXT NOT NULL DEFAULT Log
        create.append(", ");
        create.append("traceType");
        create.append(" ");
        create.append("TEXT");
        create.append(" ");
        create.append("NOT NULL");
        create.append(" ");
        create.append("DEFAULT");
        create.append(" ");
        // The default is the unquoted word Log, the same name TraceStore writes when no type is
        // given.
        create.append(TraceType.Log.name());

        // 4. addTime LONG
        create.append(", ");
        create.append("addTime");
        create.append(" ");
        create.append("LONG");

        // 5. accessTime LONG
        create.append(", ");
        create.append("accessTime");
        create.append(" ");
        create.append("LONG");

        // 6. reportTime LONG
        create.append(", ");
        create.append("reportTime");
        create.append(" ");
        create.append("LONG");

        // 7. reported INTEGER NOT NULL DEFAULT 0
        create.append(", ");
        create.append("reported");
        create.append(" ");
        create.append("INTEGER");
        create.append(" ");
        create.append("NOT NULL");
        create.append(" ");
        create.append("DEFAULT");
        create.append(" ");
        // A default of 0 is the UnReport code, so inserted rows start pending.
        create.append(0);

        // The finished statement reads CREATE TABLE IF NOT EXISTS name (_id INTEGER PRIMARY KEY,
        // userTrace TEXT NOT NULL, ..., reported INTEGER NOT NULL DEFAULT 0 );
        create.append(" );");

        // create ...
        try {
            // IF NOT EXISTS lets this run again on an existing table without error, and the
            // existing columns stay unchanged.
            db.execSQL(create.toString());
            success = true;
        } catch (SQLException e) {
            // Failure is only logged at debug level along with the SQL text; the caller learns of
            // it from the false return.
            Log.d("UserTraces",
                    "create table failed! sql --> " + create.toString(), e);
            success = false;
        }

        return success;
    }

}
