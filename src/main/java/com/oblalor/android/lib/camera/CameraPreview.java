/*
 * Owns the camera while the view is on screen, driven by the surface callbacks registered in the
 * constructor. surfaceCreated opens the camera and attaches the surface, surfaceChanged reapplies
 * the current parameters and starts the preview, and surfaceDestroyed stops and releases it. The
 * camera and the previewing flag are shared state, guarded by synchronized methods that lock on
 * this view. autoFocus forwards to the camera and turns any exception into an onFocusFailed call
 * on the listener CameraPicker sets. release frees the camera and drops every held reference.
 */
package com.oblalor.android.lib.camera;

import android.content.Context;
import android.hardware.Camera;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

/**
 * Surface view that opens the camera and shows its preview.
 */
public final class CameraPreview extends SurfaceView implements SurfaceHolder.Callback {

    private SurfaceHolder holder;
    private Camera camera;
    private boolean previewing;
    private FocusFailureListener listener;
    private Handler handler;

    private Camera.AutoFocusCallback autoFocusCallback;
    private Camera.ShutterCallback shutterCallback;
    private Camera.PictureCallback pictureCallback;

    private void setPreviewSizeWithFallback(final Camera camera, final SurfaceHolder holder,
                                            final Camera.Parameters established, final int width, final int height) {
        // Falls back to 512x384, then 320x240, then 213x350 when the attempt before throws. If all
        // four fail, the exception is swallowed and previewing is left unchanged.
        try {//尝试当前预览尺寸
            startPreviewAt(camera, holder, established, width, height);
        } catch (final Exception e) {
            try {//尝试512x384
                startPreviewAt(camera, holder, established, 512, 384);
            } catch (final Exception e1) {
                try {//尝试320x240
                    startPreviewAt(camera, holder, established, 320, 240);
                } catch (final Exception ignored) {
                    try {
                        startPreviewAt(camera, holder, established, 213, 350);
                    } catch (final Exception ex) {
                    }
                }
            }
        }
    }

    private synchronized void configurePreview(final SurfaceHolder holder) {
        // If opening fails the method returns, but the finally block still runs; camera is then
        // null, so nothing is configured.
        try {
            ensureCamera();
        } catch (CameraException ce) {
            return;
        } finally {
            if (camera != null) {
                final Camera.Parameters parameters = camera.getParameters();
                // Writes back the camera's own preview size, so the preview size is unchanged and
                // becomes the first size tried.
                parameters.setPreviewSize(parameters.getPreviewSize().width, parameters.getPreviewSize().height);
                setPreviewSizeWithFallback(camera, holder, parameters, parameters.getPreviewSize().width,
                                           parameters.getPreviewSize().height);
            }
        }
    }

    private void startPreviewAt(final Camera camera, final SurfaceHolder holder,
                                final Camera.Parameters established, final int width, final int height) throws IOException {
        // Width and height are applied as the picture size. previewing is set only after
        // startPreview returns without throwing.
        established.setPictureSize(width, height);
        camera.setPreviewDisplay(holder);
        camera.setParameters(established);
        camera.startPreview();
        previewing = true;
    }

    private synchronized Camera openCamera() throws CameraException {
        // Reuses an already open camera. A RuntimeException from Camera.open is rewrapped as
        // CameraException.
        if (camera == null) {
            try {
                camera = Camera.open();
            } catch (RuntimeException e) {
                throw new CameraException(e);
            }
        }
        return camera;
    }

    private synchronized void ensureCamera() throws CameraException {
        if (camera == null)
            camera = openCamera();
    }

    private synchronized void stopPreview() {
        if (camera != null && previewing)
            camera.stopPreview();
        // Cleared unconditionally, so a later call does not stop the preview twice.
        previewing = false;
    }

    private synchronized void releaseCamera() {
        if (camera != null) {
            stopPreview();

            camera.release();
            camera = null;
            previewing = false;
        }
    }

    public synchronized void autoFocus() {
        try {
            // When camera is null, for example before the surface exists or after release, this
            // throws and is reported as a focus failure.
            camera.autoFocus(autoFocusCallback);
        } catch (Exception e) {
            if (listener != null) {
                new CameraException("Camera Auto Focus Failed!");
                listener.onFocusFailed();
            }
        }
    }

    public void setFocusListener(final FocusFailureListener pickerActivity) {
        listener = pickerActivity;
    }

    public void release() {
        releaseCamera();
        holder = null;
        camera = null;
        listener = null;
        handler = null;
        autoFocusCallback = null;
        shutterCallback = null;
        pictureCallback = null;
        System.gc();
    }

    @Override
    public void surfaceChanged(final SurfaceHolder holder, final int format, final int width, final int height) {
        configurePreview(holder);
    }

    @Override
    public void surfaceCreated(final SurfaceHolder holder) {
        try {
            openCamera();
            // If opening fails, camera stays null. If attaching the surface fails, the just-opened
            // camera is released so surfaceChanged opens it again.
            camera.setPreviewDisplay(holder);
        } catch (CameraException e) {
        } catch (IOException e) {
            if (camera != null) {
                camera.release();
                camera = null;
            }
        }
    }

    @Override
    public void surfaceDestroyed(final SurfaceHolder holder) {
        releaseCamera();
    }

    public CameraPreview(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        holder = getHolder();
        holder.addCallback(this);
    }
}
