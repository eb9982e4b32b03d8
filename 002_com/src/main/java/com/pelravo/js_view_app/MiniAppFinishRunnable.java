/*
 * Wraps a call that finishes the bridge's current mini app, passing true to finish, so the call
 * can be handed to anything that runs a Runnable.
 */
package com.pelravo.js_view_app;

public final class MiniAppFinishRunnable implements Runnable {
    public final jContentShellJBridge bridge;

    public MiniAppFinishRunnable(jContentShellJBridge bridge) {
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        this.bridge.mJsViewItem.getMiniApp().finish(true);
    }
}
