/*
 * Callback through which CameraPreview reports a failed auto-focus request.
 */
package com.oblalor.android.lib.camera;

public interface FocusFailureListener {
    void onFocusFailed();
}
