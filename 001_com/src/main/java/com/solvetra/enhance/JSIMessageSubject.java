/*
 * Carries messages both ways between native code and JavaScript. JS calls onPlatformNotify, which
 * delivers the value on the main thread to every listener whose key equals the given key. Native
 * code reaches JS through the emit and notify functions passed at creation. emitEvent and jsNotify
 * call them directly, notifySync returns the call's result, and dispatchNotify moves either call
 * onto the jsiMs worker thread. From creation until destroy, a watchdog notifies JS every 60
 * seconds on the main thread.
 */
package com.solvetra.enhance;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsview.core.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.util.IdentityHashMap;
import java.util.Map;

public class JSIMessageSubject extends JSIExtraAdvance {
    private JSIEnhanceContext context;
    /**
     * Keyed by identity, but onPlatformNotify scans all entries and compares with equals, so equal
     * strings match regardless of which instance was stored.
     */
    private IdentityHashMap<String, MessageCallback> listeners = new IdentityHashMap<>();
    private AbstractLayer.Extra.Function notifyFunction = null;
    private AbstractLayer.Extra.Function emitFunction = null;
    /**
     * Guards the emit and notify function fields, which create sets and destroy clears.
     */
    private Object functionLock = new Object();
    private Runnable watchdogTask = null;
    private Object watchdogLock = new Object();
    private HandlerThread workerThread = null;
    private Handler workerHandler = null;

    public interface MessageCallback {
        //call on main thread
        void onMessage(String message);
    }

    /**
     * Private, so the class cannot be instantiated with new from outside.
     */
    private JSIMessageSubject() {
    }

    /**
     * A new main-looper Handler shares the main queue, so removeCallbacks drops the scheduled
     * watchdog. Clearing watchdogTask also stops a run already in progress from posting itself
     * again.
     */
    private void cancelWatchdog() {
        synchronized (watchdogLock) {
            Handler handler = new Handler(Looper.getMainLooper());
            handler.removeCallbacks(watchdogTask);
            watchdogTask = null;
        }
    }

    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object... argv) {
        super.onPlatformCreate(argv);
        // Invalid arguments are only logged; setup continues.
        if (argv == null || argv.length != 3 || argv[1].getClass() != AbstractLayer.Extra.Function.class) {
            Log.e("JSIHelper", "", new RuntimeException("JSIMessageSubject create with invalid arguments."));
        }
        // The worker thread starts before the functions are set, so dispatchNotify always finds a
        // handler once it passes its readiness check.
        this.startThread();

        synchronized (functionLock) {
            this.context = (JSIEnhanceContext) argv[0];
            context.setMessageSubject(this);

            emitFunction = (AbstractLayer.Extra.Function) argv[1];
            notifyFunction = (AbstractLayer.Extra.Function) argv[2];
        }
        this.startWatchdog();
    }

    @JavascriptInterface
    @Override
    public void onPlatformDestroy() {
        Log.w("JSIHelper", "JSIMessageSubject.onPlatformDestroy()");
        // The watchdog is stopped first so it cannot fire after notifyFunction is cleared.
        this.cancelWatchdog();
        synchronized (functionLock) {
            notifyFunction = null;
        }
        this.releaseThread();
        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public void onPlatformNotify(final String key, final String value) {
        Log.w("JSIHelper", "JSIMessageSubject.onPlatformNotify() key: " + key);
        if (key == null) {
            Log.w("JSIHelper", "JSIMessageSubject.onPlatformNotify() invalid key: " + key);
            return;
        }
        Handler main = new Handler(Looper.getMainLooper());
        main.post(new Runnable() {
            @Override
            public void run() {
                // Delivery holds the class-wide lock, so listener callbacks from all instances run
                // one at a time.
                synchronized (JSIMessageSubject.class) {
                    for (Map.Entry<String, MessageCallback> entry : listeners.entrySet()) {
                        if (entry.getKey().equals(key)) {
                            entry.getValue().onMessage(value);
                        }
                    }
                }
            }
        });
    }

    public void emitEvent(String name, String data) {
        synchronized (functionLock) {
            if (emitFunction == null) {
                Log.i("JSIHelper", "JSIMessageSubject.onEmitEvent() not ready");
                return;
            }
        }
        callNative(emitFunction, new String[] {name, data}, 3);
    }

    public void jsNotify(String key, String data) {
        synchronized (functionLock) {
            if (notifyFunction == null) {
                Log.i("JSIHelper", "JSIMessageSubject.onJsNotify() not ready");
                return;
            }
        }
        callNative(notifyFunction, new String[] {key, data}, 3);
    }

    /**
     * Returns whatever the JS call left in arg.data, or null when the notify function is not set.
     */
    public Object notifySync(final String key, final String data) {
        synchronized (functionLock) {
            if (notifyFunction == null) {
                Log.i("JSIHelper", "JSIMessageSubject.notify() not ready");
                return null;
            }
        }
        AbstractLayer.Extra.Argument arg = new AbstractLayer.Extra.Argument();
        callNativeWithArgument(notifyFunction, new String[]{key, data}, arg, 11);
        return arg.data;
    }

    /**
     * Posts a self-rescheduling task every 60000 ms; the task checks watchdogTask under
     * watchdogLock so cancelWatchdog can stop the chain.
     */
    private void startWatchdog() {
        // notify js with "watchdog" every 60s
        final Handler handler = new Handler(Looper.getMainLooper());
        watchdogTask = new Runnable() {
            @Override
            public void run() {
                synchronized (watchdogLock) {
                    if (watchdogTask != null) {
                        jsNotify("watchdog", null);
                        handler.postDelayed(watchdogTask, 60000);
                    }
                }
            }
        };
        handler.postDelayed(watchdogTask, 60000);
    }

    private void releaseThread() {
        workerHandler = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            workerThread.quitSafely();
        } else {
            workerThread.quit();
        }
    }

    /**
     * Returns without posting when notifyFunction is cleared, even for events. Otherwise the call
     * runs on the worker thread in posting order, off the caller's thread.
     */
    public void dispatchNotify(final boolean isEvent, final String key, final String data) {
        synchronized (functionLock) {
            if (notifyFunction == null) {
                Log.i("JSIHelper", "JSIMessageSubject.notify() not ready");
                return;
            }
        }
        workerHandler.post(() -> {
            if (isEvent) {
                emitEvent(key, data);
            } else {
                jsNotify(key, data);
            }
        });
    }

    /* worker thread used by dispatchNotify */
    private void startThread() {
        workerThread = new HandlerThread("jsiMs");
        workerThread.start();
        workerHandler = new Handler(workerThread.getLooper());
    }

    @CalledByReflect
    public static boolean DeclareInMain() {
        return true;
    }
}
