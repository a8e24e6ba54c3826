/*
 * Tests the update prompt that follows the start-up version check against the stub server. By
 * default the stub's answer is newer than the client. The answer is kept in app.store, and the
 * upgrade-day window, the last-notify time and the decline count are saved to preferences.
 * Declining raises the count, and accepting resets it and opens the download URL in a viewer. No
 * prompt appears when the client is current, inside the window, after three declines, or when the
 * answer cannot be parsed.
 */
package com.oblalor.android.bat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import org.junit.Test;

public class VersionCheckTest extends ShellTestBase {

    /**
     * Returns the showing prompt, or null if the start-up check decided not to prompt.
     */
    private AlertDialog promptAfterStart() throws Exception {
        launch();
        await(() -> app.store != null);
        return dialog();
    }

    @Test
    public void olderClientIsPromptedAndADeclineIsCounted() throws Exception {
        // Taken before the launch so the stored last-notify time can be shown to have been written
        // during this test.
        long before = System.currentTimeMillis();
        AlertDialog prompt = promptAfterStart();
        assertNotNull(prompt);
        // The default stub answer gives status 1 and version 1.1.0. When the stub's newest version
        // is 1.0.0 the status is 0, as the current-client test shows.
        assertEquals(1, app.store.status);
        assertEquals("1.1.0", app.store.version);
        assertEquals(3, prefs().getInt("PREFERNCE_KEY_UPGREAD_DAYS", -1));
        assertTrue(prefs().getLong("PREFERNCE_KEY_LAST_UPDATE_NOTIFY", 0) >= before);

        click(prompt, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, app.conFalseTimes);
        assertEquals(1, prefs().getInt("PREFERNCE_KEY_CON_FALSE_TIMES", 0));
    }

    @Test
    public void acceptingResetsTheDeclinesAndOpensTheDownload() throws Exception {
        // Starting from two declines proves that accepting resets the counter to 0 rather than
        // lowering it by one.
        app.conFalseTimes = 2;
        AlertDialog prompt = promptAfterStart();
        click(prompt, DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, prefs().getInt("PREFERNCE_KEY_CON_FALSE_TIMES", -1));
        Intent viewer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, viewer.getAction());
        assertEquals(app.store.url, viewer.getDataString());
    }

    @Test
    public void currentClientIsNotPrompted() throws Exception {
        server.newestVersion = "1.0.0";
        assertNull(promptAfterStart());
        assertEquals(0, app.store.status);
    }

    @Test
    public void noPromptWithinUpgradeDaysOrAfterThreeDeclines() throws Exception {
        // The last notice was two days ago, which is inside the 3-day window stored by the first
        // test, so there is no prompt.
        app.lastUpdateNotify = System.currentTimeMillis() - 2 * 24 * 3600 * 1000L;
        assertNull(promptAfterStart());

        // Clearing store makes the helper wait for the second start's answer. Setting
        // lastUpdateNotify to 0 lifts the window, so only the three declines can suppress the
        // prompt.
        app.store = null;
        app.lastUpdateNotify = 0;
        app.conFalseTimes = 3;
        assertNull(promptAfterStart());
    }

    @Test
    public void unparsableAnswerIsStoredWithoutPrompt() throws Exception {
        // The stub returns HTML instead of a version answer. It is still stored, with status -1.
        server.versionAnswer = "<html>busy</html>";
        assertNull(promptAfterStart());
        assertEquals(-1, app.store.status);
    }
}
