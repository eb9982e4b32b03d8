/*
 * Runs a JavaScript engine on a background thread owned by each instance. The static methods lock
 * the class and pass native-library setup to LibraryLoader. The posting methods queue work on the
 * helper's own thread. loop's task runs the engine loop, then calls the stored destroy method,
 * destroys the global context and resets the engine. Other threads coordinate through two
 * monitors. exitLock is released once the initEngine task has run; getExitCode and awaitLoopExit
 * wait on it. loopLock is released when loop's teardown finishes; waitLoopExited waits on it.
 */
package com.solvetra.enhance;

import android.content.Context;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import com.solvetra.enhance.JavaInterfaces.JSIIntfManager;
import com.solvetra.jsi.JSIExtra.JSICookies;
import com.solvetra.jsi.JSIExtra.JSIEngineContext;

import java.io.File;
import java.lang.reflect.Method;

import jsv.layout.JsEngine;
import jsv.layout.LibraryLoader;
import jsv.layout.ScriptCache;

/**
 * Owns one JsEngine and one HandlerThread. Work posted through the handler runs on that thread in
 * posting order, so an initEngine call made first runs before later injects, evals and loop.
 */
public class JSIHelper {
    /**
     * Static and shared by all helpers, so the first helper built gets thread name jsc-thread-0
     * and the second jsc-thread-1.
     */
    private static int threadCounter = 0;
    private HandlerThread thread;
    private Handler handler;
    private JsEngine engine;
    private Method injectMethod;
    private Method destroyMethod;
    /**
     * Kept after injection because loop's teardown passes the same value to destroyMethod once
     * engine.loop returns.
     */
    private int injectArg;

    /**
     * loopLock guards loopRunning: loop sets it before posting, and loop's task clears it after
     * teardown. exitLock guards loopExited, which turns true when the initEngine task finishes,
     * not when loop ends.
     */
    private Object loopLock = new Object();
    private boolean loopRunning = false;
    private boolean loopExited = false;
    private Object exitLock = new Object();

    public JSIHelper() {
        engine = new JsEngine();

        String name = "jsc-thread-" + threadCounter;
        ++threadCounter;
        thread = new HandlerThread(name);
        thread.start();
        // The handler is bound to the new thread's looper, so every posted runnable runs there,
        // one at a time.
        handler = new Handler(thread.getLooper());
    }

    /**
     * The static methods are synchronized on the class, so calls from different threads and
     * helpers run one at a time.
     */
    public static synchronized void configureNative(String config) {
        LibraryLoader.loadV8Library(config);
    }

    public static synchronized void initNative(Context ctx, String jsEnginePath, String jsEngineName, String packageName) {
        LibraryLoader.initialize(ctx, jsEnginePath, jsEngineName, packageName);
    }

    public static synchronized String getLibraryInfo(Context ctx, String packageName) {
        return LibraryLoader.resolveV8Path(ctx, packageName);
    }

    public void initEngine(int mainId, int subId, int initHeap, int maxHeap, String iMode) {
        // Cleared here, before the task that sets it, so that an engine initialised before loop
        // is called still counts.
        loopExited = false;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The classes are registered on the JS thread before engine.init runs in the same
                // task.
                ScriptCache.getInstance().register(JSIEnhanceContext.class);
                ScriptCache.getInstance().register(JSIEngineContext.class);
                ScriptCache.getInstance().register(JSILocalStorage.class);
                ScriptCache.getInstance().register(JSICookies.class);
                ScriptCache.getInstance().register(JSIMedia.class);
                ScriptCache.getInstance().register(JSIMessageSubject.class);
                ScriptCache.getInstance().register(JSIIntfManager.class);
                ScriptCache.getInstance().register(JSIBackgroundTask.class);
                ScriptCache.getInstance().register(JSISoundPool.class);

                // Init JS Engine
                engine.init(mainId, subId, initHeap, maxHeap, iMode);
                // notifyAll wakes every caller blocked in getExitCode or awaitLoopExit.
                synchronized (exitLock) {
                    loopExited = true;
                    exitLock.notifyAll();
                }
            }
        });
    }

    /**
     * load and destroy are invoked as static methods with a null receiver. They are kept in fields
     * because loop's teardown calls destroy later with the same injectArg.
     */
    public void injectNativeMethod(Method load, Method destroy, int injectArg, final int postWeight) {
        injectMethod = load;
        destroyMethod = destroy;
        this.injectArg = injectArg;
        // The task reads the fields when it runs, not when it is posted. A second call made before
        // the first task runs makes both tasks use the later method and argument.
        handler.post(()->{
            // Load method
            try {
                // Errors are only logged, so the tasks queued after this one still run.
                injectMethod.invoke(null, engine.getGlobalContext(), this.injectArg, postWeight);
            } catch (Exception e) {
                Log.w("JSIHelper", "JSCoreHandler Failed to inject method=" + injectMethod, e);
            }
        });
    }

    public void runJavaScriptFromFile(File file) {
        handler.post(()->{
            try {
                engine.runJavaScriptFromFile(file);
            } catch (UnsatisfiedLinkError e) {
                Log.e("JSIHelper", "Failed to call runJavaScriptFromFile() path=" + file, e);
                engine.runJavaScriptFromFile(file);
            }
        });
    }

    public void evalScript(String script) {
        handler.post(()->{
            try {
                engine.eval(script, "file:///head_cmd");
            } catch (UnsatisfiedLinkError e) {
                Log.e("JSIHelper", "Failed to call eval(),", e);
            }
        });
    }

    public void loop(final Runnable load, final int extraArg) {
        // When called off the main thread, loop returns without posting anything and without
        // changing loopRunning.
        if (Looper.getMainLooper() != Looper.myLooper()) {
            Log.e("JSIHelper", "Error: loop() only run on main-thread");
            return;
        }

        // loopRunning is set before posting, so a waitLoopExited call made right after loop
        // returns already sees it and blocks.
        loopRunning = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Load load content
                if (null != load) {
                    // load runs on the JS thread after every task queued before loop and before
                    // the engine loop starts.
                    load.run();
                }

                // Run loop()
                try {
                    // The teardown below runs only after engine.loop returns. As with the file
                    // runner, a failed call is logged and retried once.
                    engine.loop();
                } catch (UnsatisfiedLinkError e) {
                    Log.e("JSIHelper", "Failed to call loop()", e);
                    engine.loop();
                }

                Log.d("JSIHelper", "On loop exited");
                try {
                    // If injectNativeMethod was never called, destroyMethod is null. The
                    // NullPointerException is caught, logged, and teardown continues.
                    destroyMethod.invoke(null, injectArg);
                } catch (Exception e) {
                    Log.w("JSIHelper", "JSCoreHandler Failed to inject method=" + destroyMethod, e);
                }
                // The order is: native destroy, then global context destroy, then engine reset.
                // Waiters are released only after all three.
                engine.destroyGlobalContext();
                Log.d("JSIHelper", "destroyGlobalContext done");
                engine.reset();
                Log.d("JSIHelper", "reset done");

                // Notify exited
                synchronized (loopLock) {
                    loopRunning = false;
                    loopLock.notifyAll();
                }
            }
        });
    }

    /**
     * Unlike the other script methods, this call is not posted. It runs on the caller's thread.
     */
    public void runScript(String script) {
        engine.runScript(script);
    }

    /**
     * The flag is checked once rather than in a loop. An interrupt, or any wake-up, ends the wait
     * after logging.
     */
    public void waitLoopExited() {
        synchronized (loopLock) {
            if (loopRunning) {
                try {
                    loopLock.wait();
                } catch (InterruptedException e) {
                    Log.e("JSIHelper", "waitLoopExited wait error:", e);
                }
            }
        }
    }

    /**
     * Blocks until the initEngine task has run. The exit code is then read from the engine on the
     * caller's thread.
     */
    public int getExitCode() {
        synchronized (exitLock) {
            if (!loopExited) {
                try {
                    exitLock.wait();
                } catch (InterruptedException e) {
                    Log.e("JSIHelper", "exitLoop wait error:", e);
                }
            }
        }

        return engine.getExitCode();
    }

    /**
     * Waits on the same condition as getExitCode, then calls exitLoop on the caller's thread.
     */
    public void awaitLoopExit() {
        synchronized (exitLock) {
            if(!loopExited) {
                try {
                    exitLock.wait();
                } catch (InterruptedException e) {
                    Log.e("JSIHelper", "exitLoop wait error:", e);
                }
            }
        }
        engine.exitLoop();
    }

    public long getContextMemory() {
        return engine.getContextMemory();
    }

    /**
     * After this, the posting methods throw NullPointerException because handler is null. On API
     * 18 and above, quitSafely lets messages that are already due finish, and loopRunning is
     * cleared without waiting. Older versions first block until loop's task finishes.
     */
    public void stopJsThread() {
        if (null != thread) {
            handler = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                thread.quitSafely();
                loopRunning = false;
            } else {
                waitLoopExited();
                thread.quit();
            }
            thread = null;
            Log.d("JSIHelper", "Close JS thread completed.");
        }
    }
}
