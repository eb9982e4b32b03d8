/*
 * Holds a static call and its arguments so it can be posted and run later; run casts the stored
 * objects to the types each call expects, so callers must store matching types.
 */
package com.solvetra.jsview;

import android.graphics.Typeface;

/**
 * A deferred call: mode 0 JsView.applyTypeface, mode 1 ViewProxy.fetchAppConfigProxy; target,
 * argument and extra are passed in that order.
 */
public final class DispatchRunnable implements Runnable {
    public final int mode;
    public final Object target;
    public final Object argument;
    public final Object extra;

    public DispatchRunnable(Object target, Object argument, Object extra, int mode) {
        this.mode = mode;
        this.target = target;
        this.argument = argument;
        this.extra = extra;
    }

    @Override
    public final void run() {
        // Any mode other than 0 takes the ViewProxy path.
        if (mode == 0) {
            JsView.applyTypeface((String) this.argument, (Typeface) this.extra);
            return;
        }
        ViewProxy.fetchAppConfigProxy((ViewProxy) this.target, (String) this.argument, (JsView.RemoteAppConfigCallback) this.extra);
    }
}
