/*
 * Gives script timers backed by JsTimers. Creation stores the single script callback and builds
 * the timer. Each scheduled timer reports ticks by calling that callback with the timer id and
 * repeat flag under behavior 3. Destroy stops the timer and drops both references, so set and
 * clear calls after it are refused.
 */
package com.solvetra.jsi.JSIExtra;

import android.util.Log;
import android.webkit.JavascriptInterface;

import com.solvetra.jsi.AbstractLayer.AbstractLayer;
import com.solvetra.jsview.core.CalledByReflect;

import jsv.layout.JsTimers;
import jsv.layout.StorageVolumes;

@SuppressWarnings("unused")
public class JSIExtraTimer extends JSIExtraAdvance {
    private JsTimers timer = null;
    /**
     * Shared by every timer scheduled on this object; the timer id in each tick payload tells them
     * apart.
     */
    private AbstractLayer.Extra.Function callback = null;

    public JSIExtraTimer(){}

    public JsTimers getTimer() {
        if(timer == null){
            Log.e("JSI", "JSIExtraTimer: error: no timer...");
        }
        return timer;
    }

    @Override
    @JavascriptInterface
    public void onPlatformCreate(Object...args) {
        super.onPlatformCreate(args);
        // Invalid creation arguments are only logged; the cast on the next line still runs.
        if(args==null || args.length != 1 || args[0].getClass() != AbstractLayer.Extra.Function.class){
            Log.e("JSI", "", new RuntimeException("JSIExtraTimer create with invalid arguments."));
        }
        callback = (AbstractLayer.Extra.Function)args[0];
        timer = new JsTimers();
    }

    @Override
    @JavascriptInterface
    public void onPlatformDestroy() {
        timer.stop();
        timer = null;
        callback = null;
        super.onPlatformDestroy();
    }

    @JavascriptInterface
    public int onPlatformSetTimer(int timeOut, boolean repeat) {
        if(timer == null){
            Log.w("JSI", StorageVolumes.getCallSite() + " timer is not ready.");
            // Returns -12 when no timer exists, i.e. before creation or after destroy; otherwise
            // returns the id from schedule, which script later passes to onPlatformClearTimer.
            return -12;
        }
        JsTimers.TimerCallback timerCallback = new JsTimers.TimerCallback(){
            @Override
            public void onTick(int timerId, boolean repeat) {
                // The payload is [timerId, repeat], taken as JsTimers passes them to onTick.
                Object[] callPayload = { timerId, repeat };
                callNative(callback, callPayload, 3);
            }
        };
        int newTimer = timer.schedule(timeOut, repeat, timerCallback);
        return newTimer;
    }

    @JavascriptInterface
    public void onPlatformClearTimer(int timerId) {
        if(timer == null){
            Log.w("JSI", StorageVolumes.getCallSite() + " timer is not ready.");
            return;
        }
        // Negative ids are logged and dropped instead of being passed to cancel.
        if(timerId < 0){
            Log.w("JSI", StorageVolumes.getCallSite() + " bad timer id.");
            return;
        }
        timer.cancel(timerId);
    }

    @CalledByReflect
    public static boolean DeclareInMain(){return true;}

}
