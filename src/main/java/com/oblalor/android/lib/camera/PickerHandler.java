/*
 * Handler for CameraPicker that clears its shutterBlocked flag on message 555 and passes other
 * codes to Handler. Once the picker is marked destroyed, every message is ignored.
 */
package com.oblalor.android.lib.camera;

import android.os.Handler;
import android.os.Message;

final class PickerHandler extends Handler {
    final CameraPicker picker;

    PickerHandler(final CameraPicker picker) {
        this.picker = picker;
    }

    @Override
    public void handleMessage(final Message msg) {
        if (picker.destroyed) return;

        switch (msg.what) {
            case 555:
                picker.shutterBlocked = false;
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
