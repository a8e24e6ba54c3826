/*
 * Tests the user-trace recorder and its content providers against the stub server's log
 * collectors. Each test starts with empty trace and action-trace tables. Each track call writes a
 * row holding the id, a timestamp in seconds and an optional label, marked unreported. It also
 * counts actions in the "general" preferences. Once the row count reaches MAX_RECORD_NUMBER from
 * the "UserTracer" preferences, the rows are posted and deleted when accepted, or marked
 * unreported again when refused or offline. The commercial tracer does the same for the action
 * table.
 */
package com.oblalor.android.lib.usertrace;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;

import com.oblalor.android.GJApplication;
import com.oblalor.android.Waits;
import com.oblalor.android.data.AppHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class UserTraceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private StubServer server;

    @Before
    public void start() throws Exception {
        server = new StubServer();
        server.pointApp();
        app.getContentResolver().delete(TraceTable.contentUri, null, null);
        app.getContentResolver().delete(ActionTraceTable.tableUri, null, null);
    }

    @After
    public void stop() {
        server.stop();
    }

    /** userTrace and reported of each row, oldest first. */
    private List<String> rows(Uri table) {
        // Each row becomes "userTrace @reported", so one list comparison checks both columns in
        // insert order.
        List<String> rows = new ArrayList<String>();
        try (Cursor c = app.getContentResolver().query(table, null, null, null, "_id ASC")) {
            while (c.moveToNext()) {
                rows.add(c.getString(c.getColumnIndex("userTrace")) + " @" + c.getInt(c.getColumnIndex("reported")));
            }
        }
        return rows;
    }

    /**
     * The row is inserted in the background, so the helper waits until the table has grown.
     */
    private void track(int id) {
        int before = rows(TraceTable.contentUri).size();
        GJApplication.getUserTrace().track(id);
        assertTrue(Waits.until(() -> rows(TraceTable.contentUri).size() > before));
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void trackStoresUnreportedRowsAndCountsActions() {
        // The timestamp is in seconds because stored traces carry seconds.
        long stamp = System.currentTimeMillis() / 1000;
        GJApplication.getUserTrace().track(31);
        assertTrue(Waits.until(() -> rows(TraceTable.contentUri).size() == 1));
        GJApplication.getUserTrace().track(145, "首页登陆");
        assertTrue(Waits.until(() -> rows(TraceTable.contentUri).size() == 2));
        List<String> rows = rows(TraceTable.contentUri);
        assertTrue(rows.get(0), rows.get(0).matches("31,\\d+ @0"));
        // Splitting on a comma or a space turns "31,<stamp> @0" into [31, <stamp>, @0], so index 1
        // is the stamp.
        assertTrue(Long.parseLong(rows.get(0).split("[, ]")[1]) >= stamp);
        assertTrue(rows.get(1), rows.get(1).matches("145,\\d+,首页登陆 @0"));
        // Two tracks give a count of 2, and the market flag is not yet set.
        assertEquals(2, prefs("general").getInt("actionTims", 0));
        assertFalse(prefs("general").getBoolean("isShowMarket", false));

        for (int count : new int[] {200, 600, 1000}) {
            // Each count is preset to one less than 200, 600 or 1000, so the next track reaches
            // it. The flag is read right away, which shows it is set during the track call itself.
            prefs("general").edit().putInt("actionTims", count - 1).putBoolean("isShowMarket", false).commit();
            GJApplication.getUserTrace().track(1);
            assertTrue(prefs("general").getBoolean("isShowMarket", false));
        }
        // One more track after 1000 gives 1001. The table then holds 2 + 3 + 1 = 6 rows.
        GJApplication.getUserTrace().track(1);
        assertEquals(1001, prefs("general").getInt("actionTims", 0));
        assertTrue(Waits.until(() -> rows(TraceTable.contentUri).size() == 6));
    }

    @Test
    public void fullTableIsReportedInBatchesAndDeletedOnceAccepted() {
        assertEquals(30, GJApplication.getUserTrace().getMaxRecordNumber());
        // The default limit is 30. Lowering it to 3 makes the third track send the report.
        prefs("UserTracer").edit().putInt("MAX_RECORD_NUMBER", 3).commit();
        track(1);
        track(2);
        // Two rows are below the limit of 3, so nothing has been posted yet.
        assertEquals(0, server.clientLog.posts.get());
        GJApplication.getUserTrace().track(3);
        assertTrue(Waits.until(() -> rows(TraceTable.contentUri).isEmpty()));
        assertEquals(AppHelper.getUuid(app), server.clientLog.uid);
        assertEquals("801", server.clientLog.customerId);
        // The batch holds all three rows, oldest first.
        assertEquals(3, server.clientLog.logs.size());
        assertTrue(server.clientLog.logs.get(0).startsWith("1,"));
        assertTrue(server.clientLog.logs.get(2).startsWith("3,"));
    }

    /** Waits until every row is back to unreported and the tracer's threads are done. */
    private void awaitUnreported() throws InterruptedException {
        assertTrue(Waits.until(() -> rows(TraceTable.contentUri).stream().allMatch(r -> r.endsWith("@0"))));
        // The pause covers tracer work that is still running after the rows are marked unreported
        // again.
        Thread.sleep(200);
    }

    @Test
    public void refusedOrOfflineReportsPutRowsBackAndABacklogGoesInBatches() throws Exception {
        prefs("UserTracer").edit().putInt("MAX_RECORD_NUMBER", 3).commit();
        // With a 500 status the collector refuses every post, so the three rows go back to
        // unreported.
        server.clientLog.status = 500;
        for (int id = 1; id <= 3; id++) {
            track(id);
        }
        assertTrue(Waits.until(() -> server.clientLog.posts.get() >= 1));
        awaitUnreported();

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // With no active network the tracer posts nothing, and the rows stay as a backlog above
        // the limit.
        shadowOf(cm).setActiveNetworkInfo(null);
        int refused = server.clientLog.posts.get();
        track(4);
        track(5);
        awaitUnreported();
        // Five rows now exist, yet no new post was attempted.
        assertEquals(refused, server.clientLog.posts.get());
        assertEquals(5, rows(TraceTable.contentUri).size());

        shadowOf(cm).setActiveNetworkInfo(network);
        server.clientLog.status = 200;
        GJApplication.getUserTrace().track(6);
        // The sixth track reports all six rows in order in two posts, as the count below shows,
        // and then empties the table.
        assertTrue(Waits.until(() -> rows(TraceTable.contentUri).isEmpty() && server.clientLog.logs.size() == 6));
        assertEquals(refused + 2, server.clientLog.posts.get());
        for (int i = 0; i < 6; i++) {
            assertTrue(server.clientLog.logs.get(i).startsWith((i + 1) + ","));
        }
    }

    @Test
    public void providersStoreDefaultsAndAnswerByTableAndRow() {
        // Both providers must behave the same way.
        for (Uri table : Arrays.asList(TraceTable.contentUri, ActionTraceTable.tableUri)) {
            ContentValues values = new ContentValues();
            values.put("userTrace", "a");
            Uri first = app.getContentResolver().insert(table, values);
            values.put("userTrace", "b");
            values.put("traceType", "Exception");
            values.put("reported", 1);
            app.getContentResolver().insert(table, values);
            values.put("userTrace", "");
            // A row with an empty userTrace is rejected, so insert returns null.
            assertEquals(null, app.getContentResolver().insert(table, values));

            try (Cursor c = app.getContentResolver().query(table, null, "userTrace = ?", new String[] {"a"}, null)) {
                assertTrue(c.moveToFirst());
                // traceType defaults to "Log" and reportTime to 0, and addTime is filled in.
                assertEquals("Log", c.getString(c.getColumnIndex("traceType")));
                assertEquals(0, c.getLong(c.getColumnIndex("reportTime")));
                assertTrue(c.getLong(c.getColumnIndex("addTime")) > 0);
            }
            int notified = shadowOf(app.getContentResolver()).getNotifiedUris().size();
            assertEquals(Arrays.asList("a @0", "b @1"), rows(table));
            // A query must not send a change notification.
            assertEquals(notified, shadowOf(app.getContentResolver()).getNotifiedUris().size());
            ContentValues reported = new ContentValues();
            reported.put("reported", 2);
            assertEquals(1, app.getContentResolver().update(first, reported, null, null));
            assertEquals(Arrays.asList("a @2", "b @1"), rows(table));
            // A delete by selection on the table and a delete by row URI each remove exactly one
            // row.
            assertEquals(1, app.getContentResolver().delete(table, "reported = 1", null));
            assertEquals(1, app.getContentResolver().delete(first, null, null));
            assertTrue(rows(table).isEmpty());
            try {
                // An unknown path throws IllegalArgumentException.
                app.getContentResolver().query(Uri.withAppendedPath(table, "x/y"), null, null, null, null);
                throw new AssertionError("unknown URI accepted");
            } catch (IllegalArgumentException expected) {
            }
        }
    }

    @Test
    public void commercialTracerReportsAFullTableToItsCollector() {
        // A limit of 2 makes the second reported insert trigger the upload.
        prefs("UserTracer").edit().putInt("MAX_RECORD_NUMBER", 2).commit();
        ContentValues values = new ContentValues();
        values.put("userTrace", "9,1");
        app.getContentResolver().insert(ActionTraceTable.tableUri, values);
        // The tracer learns of each insert through onInsertResult. At a count of 1 it does not
        // report yet.
        CommercialTracer.getInstance(app).onInsertResult(true, "9,1", null, 1);
        values.put("userTrace", "9,2");
        Uri last = app.getContentResolver().insert(ActionTraceTable.tableUri, values);
        assertEquals(0, server.commercialLog.posts.get());

        // A count of 2 reaches the limit, so both rows are posted in order and then deleted.
        CommercialTracer.getInstance(app).onInsertResult(true, "9,2", last, 2);
        assertTrue(Waits.until(() -> rows(ActionTraceTable.tableUri).isEmpty()));
        assertEquals(Arrays.asList("9,1", "9,2"), server.commercialLog.logs);
        assertEquals(AppHelper.getUuid(app), server.commercialLog.uid);
        assertEquals("801", server.commercialLog.customerId);
    }
}
