/*
 * Checks that the batch activity registers a user id with the stub server on first launch and
 * reuses it afterwards. On first start the backend is asked once, and the returned id is stored in
 * three places: the "batch" preferences, the application properties, and a cookie for the page
 * URL. A simulated restart must restore that id without a second registration. When the backend
 * answers 500 or cannot be reached, the page still loads and no id is kept.
 */
package com.oblalor.android.bat.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.webkit.CookieManager;

import com.oblalor.android.bat.application.BatchGJApplication;

import org.junit.Test;

public class RegistrationTest extends ShellTestBase {

    /**
     * The page the activity must load. It is built from this test's stub server address, so it
     * differs for each server instance.
     */
    private String pageUrl() {
        return server.url() + "/page?source=client&from=ganji_client_801";
    }

    @Test
    public void firstStartRegistersAndLaterStartReusesTheId() throws Exception {
        AndroidBatchActivity first = launch();
        // app.store is set once the start-up version answer has been handled, so waiting for it
        // means the launch's background requests have finished.
        await(() -> app.store != null);
        String id = app.userId;
        assertEquals(1, server.registrations.get());
        assertEquals(id, prefs().getString("PREFERNCE_KEY_USERID", null));
        assertEquals(id, BatchGJApplication.properties.getProperty("userid"));
        assertEquals(pageUrl(), page(first).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(pageUrl()).contains("__utmganji_v20110909=" + id));
        first.finish();

        // A new process: the application restores the id from the preferences.
        app.userId = null;
        // Clearing userId and running onCreate again stands in for a new process, so the id can
        // only come back from the preferences.
        app.onCreate();
        // The application is pointed at the stub again after onCreate, so the second launch still
        // talks to this server.
        server.pointApp();
        // Removing the cookies makes the next cookie assertion prove that the restored id is
        // written again.
        CookieManager.getInstance().removeAllCookie();
        AndroidBatchActivity later = launch();
        assertEquals(pageUrl(), page(later).getLastLoadedUrl());
        assertTrue(CookieManager.getInstance().getCookie(pageUrl()).contains("__utmganji_v20110909=" + id));
        // A second version check marks the end of the second start, so the registration count
        // below has seen all of its requests.
        await(() -> server.versionChecks.get() == 2);
        assertEquals(1, server.registrations.get());
    }

    @Test
    public void refusedRegistrationStillLoadsThePage() throws Exception {
        // With a 500 status the stub refuses the registration request.
        server.backendStatus = 500;
        AndroidBatchActivity activity = launch();
        await(() -> page(activity).getLastLoadedUrl() != null);
        assertEquals(pageUrl(), page(activity).getLastLoadedUrl());
        assertNull(app.userId);
        assertNull(prefs().getString("PREFERNCE_KEY_USERID", null));
    }

    @Test
    public void unreachableBackendStillLoadsThePage() throws Exception {
        server.stop();
        AndroidBatchActivity activity = launch();
        await(() -> page(activity).getLastLoadedUrl() != null);
        assertEquals(pageUrl(), page(activity).getLastLoadedUrl());
        assertNull(app.userId);
    }
}
