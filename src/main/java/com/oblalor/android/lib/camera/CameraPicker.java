/*
 * Shows a live camera preview and starts auto-focus when the shutter button is released, using
 * touch events fed through TouchHoldHandler. When onHoldChanged reports a release, it calls
 * onTakePicture once and sets shutterBlocked, so later releases are ignored. PickerHandler clears
 * that flag 500 ms after CameraPreview reports a focus failure. Views and listeners are bound in
 * onResume. onDestroy stops the touch handler, releases the camera and marks the activity
 * destroyed so queued handler messages are dropped. The back key hands the photoUris list back to
 * the caller as the result.
 */
package com.oblalor.android.lib.camera;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.oblalor.android.GJApplication;
import com.oblalor.android.R;

import java.util.ArrayList;

/**
 * Activity showing a camera preview with a shutter button that triggers auto focus.
 */
public final class CameraPicker extends Activity implements View.OnTouchListener, TouchHoldListener,
        FocusFailureListener {

    private CameraPreview previewView;
    private ImageButton shutterButton;
    private Dialog progressDialog;
    private Dialog dialog;
    private ArrayList photoUris;
    private Uri imageUri;
    private int photoRemain = 0;
    private int photoTotal = 0;
    private int photoCount = 0;
    boolean shutterBlocked = false;
    private boolean singlePhoto = false;
    boolean destroyed = false;
    private TouchHoldHandler touchHandler = new TouchHoldHandler();
    private Handler handler = new PickerHandler(this);

    @Override
    public void onFocusFailed() {
        // PickerHandler handles message 555 by clearing shutterBlocked, so the shutter stays
        // blocked for 500 ms after a failed focus.
        handler.sendEmptyMessageDelayed(555, 500);
    }

    @Override
    public void onHoldChanged(final boolean held) {
        // Only the change to released triggers focus, and only while the shutter is not blocked.
        if (!held && !shutterBlocked) {
            onTakePicture(null);
            shutterBlocked = true;
        }
    }

    /**
     * Called when the activity is first created.
     */
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        GJApplication.getUserTrace().track(31);
        setContentView(R.layout.camera_picker);

        photoUris = new ArrayList();

        Intent intent = getIntent();
        photoRemain = intent.getIntExtra("photoRemain", 0);
        photoCount = intent.getIntExtra("photoCount", 0);
        singlePhoto = intent.getBooleanExtra("photoSingel", false);
        // The total is photos already taken plus those still allowed: photoCount 2 and photoRemain
        // 3 give photoTotal 5. Missing extras count as 0.
        photoTotal = photoCount + photoRemain;
    }

    @Override
    protected Dialog onCreateDialog(final int id) {
        switch (id) {
            // Id 0 builds a cancelable progress dialog and also keeps it in the field, which
            // onDestroy clears.
            case 0:
                ProgressDialog progressDialog = new ProgressDialog(this);
                this.progressDialog = progressDialog;
                progressDialog.setMessage(getString(R.string.progress_message));
                progressDialog.setCancelable(true);
                return progressDialog;
            default:
                return super.onCreateDialog(id);
        }
    }

    @Override
    protected void onDestroy() {
        // Set first so PickerHandler ignores any 555 message still queued after teardown.
        destroyed = true;
        touchHandler.stop();

        if (previewView != null)
            previewView.release();

        progressDialog = null;
        dialog = null;
        previewView = null;
        shutterButton = null;
        photoUris = null;
        imageUri = null;
        System.gc();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // photoUris is null only after onDestroy; then the key is still consumed but no
                // result is set.
                if (photoUris != null) {
                    Intent intent = getIntent();
                    if (intent == null)
                        intent = new Intent();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("photoUrisList", photoUris);
                    intent.putExtras(bundle);

                    setResult(RESULT_OK, intent);
                    finish();
                }
                return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
        super.onResume();

        System.gc();
        previewView = (CameraPreview) findViewById(R.id.camera_preview);
        previewView.setFocusListener(this);
        shutterButton = (ImageButton) findViewById(R.id.shutter_button);
        shutterButton.setOnTouchListener(this);
        // The release is reported 800 ms after the finger lifts instead of the default 2800 ms.
        touchHandler.shortenHoldDelay();
        touchHandler.setListener(this);
    }

    public synchronized void onTakePicture(final View view) {
        previewView.autoFocus();
    }

    @Override
    public boolean onTouch(final View view, final MotionEvent motion) {
        if (!touchHandler.isActive()) {
            touchHandler.start();
        }
        touchHandler.handleTouch(motion);
        // Returning false leaves the event unconsumed, so the button still handles it itself.
        return false;
    }


}
