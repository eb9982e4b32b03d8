/*
 * Per-engine context for the script bridge. It holds the engine, bridge, message subject,
 * interface manager, media view and registered render views, and relays settings to the engine. It
 * also runs a watchdog thread that escalates when script stops calling wakeWatchDog, queues
 * main-thread work while paused, and forwards reported exceptions to a LogSink. onPlatformCreate
 * must come first: it sets engine, which the engine setters use, and starts the watchdog that
 * onPlatformDestroy stops.
 */
package com.solvetra.enhance;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import jsv.layout.DownloadManagerProxy;
import jsv.layout.JsTimers;
import jsv.layout.LogSink;
import jsv.layout.NetTraceHeaders;
import jsv.layout.RenderView;

public class JSIEnhanceContext extends JSIExtraAdvance {

    JSIEngineContext engine;
    DownloadManagerProxy bridge;
    JSIMessageSubject messageSubject;
    JSIIntfManager interfaceManager;
    FrameLayout mediaView = null;
    /**
     * Starts at 2; setMediaView only ever sets 0 or 1.
     */
    int viewType = 2;
    Set<RenderView> renderViews = new HashSet();
    int renderViewVisibility = View.VISIBLE;
    /**
     * Non-null exactly while paused, queuing tasks to post to main on resume.
     */
    ArrayList<Runnable> pendingTasks = null;
    Boolean paused = new Boolean(false);
    // paused is reassigned, so the pause state is guarded by this lock instead.
    final Object pauseLock = new Object();
    Handler mainHandler = new Handler(Looper.getMainLooper());

    private HandlerThread watchdogThread = null;
    private Handler watchdogHandler = null;
    /**
     * Counts watchdog checks since the last wakeWatchDog or reported exception.
     */
    private int blockCount = 0;
    private Object watchdogLock = new Object();

    /**
     * Runs on the watchdog thread every 3 s and rearms itself. After a wake, the count reaches 6
     * within 15–18 s, and counts 6 and 7 interrupt script with an uncaught-exception report. Count
     * 8 comes at 21–24 s; it reports through onPlatformThrowException, which resets the count and
     * restarts the cycle.
     */
    private void checkWatchdog()
    {
        synchronized (watchdogLock) {
            ++blockCount;
            if (blockCount > 7) {
                onPlatformThrowException("JsThreadBlocked", "blocked over 21s", "");
            } else if (blockCount > 5) {
                interruptEvaluate("console.jsvOnUncaughtException({"
                    + "name:'JsThreadBlocked',"
                    + "message:'blocked over 15s',"
                    + "stack:''"
                    + "})", null);
            }
            watchdogHandler.postDelayed(watchdogCheck, 3 * 1000);
        }
    }

    private Runnable watchdogCheck = null;

    @JavascriptInterface
    @Override
    public void onPlatformCreate(Object... args)
    {
        super.onPlatformCreate(args);
        // args[0] must be the JSIEngineContext, or the cast fails.
        engine = (JSIEngineContext) args[0];

        // start jsi watchdog
        watchdogThread = new HandlerThread("JsWatchDog", Math.min(Process.getThreadPriority(Process.myTid())+4, Process.THREAD_PRIORITY_LOWEST));
        watchdogThread.start();
        watchdogHandler = new Handler(watchdogThread.getLooper());
        watchdogCheck = () -> checkWatchdog();
        watchdogHandler.postDelayed(watchdogCheck, 20 * 1000);
    }

    @JavascriptInterface
    @Override
    public void onPlatformDestroy()
    {
        if (watchdogThread != null) {
            // stop the watchdog
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                watchdogThread.quitSafely();
            } else {
                watchdogThread.quit();
            }
            watchdogThread = null;
        }
        super.onPlatformDestroy();
    }

    private class ResumeSignal {
        protected boolean released = false;
    }

    private ResumeSignal resumeSignal = new ResumeSignal();

    @JavascriptInterface
    public void onPlatformThrowException(String name, String message, String stack)
    {
        Log.e("JSIEnhanceContext", "JSIEnhanceContext.onPlatformThrowException() name="+name
            + ", msg=" +message+", stack="+stack);

        // Resetting here restarts the watchdog's escalation after every report.
        blockCount = 0;

        // Shares callbackLock with setExceptionCallback so the callback isn't replaced mid-call.
        synchronized (callbackLock) {
            Log.e("JSIEnhanceContext", "JSIEnhanceContext.onPlatformThrowException() do callback in main");
            if (exceptionCallback != null) {
                exceptionCallback.logMessage(name, message, stack);
            }
        }
    }

    @JavascriptInterface
    public void wakeWatchDog()
    {
        synchronized (watchdogLock) {
            blockCount = 0;
        }
    }

    /**
     * Parks the watchdog thread on resumeSignal until unblockJsThread, so no watchdog check runs
     * during the pause. The flag is read under the lock, so an unblock that arrives before the
     * posted task keeps it from waiting.
     */
    private void blockJsThread()
    {
        synchronized (JsTimers.class) {
            if (watchdogThread != null) {
                // block jsvStartEvaluateScript, wait for main to set resume-signal
                resumeSignal.released = false;
                watchdogHandler.post(() -> {
                    synchronized (resumeSignal) {
                        if (!resumeSignal.released) {
                            try {
                                resumeSignal.wait();
                            } catch (InterruptedException e) {
                                Log.e("JSIEnhanceContext", "error:", e);
                            }
                        }
                    }
                });
            }
        }
    }

    private void unblockJsThread()
    {
        // The flag is set before notifying so a task not yet waiting still sees the release.
        synchronized (resumeSignal) {
            resumeSignal.released = true;
            resumeSignal.notifyAll();
        }
    }

    public void setDebugMode(boolean debug)
    {
        engine.setReady(debug);
    }

    public void setContext(Context context)
    {
        engine.setContext(context);
    }

    public Context getAppContext()
    {
        return engine.getContext();
    }

    public void attachBridge(DownloadManagerProxy jsiBridge)
    {
        bridge = jsiBridge;
        bridge.attach(getObjectId());
    }

    public DownloadManagerProxy getBridge()
    {
        return bridge;
    }

    public void removeRenderView(RenderView renderView)
    {
        synchronized (renderViews) {
            renderViews.remove(renderView);
        }
    }

    public void setHostListener(NetTraceHeaders listener)
    {
        engine.setEngine(listener);
    }

    public JSIIntfManager getInterfaceManager()
    {
        return interfaceManager;
    }

    public JSIMessageSubject getMessageSubject()
    {
        return messageSubject;
    }

    public FrameLayout getMediaView()
    {
        return mediaView;
    }

    public int getViewType()
    {
        return viewType;
    }

    public void setMediaView(FrameLayout view, int type)
    {
        mediaView = view;
        // The view is stored whatever the type; an unknown type keeps the previous one, e.g. type
        // 5 leaves viewType at 2.
        if (type != 0 && type != 1) {
            Log.e("JSIEnhanceContext", "Unknow view type set=" + type);
        } else {
            viewType = type;
        }
    }

    public void addRenderView(RenderView renderView)
    {
        synchronized (renderViews) {
            renderViews.add(renderView);
            // A late-added view gets the current visibility; while VISIBLE, new views are left as
            // they are.
            if (renderViewVisibility != View.VISIBLE) {
                renderView.setRenderViewVisibility(renderViewVisibility);
            }
        }
    }

    public void setRenderViewVisibility(int visibility)
    {
        // Off the main thread this only logs and still applies the change.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Log.e("JSIEnhanceContext", "ERROR: setMediaViewVisibility should run in main thread");
        }

        synchronized (renderViews) {
            // Only a real change reaches the views, and every registered view gets it under the
            // set's lock.
            if (visibility != renderViewVisibility) {
                renderViewVisibility = visibility;
                for (RenderView render : renderViews) {
                    render.setRenderViewVisibility(visibility);
                }
            }
        }
    }

    public void setPaused(boolean pause)
    {
        synchronized (pauseLock) {
            // Repeating the current state does nothing; resuming posts queued tasks to main in
            // queue order.
            if (paused != pause) {
                paused = pause;
                if (paused) {
                    pendingTasks = new ArrayList<>();
                } else {
                    for (int i = 0; i < pendingTasks.size(); ++i) {
                        mainHandler.post(pendingTasks.get(i));
                    }
                    pendingTasks = null;
                }
            }
        }
    }

    public void runWhenResumed(Runnable task)
    {
        synchronized (pauseLock) {
            // Paused: queued. Other threads: posted to main. Main thread: run at once, still
            // holding pauseLock.
            if (paused) {
                pendingTasks.add(task);
            } else if (Looper.getMainLooper() != Looper.myLooper()) {
                mainHandler.post(task);
            } else {
                task.run();
            }
        }
    }

    public void setMessageSubject(JSIMessageSubject subject)
    {
        messageSubject = subject;
    }

    public void setInterfaceManager(JSIIntfManager manager)
    {
        interfaceManager = manager;
    }

    Object callbackLock = new Object();
    LogSink exceptionCallback = null;

    public void setExceptionCallback(LogSink callback)
    {
        synchronized (callbackLock) {
            exceptionCallback = callback;
        }
    }

    public void registerPauseHandler(JsTimers timers)
    {
        // Passes blockJsThread and unblockJsThread, in that order, as JsTimers' pause pair.
        timers.addPauseHandlers(()->{blockJsThread();}, ()->{unblockJsThread();});
    }
}
