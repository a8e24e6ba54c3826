package com.oblalor.android.lib.camera;

/**
 * Camera could not be opened or used.
 *
 * @see CameraPreview
 */
public final class CameraException extends Exception {

    public CameraException(final String message) {
        super(message);
    }

    public CameraException(final Throwable cause) {
        super(cause);
    }

}
