/*
 * Gives script a timer service on its own HandlerThread. onPlatformCreate stores a callback
 * function and starts the thread. onPlatformSetTimer records a JsTimerRunnable in timers and posts
 * it, each run calls the callback with the timer id and repeat flag, and onPlatformClearTimer
 * removes and unposts a timer. onPlatformDestroy nulls the handler before stopping the thread, so
 * later sets fail and repeats stop rescheduling.
 */
package com.solvetra.enhance;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsview.core.CalledByReflect;
import com.solvetra.jsi.JSIExtra.JSIExtraAdvance;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import jsv.layout.StorageVolumes;

public class JSIBackgroundTask extends JSIExtraAdvance {

    private AbstractLayer.Extra.Function callback = null;

    private HandlerThread thread = null;
    private Handler handler = null;

    @CalledByReflect
    public static boolean DeclareInMain()
    {
        return true;
    }

    @JavascriptInterface
    @Override
    public void onPlatformCreate(Object... args)
    {
        super.onPlatformCreate(args);

        // Needs exactly two arguments with the second of class Function itself; getClass equality
        // rejects subclasses. On failure only an error is logged and no handler exists.
        if (null == args || args.length != 2 || args[1].getClass()!= AbstractLayer.Extra.Function.class) {
            Log.e("JSI","",new RuntimeException("JSIExtraTimer create with invalid arguments."));
        } else {
            JSIEnhanceContext enhanceContext = (JSIEnhanceContext) args[0];
            callback = (AbstractLayer.Extra.Function) args[1];
            thread = new HandlerThread("JSIBackTask");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    @JavascriptInterface
    @Override
    public void onPlatformDestroy()
    {
        // Nulling the handler first makes set calls return their error and schedule() skip
        // posting. From API 18 quitSafely still runs messages already due, while quit drops all
        // pending ones.
        handler = null;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            thread.quitSafely();
        } else {
            thread.quit();
        }
        callback = null;
        super.onPlatformDestroy();
    }

    private int nextTimerId = 0;
    /**
     * Membership here decides whether a running timer may reschedule.
     */
    private ConcurrentMap<Integer,JsTimerRunnable> timers = new ConcurrentHashMap<>();

    private class JsTimerRunnable implements Runnable {

        private int timerId;
        private int delayMs;
        private boolean repeat;

        JsTimerRunnable(int id, int delay, boolean loop)
        {
            timerId = id;
            delayMs = delay;
            repeat = loop;
        }

        public void cancel()
        {
            handler.removeCallbacks(this);
        }

        void schedule()
        {
            // A repeating timer reschedules only after its callback returns, so its period is
            // measured from the end of each run. After destroy there is no handler to post to.
            Handler h = handler;
            if (h != null) {
                h.postDelayed(this, delayMs);
            }
        }

        @Override
        public void run()
        {
            Object[] args = new Object[2];
            args[0] = timerId;
            args[1] = repeat;
            // Runs on the timer thread with arguments [timerId, repeat].
            callNative(callback, args, 3);
            // A timer cleared while its callback ran is not rescheduled.
            if (repeat && timers.get(timerId) == this) {
                schedule();
            } else {
                timers.remove(timerId);
            }
        }
    }

    @JavascriptInterface
    public int onPlatformSetTimer(int delay, boolean repeat)
    {
        if (handler==null) {
            Log.w("JSI", StorageVolumes.callerTag()+ " timer is not ready.");
            // -12 means not created or already destroyed; timer ids count up from 0, so they are
            // never negative.
            return -12;
        }

        int id = nextTimerId++;
        JsTimerRunnable runnable = new JsTimerRunnable(id, delay, repeat);
        timers.put(id, runnable);
        runnable.schedule();
        return id;
    }

    @JavascriptInterface
    public void onPlatformClearTimer(int id)
    {
        Log.d("JSI",StorageVolumes.callerTag()+" id="+id);
        JsTimerRunnable t;
        if (handler==null) {
            Log.w("JSI", StorageVolumes.callerTag()+ " timer is not ready.");
        } else if (id < 0) {
            Log.w("JSI", StorageVolumes.callerTag()+ " bad timer id.");
        } else if (null != (t=timers.remove(id))) {
            t.cancel();
        }
    }
}
