/*
 * Stores user trace rows through the content resolver at TraceTable.contentUri and sends them to
 * TraceTable.reportUrl over HTTP. Each row carries a reported code from stateCode: 0 for UnReport,
 * 1 for Reported, 2 for Reporting. report either sends pending rows of one type as a batch, or
 * inserts one new row and sends only that row. In both paths rows go to state 2 before the send,
 * then to 1 on HTTP 200 or back to 0 otherwise, so later queries for state 0 pick up failed rows
 * again. deleteReported then removes rows in state 1.
 */
package com.oblalor.android.lib.usertrace;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * 用户操作记录的存取
 * 
 */
final class TraceStore implements TraceColumns {

    /**
     * 删除已上报过的记录
     * 
     * @param context
     * @return true： 删除成功
     */
    protected static InsertResult deleteReported(Context context) {

        InsertResult result = new InsertResult();

        ContentResolver resolver = context.getContentResolver();

        StringBuilder where = new StringBuilder();
        where.append("reported");
        where.append(" = ");
        where.append(1);

        // delete returns the number of removed rows, so success is false when no row had code 1
        // (Reported); the count itself is not kept.
        result.success = resolver.delete(TraceTable.contentUri, where.toString(),
        		null) > 0;

        return result;
    }

    /**
     * 根据指定的状态，返回符合条件的记录数
     * 
     * @param state 要查询的状态
     * @return 计数
     */
    protected static int countByState(Context context, ReportState state) {

        int result = 0;

        if (context != null) {
            int iState = stateCode(state);
            // The state is first turned into its numeric code; for example UnReport gives the
            // clause reported = 0, which also matches rows that a failed report set back to 0.
            String selects = "reported" + " = " + iState;
            Cursor cursor = context.getContentResolver().query(
                    TraceTable.contentUri, null, selects, null, null);
            // All columns are fetched only to count the rows, and the cursor is closed before
            // returning.
            result = cursor.getCount();
            cursor.close();
        }

        return result;
    }

    protected static InsertResult addTrace(Context context, String userTrace,
            TraceType type, TraceCallback callback) {

        InsertResult result = new InsertResult();

        // An empty or null trace returns a failed result without inserting a row or calling the
        // callback.
        if (TextUtils.isEmpty(userTrace)) {
            result.success = false;
            return result;
        }

        ContentValues values = new ContentValues();

        values.put("userTrace", userTrace);
        // A null type is stored as Log.
        String traceType = type != null ? type.name() : TraceType.Log.name();
        values.put("traceType", traceType);

        result = new InsertResult();

        if (values.size() > 0) {
            ContentResolver resolver = context.getContentResolver();
            // Only userTrace and traceType are set, so reported takes its column default of 0 and
            // the row starts unreported; insert returns null when the provider adds no row.
            Uri uri = resolver.insert(TraceTable.contentUri, values);

            boolean success = false;

            if (uri != null) {
                success = true;
                result.success = true;
                result.uri = uri;
                result.userTrace = values.getAsString("userTrace");
            } else {
                result.success = false;
            }
            if (callback != null) {
                // The count is taken after the insert, so on success it includes the new row.
                int count = countByState(context, ReportState.UnReport);
                callback.onInsertResult(success,
                        values.getAsString("userTrace"), uri, count);
            }
        }
        return result;
    }

    private static ArrayList<TraceRecord> queryTraces(Context context,
            String condition, String orderBy) {

        ContentResolver resolver = context.getContentResolver();

        // No selection arguments are passed, so the condition string must already hold its literal
        // values.
        Cursor cursor = resolver.query(TraceTable.contentUri, null, condition,
                null, orderBy);

        // Stays null when the query finds no rows, so callers must test for null as well as for
        // size.
        ArrayList<TraceRecord> result = null;

        if (cursor.getCount() > 0) {
            result = new ArrayList<TraceRecord>();
            // _id INTEGER PRIMARY KEY
            // , userTrace TEXT NOT NULL
            // , traceType TEXT NOT NULL DEFAULT Log
            // , addTime LONG
            // , accessTime LONG
            // , reportTime LONG
            // , reported INTEGER NOT NULL DEFAULT 0

            int id_idx = cursor.getColumnIndex("_id");
            int userTrace_idx = cursor.getColumnIndex("userTrace");
            int traceType_idx = cursor.getColumnIndex("traceType");
            int addTime_idx = cursor.getColumnIndex("addTime");
            int accessTime_idx = cursor.getColumnIndex("accessTime");
            int reportTime_idx = cursor.getColumnIndex("reportTime");
            int isReported_idx = cursor.getColumnIndex("reported");

            TraceRecord record;
            String typeName;
            TraceType traceType;

            cursor.moveToFirst();
            while (!cursor.isAfterLast()) {
                record = new TraceRecord();

                record.recordId = cursor.getLong(id_idx);
                record.userTrace = cursor.getString(userTrace_idx);

                // TraceType
                typeName = cursor.getString(traceType_idx);
                // Any stored type other than exactly Exception, including null, is read back as
                // Log.
                traceType = TextUtils.equals(typeName,
                        TraceType.Exception.name()) ? TraceType.Exception
                        : TraceType.Log;
                record.traceType = traceType;

                // addTime, accessTime, reportTime
                record.addTime = cursor.getLong(addTime_idx);
                record.accessTime = cursor.getLong(accessTime_idx);
                record.reportTime = cursor.getLong(reportTime_idx);

                // Report state
                record.reported = cursor.getInt(isReported_idx) == 1;

                result.add(record);

                cursor.moveToNext();
            }
        }

        // 关闭
        cursor.close();

        return result;
    }

    private static boolean updateState(Context context, Uri traceUri,
            ReportState state) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues values = new ContentValues();
        values.put("reported", stateCode(state));
        // With no selection, the update touches only the row whose id is in traceUri; the result
        // is true when at least one row changed.
        return resolver.update(traceUri, values, null, null) > 0;
    }

    private static boolean isConfigured(Context context) {
        final UserTracer tracer = UserTracer.getInstance(context);
        // A customer id of -100, or a uid equal to the text null, counts as not configured, and
        // report then skips the HTTP send.
        return (tracer.getCustomerId() != -100 & !TextUtils.equals(
                tracer.getUid(), "null"));
    }

    /**
     * With an empty logParam this sends the pending rows of the given type; otherwise it inserts
     * logParam and sends only that one. Reports run one at a time, so two started together cannot
     * both read and send the same rows.
     */
    protected static synchronized InsertResult report(Context context, String logParam,
            TraceType type, TraceCallback callback) {

        InsertResult result = null;

        final boolean addLog = !TextUtils.isEmpty(logParam);

        if (!addLog) {
            // report unreported logs
            result = new InsertResult();

            ArrayList<TraceRecord> records = null;

            if (context != null) {
                TraceType targetTraceType = null;
                // condition: trace type
                if (type != null && TraceType.Exception == type) {
                    targetTraceType = TraceType.Exception;
                } else {
                    targetTraceType = TraceType.Log;
                }

                // condition: isReported = false
                int stateCode = stateCode(ReportState.UnReport);

                // select
                StringBuilder selects = new StringBuilder();
                selects.append("traceType");
                selects.append(" = '");
                selects.append(targetTraceType.name());
                selects.append("'");
                selects.append(" AND ");
                selects.append("reported");
                selects.append(" = ");
                // For a null type the clause reads traceType = 'Log' AND reported = 0, so rows in
                // state 2 from a send still in progress are left out.
                selects.append(stateCode);

                // order by
                StringBuilder orderBy = new StringBuilder();
                // Oldest rows come first, so the cap below keeps the earliest pending traces.
                orderBy.append("addTime");
                orderBy.append(" ");
                orderBy.append("ASC"); // ASC = ascending

                // query
                records = queryTraces(context, selects.toString(),
                        orderBy.toString());

            }

            boolean success = false;

            String[] contents = null;
            Uri[] uris = null;
            // build log param
            if (records != null && records.size() > 0) {
                StringBuilder logstr = new StringBuilder();
                TraceRecord record;
                String log;

                ArrayList<String> tmpContents = new ArrayList<String>();
                ArrayList<Uri> tmpUris = new ArrayList<Uri>();

                // record up-limit count
                int recordUpLimitCount = UserTracer.getInstance(context)
                        .getMaxRecordNumber();

                final int count = records.size();
                // For example, with 5 pending rows and a limit of 3, rows 0 to 2 are sent and the
                // other 2 stay at state 0 for a later report.
                final int maxNum = Math.min(count, recordUpLimitCount);

                for (int i = 0; i < maxNum; i++) {
                    record = records.get(i);
                    if (record != null) {
                        log = record.userTrace;
                        if (!TextUtils.isEmpty(log)) {
                            logstr.append(log);
                            tmpContents.add(log);
                            Uri uri = ContentUris.withAppendedId(TraceTable.contentUri,
                                    record.recordId);

                            // Each row is marked Reporting before the send, which keeps it out of
                            // the state-0 query until its outcome is written.
                            updateState(context, uri, ReportState.Reporting);
                            tmpUris.add(uri);

                            if (i < maxNum - 1) {
                                // Traces are joined with the configured separator, and none
                                // follows the last index; three traces a, b, c give a, sep, b,
                                // sep, c.
                                logstr.append(UserTraceConfig.separator);
                            }
                        }

                    }
                }

                records.clear();

                // report
                String param = logstr.toString();
                // Stays -1 when nothing was sent, which takes the failure branch and returns every
                // marked row to state 0.
                int response_code = -1;

                if (!TextUtils.isEmpty(param) && isConfigured(context)) {
                    final UserTracer tracer = UserTracer.getInstance(context);
                    final List<NameValuePair> params = new ArrayList<NameValuePair>();
                    // The uid, customer id and joined logs are each URL-encoded before
                    // TraceHttpClient.send posts them.
                    params.add(new BasicNameValuePair(UserTraceConfig.uidParam,
                            URLEncoder.encode(tracer.getUid())));
                    params.add(new BasicNameValuePair(
                            UserTraceConfig.customerIdParam, URLEncoder
                                    .encode(String.valueOf(tracer
                                            .getCustomerId()))));
                    params.add(new BasicNameValuePair(UserTraceConfig.logsParam,
                            URLEncoder.encode(param)));
                    // The returned status is compared with HTTP 200 below, and any other value
                    // counts as failure.
                    response_code = TraceHttpClient.send(context, TraceTable.reportUrl,
                            params);
                }

                if (response_code == HttpStatus.SC_OK) {
                    result.success = true;
                    success = true;

                    // update report state
                    for (Uri uri : tmpUris) {
                        // On success every sent row moves to state 1, so deleteReported can remove
                        // it.
                        updateState(context, uri, ReportState.Reported);
                    }
                } else {
                    result.success = false;
                    success = false;

                    // update report state
                    for (Uri uri : tmpUris) {
                        updateState(context, uri, ReportState.UnReport);
                    }
                }

                // content array
                contents = new String[tmpContents.size()];
                tmpContents.toArray(contents);
                tmpContents.clear();

                // uri array
                uris = new Uri[tmpUris.size()];
                tmpUris.toArray(uris);
                tmpUris.clear();
            }

            // The callback also runs when no rows were pending; it then gets false and null
            // arrays.
            if (callback != null) {
                callback.onReportResult(success, contents, uris);
            }

        } else {
            // report log param
            // add log
            result = addTrace(context, logParam, type, callback);

            // update report state
            if (result.uri != null) {
                // The new row is marked Reporting. addTrace has already called onInsertResult, so
                // a callback sees the insert before the report.
                updateState(context, result.uri, ReportState.Reporting);
            }

            // report
            boolean success = false;
            int response_code = -1;
            // A failed insert skips the send, which leaves response_code at -1 and reports failure
            // with a null uri.
            if (result.success && isConfigured(context)) {
                final UserTracer tracer = UserTracer.getInstance(context);

                final List<NameValuePair> params = new ArrayList<NameValuePair>();
                params.add(new BasicNameValuePair(UserTraceConfig.uidParam,
                        URLEncoder.encode(tracer.getUid())));
                params.add(new BasicNameValuePair(
                        UserTraceConfig.customerIdParam, URLEncoder
                                .encode(String.valueOf(tracer.getCustomerId()))));
                params.add(new BasicNameValuePair(UserTraceConfig.logsParam,
                        URLEncoder.encode(logParam)));

                response_code = TraceHttpClient.send(context, TraceTable.reportUrl, params);
            }

            // The uri is kept here to pass to onReportResult, whether or not the send succeeds.
            Uri insertedUri = result.uri;

            if (response_code == HttpStatus.SC_OK) {

                result.success = true;
                success = true;

                // update report state
                if (result.uri != null) {
                    updateState(context, result.uri, ReportState.Reported);
                }
            } else {
                result.success = false;
                success = false;

                // update report state
                if (result.uri != null) {
                    // A failed send leaves the row at state 0, so a later report without logParam
                    // picks it up with the pending batch.
                    updateState(context, result.uri, ReportState.UnReport);
                }
            }

            if (callback != null) {
                callback.onReportResult(success, new String[] { logParam },
                        new Uri[] { insertedUri });
            }
        }

        return result;
    }

    /**
     * Maps the enum to the stored reported code; UnReport, null and any other value give 0.
     */
    private static int stateCode(ReportState state) {
        int result = 0;
        if (state != null) {
            switch (state) {
            case Reported:
                result = 1;
                break;
            case Reporting:
                result = 2;
                break;
            default:
                break;
            }
        }
        return result;
    }
}
