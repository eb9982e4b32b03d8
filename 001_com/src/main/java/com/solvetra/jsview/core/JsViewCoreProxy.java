/*
 * Lets callers drive a JsViewCore through a proxy that detachCore can cut off. Each forwarding
 * method wraps its call in runOnMainThread. Inside, the task takes this monitor and then lock
 * before it rechecks core. detachCore takes only lock, so it waits for a running call, and tasks
 * after it see null. Every path takes this before lock, and that order must stay the same.
 */
package com.solvetra.jsview.core;

import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Method;

import org.json.JSONObject;

// Forwards reflective calls to JsViewCore on the main thread; calls are dropped once the core is detached.
public class JsViewCoreProxy {

    /**
     * Guards core so that detachCore cannot race a forwarded call.
     */
    private Object lock = new Object();

    private Handler mainHandler;

    private JsViewCore core;

    public JsViewCoreProxy(JsViewCore instance) {
        mainHandler = new Handler(Looper.getMainLooper());
        core = instance;
    }

    @CalledByReflect
    public static String getCoreVersion() {
        // Static, so it still answers after the core is detached.
        return JsViewCore.coreVersion;
    }

    @CalledByReflect
    public void addAckEventListener(final int scene, final int eventType, final String eventName, final Object source, final Method listener) {
        runOnMainThread(() -> {
            synchronized (this) {
                synchronized (lock) {
                    if (null == core) return;
                    core.addAckEventListener(scene, eventType, eventName, source, listener);
                }
            }
        });
    }

    public void detachCore() {
        synchronized (lock) {
            core = null;
        }
    }

    @CalledByReflect
    public void closeView() {
        runOnMainThread(() -> {
            synchronized (this) {
                synchronized (lock) {
                    if (null == core) return;
                    core.closeView();
                }
            }
        });
    }

    @CalledByReflect
    public void emitEvent(final String eventName, final JSONObject payload, final String extra) {
        runOnMainThread(() -> {
            synchronized (this) {
                synchronized (lock) {
                    if (null == core) return;
                    core.emitEvent(eventName, payload, extra);
                }
            }
        });
    }

    @CalledByReflect
    public void evaluateJavascript(final String snippet) {
        runOnMainThread(() -> {
            synchronized (this) {
                synchronized (lock) {
                    if (null == core) return;
                    core.evaluateJavascript(snippet);
                }
            }
        });
    }

    @CalledByReflect
    public synchronized void reload() {
        runOnMainThread(() -> {
            synchronized (this) {
                synchronized (lock) {
                    if (null == core) return;
                    core.reload();
                }
            }
        });
    }

    private void runOnMainThread(Runnable task) {
        // An early exit without the lock; the task still rechecks core under lock because it may
        // run later.
        if (null == core) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // Re-enters itself on the main thread, where the Looper check passes and the task runs
            // directly; a call from a worker thread therefore costs one post.
            mainHandler.post(() -> {
                runOnMainThread(task);
            });
            return;
        }
        task.run();
    }
}
