/*
 * Holds the Android context, the NetTraceHeaders engine and a ready flag, all set by outside
 * callers. The cookie and request bridges read the flag and gate cookie access and client setup on
 * isReady.
 */
package com.solvetra.jsi.JSIExtra;

import android.content.Context;
import android.util.Log;

import jsv.layout.NetTraceHeaders;

public class JSIEngineContext extends JSIExtraAdvance{
    private Context context = null;
    private NetTraceHeaders engine;
    private boolean ready;

    public JSIEngineContext(){}

    public void setContext(Context currentContext){
        context = currentContext;
    }

    public boolean isReady() {return this.ready;}

    public Context getContext() {
        // A read before setContext logs an error with a stack trace but still returns null.
        if(this.context == null) {
            Log.e("JSIEngineContext", "FATAL: get context too early!", new RuntimeException("Stack"));
        }
        return this.context;
    }

    public NetTraceHeaders getEngine() {
        return this.engine;
    }

    public void setEngine(NetTraceHeaders value) {  this.engine = value; }

    public void setReady(boolean value) {  this.ready = value; }

    /**
     * The body is empty, so registering a cookie bridge leaves this context's state unchanged.
     */
    public void attachCookies(JSICookies cookies)
    {
    }
}
