/*
 * Exposes one SQLite table, actionUserTraces, as a content provider with a directory URI and an
 * item URI ending in a numeric id. Inserts require a non-empty userTrace and get their timestamps
 * and report fields filled in. Updates write only userTrace, traceType and the report state, plus
 * a fresh accessTime. A query with matching rows also stamps accessTime on them by calling update
 * with the same selection. Changes are announced with notifyChange, except the stamp written by a
 * query.
 */
package com.oblalor.android.lib.usertrace;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

public final class ActionUserTraceProvider extends ContentProvider {

    /**
     * The authority comes from UserTraceConfig; CONTENT_URI and URI_MATCHER are both built from it
     * when the class loads.
     */
    static final String AUTHORITY = UserTraceConfig.actionAuthority;

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY); // 内容提供者

    private static final UriMatcher URI_MATCHER;

    /**
     * Created in onCreate; SQLiteOpenHelper opens the database only on the first
     * getWritableDatabase call.
     */
    private SQLiteOpenHelper dbHelper;

    static {
        // 1: 整张表, 2: 按_id的单条记录
        URI_MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
        URI_MATCHER.addURI(AUTHORITY, "actionUserTraces", 1);
        URI_MATCHER.addURI(AUTHORITY, "actionUserTraces/#", 2);
    }

    @Override
    public int delete(Uri uri, String where, String[] selectionArgs) {
        StringBuilder sb = new StringBuilder();
        if (where != null) {
            sb.append(where);
        }

        int result = 0;
        switch (URI_MATCHER.match(uri)) {
        case 1:// 如果参数只是uri,清空表;如果有where条件，按where删除
            break;

        case 2:// 按_id删除
            // Example: the URI .../actionUserTraces/5 with where "reported = 0" builds "reported =
            // 0 AND _id = 5". An id of 0 or less adds no _id condition, so only the caller's where
            // applies.
            long id = (int) ContentUris.parseId(uri);
            if (id > 0) {
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }

                sb.append("_id");
                sb.append(" = ");
                sb.append(id);
            }
            break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        // selectionArgs bind only to ? placeholders in the caller's where, because the _id
        // condition is written into the string as a literal.
        result = db.delete("actionUserTraces", sb.toString(), selectionArgs);

        // Observers are notified only when at least one row was deleted, using the URI that was
        // passed in.
        if (result > 0) {
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

    @Override
    protected void finalize() throws Throwable {
        // Closes the helper when the provider object is collected; setting it to null stops a
        // second call from closing it again.
        if (dbHelper != null) {
            dbHelper.close();
            dbHelper = null;
        }
        super.finalize();
    }

    @Override
    public String getType(Uri uri) {
        String type = null;
        switch (URI_MATCHER.match(uri)) {
        case 1:
            type = "vnd.android.cursor.dir/actionUserTraces";
            break;

        case 2:
            type = "vnd.android.cursor.item/actionUserTraces";
            break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return type;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        Uri result = null;
        switch (URI_MATCHER.match(uri)) {
        case 1:

            // 验证数据，并填充默认值
            String userTrace = initialValues.getAsString("userTrace");
            // A missing or empty userTrace inserts nothing and returns null, with no exception and
            // no notification.
            if (!TextUtils.isEmpty(userTrace)) {
                String traceType = initialValues.getAsString("traceType");
                Integer reported = initialValues.getAsInteger("reported");

                ContentValues values = new ContentValues();
                values.put("userTrace", userTrace);

                // traceType
                values.put("traceType",
						TextUtils.isEmpty(traceType) ? TraceType.Log.name() : traceType);

				// addTime,accessTime
				values.put("addTime",
						System.currentTimeMillis());
				// addTime and accessTime come from two separate clock reads, so they may differ by
				// a millisecond.
				values.put("accessTime",
						System.currentTimeMillis());

				// report time && reported
				if (reported != null) {
					// Only reported 1 stamps reportTime with the current time. Any other value,
					// such as 0 or 2, is stored with reportTime 0, and a missing value stores 0 in
					// both columns.
					switch (reported) {
					case 1:
						values.put("reportTime",
								System.currentTimeMillis());
						values.put("reported", reported);
						break;

					default:
						values.put("reportTime", 0);
						values.put("reported", reported);
						break;
					}
				} else {
					values.put("reportTime", 0);
					values.put("reported", 0);
				}

                SQLiteDatabase db = dbHelper.getWritableDatabase();
                long row_id = db.insert("actionUserTraces", null, values);
                // SQLiteDatabase.insert returns -1 on failure, which leaves result null. On
                // success, the notification names the new row's URI rather than the table's.
                if (row_id > 0) {
                    result = ContentUris.withAppendedId(uri, row_id);
                    getContext().getContentResolver().notifyChange(result, null);
                }
            }
            break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return result;
    }

    @Override
    public boolean onCreate() {

        // Returning true reports that the provider loaded; no database work is done here.
        dbHelper = new ActionUserTraceOpenHelper(getContext());

        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = null;
        switch (URI_MATCHER.match(uri)) {
        case 1:
            SQLiteQueryBuilder qb = new SQLiteQueryBuilder(); // 符合SQL语句的查询构造器
            qb.setTables("actionUserTraces");

            // A writable handle is taken because this same call may write accessTime below.
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);

            cursor.setNotificationUri(getContext().getContentResolver(), uri);
            
            if(cursor != null && cursor.getCount() > 0){
            	
            	// 更新查询到的记录的accessTime
            	long now = System.currentTimeMillis();
            	ContentValues cv = new ContentValues();
            	cv.put("accessTime" , now);
            	// The same selection chooses the rows to stamp, so accessTime records the most
            	// recent query that matched each row.
            	update(uri, cv, selection, selectionArgs);
            }

            break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
        StringBuilder sb = new StringBuilder();
        if (where != null) {
            sb.append(where);
        }

        int result = 0;
        switch (URI_MATCHER.match(uri)) {
        case 1:// 更新所有
            break;

        case 2:
            long id = (int) ContentUris.parseId(uri);
            if (id > 0) {
                if (sb.length() > 0) {
                    sb.append(" AND ");
                }

                sb.append("_id");
                sb.append(" = ");
                sb.append(id);
            }
            break;

        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // 验证数据，并填充默认值
        String userTrace = values.getAsString("userTrace");
        String traceType = values.getAsString("traceType");
        Integer reported = values.getAsInteger("reported");

        // Only userTrace, traceType and reported are taken from values, and empty strings are
        // skipped. Any other key is ignored, including an accessTime sent by the caller.
        ContentValues cvs = new ContentValues();
        if (!TextUtils.isEmpty(userTrace)) {
            cvs.put("userTrace", userTrace);
        }

        if (!TextUtils.isEmpty(traceType)) {
            cvs.put("traceType", traceType);
        }

        // Because accessTime is always set, cvs holds at least one column and the update always
        // has something to write.
        cvs.put("accessTime", System.currentTimeMillis());

        // Without a state (as when a query stamps accessTime) the rows keep theirs.
        if (reported != null) {
            // Example: reported 1 sets reportTime to now and reported to 1, while reported 0
            // resets reportTime to 0 and reported to 0.
            switch (reported) {
            case 1:
                cvs.put("reportTime", System.currentTimeMillis());
                cvs.put("reported", reported);
                break;

            default:
                cvs.put("reportTime", 0);
                cvs.put("reported", reported);
                break;
            }
        }

        SQLiteDatabase db = dbHelper.getWritableDatabase();
        result = db.update("actionUserTraces", cvs, sb.toString(), selectionArgs);

        // A query's accessTime stamp alone tells no observer: it would query, and stamp, again.
        if (result > 0 && cvs.size() > 1) {
            // Example: values {reported: 1} give cvs three entries and notify observers, while a
            // query's {accessTime} gives one entry and does not.
            getContext().getContentResolver().notifyChange(uri, null);
        }

        return result;
    }

}
