/*
 * Sends one core method call to the main thread through its ViewProxy. When the call returns a
 * result through its arguments, the calling thread is blocked until the call has run.
 */
package com.solvetra.jsview;

import android.os.Looper;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.CountDownLatch;

/**
 * One core method that ViewProxy forwards to by name. The method is looked up on the first call.
 */
public class ProxyCall {
    public final ViewProxy viewProxy;
    public Method method;
    public String methodName;
    public Class[] paramTypes;
    /** The caller reads a result from the arguments once invoke returns, so invoke waits for the call. */
    public boolean returnResult;

    public ProxyCall(ViewProxy viewProxy) {
        this.viewProxy = viewProxy;
    }

    /**
     * True as soon as either a Method or a name is set; the lookup does not have to have happened.
     */
    public boolean isPrepared() {
        return method != null || methodName != null;
    }

    public void invoke(Object... args) {
        Runnable call = new dispatch.TaskDispatcher(this, args, 7);
        // Without a result to wait for, or when already on the main thread, the call is handed
        // over and invoke returns at once, so the main thread never waits on itself.
        if (!returnResult || Looper.myLooper() == Looper.getMainLooper()) {
            ViewProxy.runOnMainThread(viewProxy, call);
            return;
        }
        // Counted down in finally, so an exception from the call still releases the waiting
        // thread.
        CountDownLatch done = new CountDownLatch(1);
        ViewProxy.runOnMainThread(viewProxy, () -> {
            try {
                call.run();
            } finally {
                done.countDown();
            }
        });
        try {
            done.await();
        } catch (InterruptedException e) {
            Log.w("JsViewCoreProxy", "interrupted waiting for " + methodName);
            Thread.currentThread().interrupt();
        }
    }
}
