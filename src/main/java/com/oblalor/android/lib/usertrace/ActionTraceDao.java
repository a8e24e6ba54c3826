/*
 * Stores user-action traces as rows behind ActionTraceTable.tableUri through the content resolver,
 * and uploads them to ActionTraceTable.serverUrl. insertRecord writes one row and passes the count
 * of unreported rows to the callback. reportRecord either inserts one message and sends it alone,
 * or gathers the oldest unreported rows of one type, up to the tracer's maximum, and sends them
 * joined by UserTraceConfig.separator. Each row it sends is set to reported code 2 before the
 * request, then to 1 on HTTP 200 or back to 0 otherwise. deleteReported later removes the rows
 * with code 1. The uid and customer id for each request come from the UserTracer preferences.
 */
package com.oblalor.android.lib.usertrace;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Implements TraceColumns so that its column-name constants can be used without qualification.
 */
final class ActionTraceDao implements TraceColumns {

    /**
     * <p class="note">
     * 修改日志的上报状态，并返回更新状态。
     * 
     * @param context 操作对象
     * @param logUri 日志记录的Uri
     * @param reportState 上报状态
     * @return 是否更新成功。
     */

    private static boolean updateReportState(Context context, Uri logUri, ReportState reportState) {
        boolean success;
        ContentResolver contentResolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        contentValues.put(ActionTraceTable.COLUMN_REPORTED, toStateCode(reportState));
        // The selection is null, so the rows changed are exactly those the given uri addresses;
        // success means at least one row changed.
        int updated = contentResolver.update(logUri, contentValues, null, null);
        success = updated > 0;
        return success;
    }

    /**
     * <p class="note">
     * 转换上报状态对应的数字表述。
     * 
     * @param reportState 上报状态。
     * @return reportState对应的数字表述。
     */
    private static int toStateCode(ReportState reportState) {
        // Starts at 0, so a null state maps to the unreported code. The codes 0, 1 and 2 are the
        // values the reported column holds: queryRecords treats only 1 as reported, and
        // deleteReported removes only rows with 1.
        int stateCode = 0;
        if (reportState != null) {
            switch (reportState) {
                case UnReport:
                    stateCode = 0;
                    break;
                case Reported:
                    stateCode = 1;
                    break;
                case Reporting:
                    stateCode = 2;
                    break;
                default:
                    break;
            }
        }
        return stateCode;
    }

    /**
     * <p class="note">
     * 查询表中的数据。
     * 
     * @param context 操作对象。
     * @param where 筛选条件。
     * @param sortOrder 排序条件。
     * @return 查询结果序列，没有结果时为null。
     */
    private static ArrayList<TraceRecord> queryRecords(final Context context, final String where, final String sortOrder) {
        Uri tableUri = ActionTraceTable.tableUri;
        // A null projection returns all columns; the where text is used as raw SQL with no bound
        // arguments.
        final Cursor c = context.getContentResolver().query(tableUri, null, where, null, sortOrder);
        ArrayList<TraceRecord> list = null;
        int count = c.getCount();
        // No match gives null rather than an empty list, so callers must test for null before
        // reading the size.
        if (count > 0) {
            list = new ArrayList<TraceRecord>();
            // Column indexes are looked up once, before the loop, and then reused for every row.
            int idColumn = c.getColumnIndex(_ID);
            int userTrace = c.getColumnIndex(COLUMN_USER_TRACE);
            int traceType = c.getColumnIndex(COLUMN_TRACE_TYPE);
            int addTimeColumn = c.getColumnIndex(COLUMN_ADD_TIME);

            int accessLogTime = c.getColumnIndex(COLUMN_ACCESS_TIME);
            int reportLogTime = c.getColumnIndex(COLUMN_REPORT_TIME);
            int isReportedColumn = c.getColumnIndex(COLUMN_REPORTED);

            c.moveToFirst();
            long id;
            String log;
            String type;
            long addTime;
            long access;
            long report;
            int state;
            boolean reported;
            TraceType logType;
            TraceRecord record;
            while (!c.isAfterLast()) {
                id = c.getLong(idColumn);
                log = c.getString(userTrace);
                type = c.getString(traceType);
                // Any type text other than the Exception name, including null, becomes Log.
                logType = TextUtils.equals(type, TraceType.Exception.name()) ? TraceType.Exception : TraceType.Log;
                addTime = c.getLong(addTimeColumn);

                access = c.getLong(accessLogTime);
                report = c.getLong(reportLogTime);
                state = c.getInt(isReportedColumn);
                // Only code 1 gives true; both 0 (unreported) and 2 (reporting) read as not
                // reported.
                reported = state == 1 ? true : false;

                record = new TraceRecord();
                record.recordId = id;
                record.userTrace = log;
                record.traceType = logType;
                record.addTime = addTime;

                record.accessTime = access;
                record.reportTime = report;
                record.reported = reported;
                list.add(record);
                c.moveToNext();
            }
        }
        // Closed on both paths, including the one that returns null.
        c.close();
        return list;
    }

    /**
     * 删除已上报的日志内容。
     * 
     * @param context
     *            操作对象 。
     * @return 操作结果
     */
    protected static InsertResult deleteReported(final Context context) {
        // success is false when there were no reported rows to delete, not only on error; uri and
        // userTrace stay null.
        InsertResult returned = new InsertResult();
        ContentResolver resolver = context.getContentResolver();

        StringBuilder where = new StringBuilder();
        where.append(ActionTraceTable.COLUMN_REPORTED);
        where.append(" = ");
        where.append(1);
        // The condition matches code 1, the value reportRecord writes after an HTTP 200 response.
        int count = resolver.delete(ActionTraceTable.tableUri, where.toString(), null);
        returned.success = count > 0;
        return returned;
    }

    /**
     * <p class="note">
     * 插入一条用户行为日志。
     * 
     * @param context 操作对象 。
     * @param traceMessage 日志消息。
     * @param traceType 日志类型。
     * @param callback 操作的回调接口。
     * @return 操作的插入结果。
     */

    protected static InsertResult insertRecord(final Context context, final String traceMessage,
            final TraceType traceType, final TraceCallback callback) {
        InsertResult result;
        // A null or empty message writes nothing, does not call the callback and returns success
        // false.
        if (TextUtils.isEmpty(traceMessage)) {
            result = new InsertResult();
            result.success = false;
        } else {
            ContentValues contentValues = new ContentValues();
            contentValues.put(COLUMN_USER_TRACE, traceMessage);

            // A null type is stored as Log, the same value the table's column default uses.
            TraceType type = traceType == null ? TraceType.Log : traceType;
            contentValues.put(COLUMN_TRACE_TYPE, type.name());
            result = new InsertResult();
            if (contentValues.size() > 0) {
                boolean success;
                ContentResolver contentResolver = context.getContentResolver();
                // insert returns the new row's uri, or null when the provider did not create a
                // row.
                Uri logUri = contentResolver.insert(ActionTraceTable.tableUri, contentValues);
                if (logUri != null) {
                    result.success = true;
                    result.uri = logUri;
                    result.userTrace = contentValues.getAsString(COLUMN_USER_TRACE);
                    success = true;
                } else {
                    result.success = false;
                    success = false;
                }
                if (callback != null) {
                    String userTrace = contentValues.getAsString(COLUMN_USER_TRACE);
                    // Counted after the insert, so after a successful insert the count includes
                    // the new row.
                    int count = countByState(context, ReportState.UnReport);
                    callback.onInsertResult(success, userTrace, logUri, count);
                }
            } else {
                result.success = false;
            }
        }
        return result;
    }

    /**
     * <p class="note">
     * 上报指定的行为日志；日志消息为空时上报全部未上报的日志。
     * 
     * @param context 操作对象。
     * @param traceMessage 日志消息。
     * @param traceType 日志类型。
     * @param callback 操作的回调接口。
     * @return 操作结果。
     */

    // One report at a time: two started together would both read and send the same rows.
    protected static synchronized InsertResult reportRecord(final Context context, final String traceMessage,
            final TraceType traceType, final TraceCallback callback) {
        boolean reportSuccess;
        String[] userTraces = null;
        Uri[] logUris = null;
        InsertResult returned;
        // An empty message selects the batch path, which sends rows already stored; otherwise the
        // message is inserted and sent on its own.
        if (TextUtils.isEmpty(traceMessage)) {
            returned = new InsertResult();// 上报所有

            TraceType type;
            int stateCode;
            String where;
            StringBuilder order;
            ReportState reportState = ReportState.UnReport;
            ArrayList<TraceRecord> logList = null;
            if (context != null) {
                // Only Exception stays Exception; a null type or Log selects Log rows.
                type = traceType != null && TraceType.Exception == traceType ? 
                        TraceType.Exception : TraceType.Log;
                stateCode = toStateCode(reportState);
                where = "traceType = '" + type.name() + "'";
                where += " AND " + COLUMN_REPORTED + " = " + stateCode;
                // Oldest first by addTime, so when the maximum cuts the list, the earliest rows
                // are the ones sent.
                order = new StringBuilder().append(COLUMN_ADD_TIME).append(' ').append("ASC");
                // With a null context, logList stays null and the callback receives false with
                // null arrays.
                logList = queryRecords(context, where, order.toString());
            }

            if (logList != null && logList.size() > 0) {
                StringBuilder builder = new StringBuilder();
                ArrayList<String> userTraceList = new ArrayList<String>();
                ArrayList<Uri> logUriList = new ArrayList<Uri>();
                TraceRecord record;
                UserTracer manager = UserTracer.getInstance(context);
                int maxNumber = manager.getMaxRecordNumber();
                int size = logList.size();
                // Example: 45 unreported rows and a maximum of 30 send the 30 oldest; the other 15
                // keep code 0 for a later report.
                int range = Math.min(size, maxNumber);// 日志条目可能少于限制条目数
                for (int offset = 0; offset < range; offset++) {
                    record = logList.get(offset);
                    if (record != null) {
                        // Rows with empty text are skipped entirely: they are not marked, not sent
                        // and not listed in the callback arrays.
                        if (!TextUtils.isEmpty(record.userTrace)) {
                            builder.append(record.userTrace);
                            userTraceList.add(record.userTrace);
                            Uri recordUri = ContentUris.withAppendedId(ActionTraceTable.tableUri,
                                    record.recordId);
                            // Setting code 2 before the request keeps a later query for code 0
                            // from selecting this row again while it is in flight.
                            updateReportState(context, recordUri, ReportState.Reporting);
                            logUriList.add(recordUri);
                            // The separator goes between entries by position: three rows a, b and
                            // c give the text a|b|c.
                            if (offset < range - 1) {
                                builder.append(UserTraceConfig.separator);// 日志条目之间插入分隔符
                            }
                        }
                    }
                }
                logList.clear();

                String allTrace = builder.toString();

                int responseCode = -1;
                // When reporting is not possible, responseCode stays -1 and every row in the batch
                // goes back to state 0.
                if (!TextUtils.isEmpty(allTrace) && isReportAvailable(context)) {
                    manager = UserTracer.getInstance(context);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    String uid = manager.getUid();
                    params.add(new BasicNameValuePair(UserTraceConfig.uidParam, URLEncoder.encode(uid)));
                    String cid = String.valueOf(manager.getCustomerId());
                    params.add(new BasicNameValuePair(UserTraceConfig.customerIdParam, URLEncoder.encode(cid)));
                    // The batch is sent under logsParam, while a single message goes under
                    // logParam.
                    params.add(new BasicNameValuePair(UserTraceConfig.logsParam, URLEncoder
                            .encode(allTrace)));
                    responseCode = TraceHttpClient.send(context, ActionTraceTable.serverUrl, params);
                }

                // Only status 200 counts as success. Any other status, including -1 when the
                // request was skipped or failed, resets every row in the batch to code 0.
                if (responseCode == HttpURLConnection.HTTP_OK) {
                    returned.success = true;
                    reportSuccess = true;
                    for (Uri recordUri : logUriList) {
                        updateReportState(context, recordUri, ReportState.Reported);
                    }
                } else {
                    returned.success = false;
                    reportSuccess = false;
                    for (Uri recordUri : logUriList) {
                        updateReportState(context, recordUri, ReportState.UnReport);
                    }
                }

                // Copied into arrays for the callback, in the same order as they were sent.
                userTraces = new String[userTraceList.size()];
                userTraceList.toArray(userTraces);
                userTraceList.clear();

                logUris = new Uri[logUriList.size()];
                logUriList.toArray(logUris);
                logUriList.clear();
            } else {// 没有待上报的日志
                // Nothing to send: returned.success stays false, and the callback receives null
                // arrays.
                reportSuccess = false;
            }

            if (callback != null) {
                callback.onReportResult(reportSuccess, userTraces, logUris);
            }
        } else {
            // insertRecord also delivers onInsertResult to the same callback before the report
            // result arrives.
            returned = insertRecord(context, traceMessage, traceType, callback);// 上报指定内容
            if (returned.uri != null) {
                // Set to code 2 for the duration of the request, just as in the batch path.
                updateReportState(context, returned.uri, ReportState.Reporting);
            }
            int responseCode = -1;
            // A failed insert makes no request, so responseCode stays -1 and the failure branch
            // runs.
            if (returned.success && isReportAvailable(context)) {
                UserTracer manager = UserTracer.getInstance(context);
                List<NameValuePair> params = new ArrayList<NameValuePair>();
                String uid = manager.getUid();
                params.add(new BasicNameValuePair(UserTraceConfig.uidParam, URLEncoder.encode(uid)));
                String cid = String.valueOf(manager.getCustomerId());
                params.add(new BasicNameValuePair(UserTraceConfig.customerIdParam, URLEncoder.encode(cid)));
                params.add(new BasicNameValuePair(UserTraceConfig.logParam, URLEncoder.encode(traceMessage)));
                responseCode = TraceHttpClient.send(context, ActionTraceTable.serverUrl, params);
            }
            Uri logUri = returned.uri;
            if (responseCode == HttpURLConnection.HTTP_OK) {
                returned.success = true;
                reportSuccess = true;
                if (returned.uri != null) {
                    updateReportState(context, returned.uri, ReportState.Reported);
                }
            } else {
                returned.success = false;
                reportSuccess = false;
                if (returned.uri != null) {
                    updateReportState(context, returned.uri, ReportState.UnReport);
                }
            }
            if (callback != null) {
                // The arrays hold the message even when the insert failed; in that case the uri is
                // null.
                userTraces = new String[] { traceMessage };
                logUris = new Uri[] { logUri };
                callback.onReportResult(reportSuccess, userTraces, logUris);
            }
        }
        return returned;
    }

    /**
     * <p class="note">
     * 是否能够上报。
     * 
     * @param context 操作对象。
     * @return 能够上报（true）或不能上报（false）。
     */
    private static boolean isReportAvailable(Context context) {
        UserTracer manager = UserTracer.getInstance(context);
        // The text "null" is what getUid returns when no UID is stored, so a report needs a stored
        // UID.
        boolean hasUid = !TextUtils.equals(manager.getUid(), "null");
        // -100 is what getCustomerId returns when no customer id is stored; reporting needs both
        // values set.
        boolean ok = hasUid & manager.getCustomerId() != -100;
        return ok;
    }

    /**
     * <p class="note">
     * <b>根据上报状态统计总数。</b>
     * 
     * @param context 操作对象 。
     * @param reportState 上报状态。
     * @return 日志总数。
     */
    protected static int countByState(Context context, ReportState reportState) {
        // A null context returns 0 without querying.
        int count = 0;
        if (context != null) {
            int stateCode = toStateCode(reportState);
            ContentResolver resolver = context.getContentResolver();
            StringBuilder selection = new StringBuilder();
            selection.append(ActionTraceTable.COLUMN_REPORTED).append(" = ").append(stateCode);
            Cursor cursor = resolver.query(ActionTraceTable.tableUri, null, selection.toString(),
                    null, null);
            count = cursor.getCount();
            cursor.close();
        }
        return count;
    }

}
