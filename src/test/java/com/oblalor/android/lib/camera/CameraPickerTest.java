/*
 * Tests CameraPicker with a shadow camera whose driver rejects picture sizes wider than 512 pixels
 * and whose auto-focus can be made to throw. Each test first clears the trace table and opens the
 * picker with photo-count extras. Robolectric's SurfaceView creates no surface, so the tests call
 * the preview's surface callbacks by hand. They read the opened camera from CameraPreview's
 * private field and step the main looper clock to check focus timing and when the shutter
 * unblocks. The shadow keeps its counters in static fields, which are reset before each test.
 */
package com.oblalor.android.lib.camera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import com.oblalor.android.R;
import com.oblalor.android.Waits;
import com.oblalor.android.lib.usertrace.TraceTable;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = CameraPickerTest.TestCamera.class)
public class CameraPickerTest {

    /** Robolectric's camera, whose driver refuses picture sizes wider than 512 and can fail to focus. */
    @Implements(Camera.class)
    public static class TestCamera extends ShadowCamera {
        /**
         * These fields are static so tests can set them before the camera exists and read them
         * after it is released. They are reset in open().
         */
        static int focusRequests;
        static boolean focusFails;

        @Implementation
        protected void setParameters(Camera.Parameters parameters) {
            // The width is checked before the parameters reach the base shadow, so a rejected size
            // is never recorded and the picker has to try a smaller one.
            if (parameters.getPictureSize().width > 512) {
                throw new RuntimeException("setParameters failed");
            }
            super.setParameters(parameters);
        }

        @Implementation
        protected void autoFocus(Camera.AutoFocusCallback callback) {
            // The request is counted before the failure check, so attempts that throw are counted
            // too.
            focusRequests++;
            if (focusFails) {
                throw new RuntimeException("autoFocus failed");
            }
            super.autoFocus(callback);
        }
    }

    private ActivityController<CameraPicker> controller;
    private CameraPicker picker;

    @Before
    public void open() {
        TestCamera.focusRequests = 0;
        TestCamera.focusFails = false;
        // An empty trace table lets the first test expect exactly one row, the one the picker
        // records when it opens.
        RuntimeEnvironment.getApplication().getContentResolver().delete(TraceTable.contentUri, null, null);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CameraPicker.class)
                .putExtra("photoRemain", 3).putExtra("photoCount", 1).putExtra("photoSingel", false);
        controller = Robolectric.buildActivity(CameraPicker.class, intent).setup();
        picker = controller.get();
    }

    private CameraPreview preview() {
        return (CameraPreview) picker.findViewById(R.id.camera_preview);
    }

    private SurfaceHolder surface() {
        return preview().getHolder();
    }

    private Set<SurfaceHolder.Callback> callbacks() {
        // These are the callbacks the preview registered on the fake holder. Calling them by hand
        // replaces a real surface lifecycle.
        return ((ShadowSurfaceView) Shadow.extract(preview())).getFakeSurfaceHolder().getCallbacks();
    }

    private Camera camera() throws Exception {
        // The camera is read by field name "camera", so renaming that field breaks these tests.
        Field field = CameraPreview.class.getDeclaredField("camera");
        field.setAccessible(true);
        return (Camera) field.get(preview());
    }

    private void pressAndRelease() {
        // Down at 0 ms and up at 50 ms, followed by 799 ms of idling, leaves the clock at 849 ms
        // after the press. That is one millisecond short of the picker's delayed focus, which
        // tests then reach with idleFor(1).
        long now = SystemClock.uptimeMillis();
        picker.findViewById(R.id.shutter_button).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        idleFor(50);
        picker.findViewById(R.id.shutter_button).dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        idleFor(799);
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void previewOpensTheCameraFallsBackToASizeTheDriverTakesAndReleases() throws Exception {
        assertTrue(Waits.until(() -> {
            try (Cursor c = picker.getContentResolver().query(TraceTable.contentUri, null, null, null, null)) {
                // The trace row written on opening must be the only row, and its userTrace must
                // start with id 31.
                return c.getCount() == 1 && c.moveToFirst() && c.getString(c.getColumnIndex("userTrace")).startsWith("31,");
            }
        }));
        for (SurfaceHolder.Callback callback : callbacks()) {
            // Each callback sees the surface created and then changed to 800x600, as a real
            // surface would report.
            callback.surfaceCreated(surface());
            callback.surfaceChanged(surface(), PixelFormat.RGB_565, 800, 600);
        }
        TestCamera camera = Shadow.extract(camera());
        assertTrue(camera.isPreviewing());
        assertEquals(surface(), camera.getPreviewDisplay());
        // 512x384 is the size that passed the driver's width limit, which shows the picker fell
        // back after a wider size was rejected.
        assertEquals(512, camera().getParameters().getPictureSize().width);
        assertEquals(384, camera().getParameters().getPictureSize().height);

        for (SurfaceHolder.Callback callback : callbacks()) {
            // Destroying the surface must release the camera.
            callback.surfaceDestroyed(surface());
        }
        assertTrue(camera.isReleased());
    }

    private TestCamera openCamera() throws Exception {
        for (SurfaceHolder.Callback callback : callbacks()) {
            callback.surfaceCreated(surface());
        }
        return Shadow.extract(camera());
    }

    @Test
    public void shutterFocusesOncePerPress() throws Exception {
        openCamera();
        pressAndRelease();
        assertEquals(0, TestCamera.focusRequests);
        idleFor(1);
        assertEquals(1, TestCamera.focusRequests);
        // The second press adds no focus request, so the count stays at 1.
        pressAndRelease();
        idleFor(1);
        assertEquals(1, TestCamera.focusRequests);
    }

    @Test
    public void failedFocusUnblocksTheShutterLaterUnlessDestroyed() throws Exception {
        TestCamera camera = openCamera();
        // The failure is switched on only after the camera is open, so opening the camera is not
        // affected.
        TestCamera.focusFails = true;
        pressAndRelease();
        idleFor(1);
        assertEquals(1, TestCamera.focusRequests);
        // Counting from the failed focus, the shutter is still blocked at 499 ms and free again at
        // 500 ms.
        idleFor(499);
        assertTrue(picker.shutterBlocked);
        idleFor(1);
        assertFalse(picker.shutterBlocked);

        pressAndRelease();
        idleFor(1);
        assertEquals(2, TestCamera.focusRequests);
        // Destroying the activity releases the camera and cancels the pending unblock, so 500 ms
        // later the shutter is still blocked.
        controller.pause().stop().destroy();
        assertTrue(camera.isReleased());
        idleFor(500);
        assertTrue(picker.shutterBlocked);
    }

    @Test
    public void backReturnsThePhotoList() {
        // Back finishes the picker with RESULT_OK and an empty list under "photoUrisList", since
        // no photo was taken.
        assertTrue(picker.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals(new ArrayList<>(), shadowOf(picker).getResultIntent().getSerializableExtra("photoUrisList"));
        assertTrue(picker.isFinishing());
    }
}
