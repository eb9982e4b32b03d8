package com.solvetra.jsview;

/**
 * A deferred ViewProxy.fetchAppConfigProxy call: target, argument and extra are passed in that
 * order.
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
        ViewProxy.fetchAppConfigProxy((ViewProxy) this.target, (String) this.argument, (JsView.RemoteAppConfigCallback) this.extra);
    }
}
