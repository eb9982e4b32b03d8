/*
 * Measures load time: when the canvas reports a drawn frame, the listener unhooks itself, logs the
 * milliseconds since startTs and runs the core's pending load callback if one is set.
 */
package com.solvetra.jsview.core;

import android.util.Log;

import com.seldanix.forge.Compontents.ForgeCanvas;

class LoadUrlFrameListener implements ForgeCanvas.DrawListener {

    final JsViewCore core;
    final long startTime;

    LoadUrlFrameListener(JsViewCore core, long startTs) {
        this.core = core;
        this.startTime = startTs;
    }

    @Override
    public void onDrawn() {
        // Unregisters first so later frames do not repeat the timing or the callback.
        core.canvas.setListener(null);
        long now = System.currentTimeMillis();
        Log.v("JsViewCore", "JsView.loadUrl() onDrawFrame end timestamp=" + now + ", cost " + (now - startTime) + "ms.");
        if (core.pendingLoadCallback != null) {
            core.pendingLoadCallback.run();
        }
    }
}
