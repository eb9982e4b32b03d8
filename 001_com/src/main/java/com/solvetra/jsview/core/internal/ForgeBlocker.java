/*
 * Sends a repeating "onForgeBlocker" notification through a JSIMessageSubject, 350 ms apart on the
 * main thread's Handler, and records one marker per notification that callers can test and clear.
 * Nothing happens until enable is called, and setSubject must have supplied a subject before the
 * first tick. While a run is pending, a further scheduleTick call only resets how many ticks are
 * left.
 */
package com.solvetra.jsview.core.internal;

import android.os.Handler;
import android.os.Looper;

import com.solvetra.enhance.JSIMessageSubject;

import java.util.ArrayList;

public class ForgeBlocker {

    private Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList messages = new ArrayList();
    private JSIMessageSubject subject = null;
    private Object lock = new Object();
    private boolean pending = false;
    private boolean enabled = false;
    private int remaining = 0;
    private Runnable pollTask = null;

    public ForgeBlocker() {

        pollTask = () -> {
            reportForgeBlocker();

            synchronized (lock) {
                // Each tick decrements remaining. For example, scheduleTick(3, false) notifies
                // immediately on the caller's thread, then twice more at 350 ms intervals, after
                // which pending is cleared.
                if(--remaining > 0) {
                        handler.postDelayed(pollTask, 350);
                } else {
                    pending = false;
                }
            }
        };
    }

    private void reportForgeBlocker() {
        synchronized (messages) {
            messages.add(0);
            this.subject.jsNotify("onForgeBlocker", "");
        }
    }

    public void setSubject(JSIMessageSubject subject) {
        this.subject = subject;
    }

    public synchronized void enable() {
        enabled = true;
    }

    public boolean hasMessages() {
        synchronized (messages) {
            return !messages.isEmpty();
        }
    }

    public synchronized void scheduleTick(int times, boolean delayed) {
        if(!enabled) {
            return;
        }

        synchronized (lock) {
            remaining = times;

            if(!pending) {
                pending = true;
                if(delayed) {
                    handler.postDelayed(pollTask, 350);
                } else {
                    pollTask.run();
                }
            }
        }
    }

    public void clearMessages() {
        synchronized (messages) {
            messages.clear();
        }
    }
}
