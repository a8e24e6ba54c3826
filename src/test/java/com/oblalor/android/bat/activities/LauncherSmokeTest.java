/*
 * Starts the real application and launcher against a stub server. It checks that the launch intent
 * resolves to AndroidBatchActivity, that the navigation and page views exist, and that userId and
 * store both become set.
 */
package com.oblalor.android.bat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.android.bat.shzgzbd.R;
import com.oblalor.android.GJApplication;
import com.oblalor.android.Waits;
import com.oblalor.android.bat.application.BatchGJApplication;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.StubServer;

@RunWith(RobolectricTestRunner.class)
public class LauncherSmokeTest {
    private StubServer server;

    @After
    public void stop() {
        server.stop();
    }

    @Test
    public void applicationStartsAndLauncherShowsItsViews() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(app instanceof BatchGJApplication);
        // The user trace exists as soon as the application is created, before any activity runs.
        assertNotNull(GJApplication.getUserTrace());
        server = new StubServer();
        server.pointApp();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(AndroidBatchActivity.class.getName(), launch.getComponent().getClassName());
        AndroidBatchActivity activity = Robolectric.buildActivity(AndroidBatchActivity.class, launch).setup().get();
        for (int id : new int[] {R.id.back, R.id.forward, R.id.home, R.id.refresh, R.id.progressbar,
                R.id.loading_linearlayout, R.id.webview}) {
            assertNotNull(activity.findViewById(id));
        }
        // Waits.until polls for up to ten seconds, running the main looper between checks, and the
        // assertion fails if either value is still null.
        assertTrue(Waits.until(() -> activity.app.userId != null && activity.app.store != null));
    }
}
