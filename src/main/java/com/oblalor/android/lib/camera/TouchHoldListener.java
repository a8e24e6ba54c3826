/*
 * Receives changes between held and released from TouchHoldHandler.
 */
package com.oblalor.android.lib.camera;

public interface TouchHoldListener {
    void onHoldChanged(boolean held);
}
