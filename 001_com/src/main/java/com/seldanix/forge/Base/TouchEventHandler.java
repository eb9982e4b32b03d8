/*
 * Turns Android touch and hover events into native touch calls for one native handle. onTouchEvent
 * maps each action to a native code, feeds a VelocityTracker and records the latest move sample.
 * When a finger lifts, it sends a fling code with a velocity worked out from those two sources.
 * cancel sends its own code with zero position and velocity.
 */
package com.seldanix.forge.Base;

import android.view.MotionEvent;
import android.view.VelocityTracker;

import com.seldanix.forge.NativeBridge.NativeBridge;

public class TouchEventHandler {
    private long nativeHandle;
    private VelocityTracker velocityTracker;
    /**
     * Holds the position and time of the latest ACTION_MOVE; down, pointer-down and up events zero
     * it.
     */
    private TouchSnapshot lastDown = new TouchSnapshot();

    public TouchEventHandler(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public void cancel() {
        float x, y;
        // Sends code 4 with zero coordinates and velocities and needs no MotionEvent.
        int action = 4;
        x = y = 0;
        NativeBridge.NativeOnTouchEvent(nativeHandle, action, x, y, 0, 0);
    }

    public void onTouchEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        // The tracker is created on first use, and again after ACTION_CANCEL recycles it.
        if (this.velocityTracker == null) {
            this.velocityTracker = VelocityTracker.obtain();
        }
        this.velocityTracker.addMovement(event);

        // native event codes: 0=down, 1=move, 2=fling, 3=cancel
        switch (action) {
            case MotionEvent.ACTION_DOWN:
                lastDown.reset();
                NativeBridge.NativeOnTouchEvent(nativeHandle, action, x, y, 0, 0);
                break;
            case MotionEvent.ACTION_MOVE:
                lastDown.record(event);
                NativeBridge.NativeOnTouchEvent(nativeHandle, 1, x, y, 0, 0);
                break;
            case MotionEvent.ACTION_CANCEL:
                NativeBridge.NativeOnTouchEvent(nativeHandle, MotionEvent.ACTION_CANCEL, x, y, 0, 0);
                if (this.velocityTracker != null) {
                    this.velocityTracker.recycle();
                    this.velocityTracker = null;
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                lastDown.reset();
                // A second finger is reported as a new down at the first pointer's coordinates.
                NativeBridge.NativeOnTouchEvent(nativeHandle, MotionEvent.ACTION_DOWN, x, y, 0, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP: {
                action = 2;
                float vx, vy;
                vx = vy = 0;
                // dClick is the time since the last move. When no move has been recorded since the
                // reset, time is 0 and dClick becomes the event's full timestamp.
                long dClick = event.getEventTime() - lastDown.time;
                // After more than 100 ms, velocity comes from the displacement since that move: 50
                // px in 200 ms gives 250 px/s. Any result of 10 or less, including every negative
                // one, is set to 0.
                if (dClick > 100) {
                    float speedTime = (float)dClick;
                    float dx = event.getX() - lastDown.x;
                    vx = dx / speedTime * 1000;
                    vx = vx > 10 ? vx : 0;
                    float dy = event.getY() - lastDown.y;
                    vy = dy / speedTime * 1000;
                    vy = vy > 10 ? vy : 0;
                } else {
                    // Otherwise the tracker gives pixels per second for pointer index 0, capped at
                    // 2000.
                    int pointId = event.getPointerId(0);
                    velocityTracker.computeCurrentVelocity(1000, 2000);
                    vy = velocityTracker.getYVelocity(pointId);
                    vx = velocityTracker.getXVelocity(pointId);
                }
                // Clearing both means the next gesture starts with no old samples.
                lastDown.reset();
                velocityTracker.clear();
                NativeBridge.NativeOnTouchEvent(nativeHandle, action, x, y, vx, vy);
            }
            break;
            default:
                break;
        }
    }

    /**
     * Only the position is sent; the hover action is not passed on.
     */
    public void onHoverEvent(MotionEvent event) {
        int action = event.getAction();
        float x = event.getX();
        float y = event.getY();
        NativeBridge.NativeOnHoverEvent(nativeHandle, x, y);
    }

    private static class TouchSnapshot {
        float x, y;
        long time;

        void record(MotionEvent event) {
            this.x = event.getX();
            this.y = event.getY();
            this.time = event.getEventTime();
        }

        void reset() {
            this.x = this.y = 0;
            this.time = 0;
        }
    }
}
