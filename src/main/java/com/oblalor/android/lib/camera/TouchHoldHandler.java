/*
 * Turns raw touch events into held and released changes for a TouchHoldListener, using two
 * messages on its own queue: 200 reports held at once and 100 reports released after holdDelayMs.
 * holdState (0 held, 1 released) suppresses repeats. Each 200 cancels a pending 100, so pressing
 * again within the delay keeps the hold unbroken. For example, with the 800 ms delay, a touch down
 * at 0 and up at 100 ms reports held at about 0 and released at about 900 ms.
 */
package com.oblalor.android.lib.camera;

import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;

public final class TouchHoldHandler extends Handler {
    private int holdDelayMs = 2800;
    private int holdState = 1;
    private TouchHoldListener listener;
    private boolean locked = false;
    private boolean pressed = false;
    private boolean active = false;

    public void shortenHoldDelay() {
        holdDelayMs = 800;
    }

    public void setListener(final TouchHoldListener l) {
        listener = l;
    }

    public boolean handleTouch(final MotionEvent motion) {
        switch (motion.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // Only the first down or move of a press posts 200; later moves do nothing while
                // pressed is set.
                if (!pressed) {
                    removeMessages(100);
                    sendEmptyMessage(200);
                }
                pressed = true;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_OUTSIDE:
                pressed = false;
                if (!locked) {
                    removeMessages(100);
                    sendEmptyMessageDelayed(100, holdDelayMs);
                }
                break;
        }
        return false;
    }

    public void start() {
        active = true;
        sendEmptyMessage(200);
        // Also queues a release, so starting without any further touch still ends in the released
        // state.
        sendEmptyMessageDelayed(100, holdDelayMs);
    }

    public void stop() {
        removeMessages(200);
        removeMessages(100);
        active = false;
    }

    public boolean isActive() {
        return active;
    }

    @Override
    public void handleMessage(final Message msg) {
        switch (msg.what) {
            case 200:
                removeMessages(100);

                if (holdState == 0)
                    break;

                holdState = 0;
                if (listener != null)
                    listener.onHoldChanged(true);
                break;
            case 100:
                removeMessages(100);
                if (holdState == 1)
                    break;

                holdState = 1;
                if (listener != null)
                    listener.onHoldChanged(false);
                break;
            default:
                super.handleMessage(msg);
                break;
        }
    }
}
